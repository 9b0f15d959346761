/*
 * Adapts XmlWriter calls to an XmlDocMaker, so output written through this handler builds an
 * in-memory document instead of text. Each method forwards to a single XmlDocMaker call: element
 * start and end, text, raw appended text, whole nodes, finish and reset.
 */
package archive;

import arc.xml.XmlDocMaker;

public class XmlDocHandler
  extends XmlWriter
{


  //////////////////////////////////////////////////////////////////////////////
  //
  //  ATTRIBUTES
  //
  //////////////////////////////////////////////////////////////////////////////

  private XmlDocMaker docMaker;


  //////////////////////////////////////////////////////////////////////////////
  //
  //  CONSTRUCTORS
  //
  //////////////////////////////////////////////////////////////////////////////

  public XmlDocHandler (XmlDocMaker docMaker)
  {

    this.docMaker = docMaker;

  } // XmlDocHandler()



  //////////////////////////////////////////////////////////////////////////////
  //
  //  OVERRIDES
  //
  //////////////////////////////////////////////////////////////////////////////

  public void writeNode (XmlElement node, boolean deep)
    throws XmlDocMaker.ExNoRootNode
  {

    // ExNoRootNode declared by addNode propagates to the caller.
    docMaker.addNode (node, deep);

  } // writeNode()



  public void startElement (String localName, String[] attributes)
  {

    docMaker.startElement (localName, attributes);

  } // startElement()



  public void writeText (String text, boolean tag)
  {

    // writeText goes through setText, while writeRaw goes through appendText.
    docMaker.setText (text);

  } // writeText()



  public void writeRaw (String string)
  {

    docMaker.appendText (string);

  } // writeRaw()



  public void endElement()
  {

    docMaker.endElement();

  } // endElement()



  public void endAll()
  {

    docMaker.finish();

  } // endAll()



  public void reset()
  {

    docMaker.reset();

  } // reset()



} // XmlDocHandler

package arc.xml;

import archive.XmlAttribute;
import archive.XmlElement;

import java.util.Collection;
import java.util.Iterator;
import java.util.Stack;

/**
Used to generate an XML document from scratch.

XmlDocMaker is used to generate a new XML document or
elements that can be added to an existing document.
This class is used by dynamically creating nodes in
an XML tree by calling the startElement() and 
endElement() methods during XML doc creation.  For
example, the following code generates an XML doc
with a single root 'doc-root' and a child 'child' 
with a value of '2099'.<pre>
  XmlDocMaker d = new XmlDocMaker();

  // Add root node... 'doc-root'.
  d.startElement("doc-root", null);

  // Add next element named 'child' with value '2099'.
  d.startElement("child", null);
  d.setText("2099");
  d.endElement();

  // Finish document
  d.endElement();</pre>

There are standard methods for 1) starting a new element,
2) setting the value of an element, appending to the
current value of an element, and 3) ending the element.
*/
public class XmlDocMaker
  {

/**
Default constructor.
*/
  public XmlDocMaker()
    {
    root = null;
    }


/**
Creates an XML document maker with just the root element.
*/
  public XmlDocMaker(String name)
    {
    root = new XmlElement(name);
    // The root is pushed as open, so later startElement calls nest under it without an outer
    // startElement.
    openElements.push(root);
    }



/**
Returns the document root node if one exists.  If the root
has not been established yet, then null will be returned.

@return an XmlElement containing the document root, or
  null
*/
  public XmlElement getRoot()
    {
    if (openElements.isEmpty()) return root;
    // While elements are open, the bottom of the stack is the outermost element, which is the
    // root.
    return (XmlElement) openElements.firstElement();
    }


/**
Start a new XML element.

@param type is the type of the element
@param attributes is any additional attributes that should be
  added to the element, as name and value pairs
@return the created XmlElement
*/
  public XmlElement startElement(String type, String[] attributes)
    {
    XmlElement n = new XmlElement(type);
    // Add attributes
    if (attributes != null)
      {
      // Attributes arrive as flat name/value pairs; an odd length makes the last name read past
      // the end of the array.
      final int NUM_ATTS = attributes.length;
      String attr, value;
      // Add passed in attributes.
      for (int i = 0; i < NUM_ATTS; i += 2)
        {
        attr = attributes[i];
        value = attributes[i+1];
        // Pairs with a null value are skipped, so optional attributes can be passed without
        // filtering.
        if (value != null)
          {
          n.addAttribute(new XmlAttribute(attr, value));
          }
        }
      }

    // Get current element and add new node.
    if (openElements.isEmpty() && root != null) openElements.push(root);
    XmlElement cur = getCurrent();
    // With nothing open, getCurrent returns the last root, so a second top-level element becomes a
    // child of the finished root.
    if (cur != null) cur.addChild(n);

    // Only the first element opened on an empty stack becomes the root.
    if (openElements.isEmpty()) root = n;
    openElements.push(n);
    return n;
    }

/**
Returns the current node being edited in the XMLDocument.

@returns an XMLElement containing the current node, or null
  if no new elements have been opened yet.
*/
  public XmlElement getCurrent()
    {
    if (openElements.isEmpty()) return root;
    return (XmlElement) openElements.peek();
    }

/**
Adds the given node as a child of the current node, or, if
addNode is false, adds the node's children instead.  Helpful
for copying elements not in the doc class.
*/
  public void addNode(XmlElement n, boolean addNode)
    throws XmlDocMaker.ExNoRootNode
    {
    XmlElement cur = getCurrent();
    // Only fails when no root has ever been started or the maker was reset.
    if (cur == null) throw new XmlDocMaker.ExNoRootNode();
    if (addNode) 
      {
      cur.addChild(n);
      }
    else
      {
      Collection cn = n.getChildren();
      // Only add children if any exist for this node.
      if (cn != null)
        {
        XmlElement e;
        Iterator i = cn.iterator();
        while (i.hasNext())
          {
          e = (XmlElement) i.next();
          cur.addChild(e);
          }
        }
      }
    }

/**
Set the text portion of the current node.
*/
  public void setText(String s)
    {
    // Throws NullPointerException if no element has been started.
    getCurrent().setValue(s);
    }

/**
Appends text to the value of the current node.
*/
  public void appendText(String s)
    {
    if (s == null) return;
    XmlElement current = getCurrent();
    if (current.getValue() == null)
      {
      current.setValue(s);
      }
    else
      {
      // Concatenates onto the existing value; appending a null is ignored above.
      current.setValue(current.getValue() + s);
      }
    }

/**
End the current node.
*/
  public XmlElement endElement()
    {
    // Throws EmptyStackException if more elements are ended than were started.
    return (XmlElement) openElements.pop();
    }


/**
Finish an editing sequence.  Finish returns the document
root and resets this XmlDocMaker instance.
*/
  public XmlElement finish()
    {
    // Read before reset, which clears both the stack and the root.
    XmlElement r = getRoot();
    reset();
    return r;
    }


/**
*  Resets the state of this instance of the XmlDocMaker to generate a
*  NEW element.  Be careful using this method, since it will
*  discard the document built so far.
*/
  public void reset()
    {
    openElements.clear();
    root = null;
    }



  private Stack openElements = new Stack();
  private XmlElement root;


/**
Raised when a node is added before any root element has been started.
*/
  public static class ExNoRootNode extends Exception
    {
    public ExNoRootNode()
      {
      super("No root node: start an element before adding nodes.");
      }
    }

  }

package arc.xml;

import archive.XmlNode;

/**
 *  An exception thrown on an attempt to modify a read-only XML node.
*/
public class XmlDoc$ExReadOnly extends AssertionError
  {
  public XmlDoc$ExReadOnly(XmlNode node)
    {
    // The message embeds the node path, so node must be non-null.
    super("Attempt to modify read-only XML node: " + node.getPath());
    }
  }

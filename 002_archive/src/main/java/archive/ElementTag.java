/*
 * Records one open element for the XML writer's tag stack: its name, the prefix before the first
 * colon, and its raw attributes. The writer uses it to decide whether an xmlns declaration still
 * has to be written.
 */
package archive;

import java.util.List;

// An open element tag with its namespace prefix and attributes.

class ElementTag {
    private String prefix;
    private String name;
    private Object attributes;

    public ElementTag (String name, Object attributes) {
        this.prefix = AbstractXmlWriter.getPrefix(name);
        this.name = name;
        this.attributes = attributes;
    }

    public String getPrefix () { return this.prefix; }
    public String getName () { return this.name; }

    /**
     * An unprefixed name needs no declaration, so it counts as declared. Otherwise the tag must
     * declare its own prefix: for "a:item" that means an attribute named "xmlns:a".
     */
    public boolean isPrefixDeclared () {
        if (this.prefix == null)
            return true;
        return this.declaresPrefix(this.prefix);
    }

    public boolean declaresPrefix (String name) {
        if (this.attributes == null)
            return false;

        // The attributes are either a String[] of name/value pairs
        // or a List of XmlAttribute objects.

        if (this.attributes instanceof String[]) {
            // Only the even indices hold names, so {"xmlns:a", "uri"} is checked at index 0 alone.
            String[] list = (String[])(this.attributes);
            for (int i = 0; i < list.length; i += 2) {
                String attr = list[i];
                if (attr.startsWith("xmlns:") &&
                    attr.equals("xmlns:" + name))
                {
                    return true;
                }
            }
        }
        else {
            // Any attribute object that is not a String[] is taken to be a List.
            List list = (List)(this.attributes);
            for (int i = 0; i < list.size(); i++) {
                XmlAttribute attr = (XmlAttribute)(list.get(i));
                String fullName = attr.getFullName();
                if (fullName.startsWith("xmlns:") &&
                    fullName.equals("xmlns:" + name))
                {
                    return true;
                }
            }
        }
        return false;
    }
}

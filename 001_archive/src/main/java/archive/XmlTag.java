/*
 * Describes one tag for AbstractXmlWriter: its qualified name, the prefix before its first colon,
 * and its attributes. The attributes are either a flat name/value String array or a List of
 * XmlAttribute. declaresNamespace scans them for an xmlns:prefix name. isNamespaceDeclared uses it
 * to tell the writer whether an xmlns declaration is still needed.
 */
package archive;

import java.util.List;

class XmlTag {
    private String name;
    private String prefix;
    private Object attributes;

    public XmlTag(String name, Object attributes) {
        this.prefix = AbstractXmlWriter.getPrefix(name);
        this.name = name;
        this.attributes = attributes;
    }

    public String getPrefix() {
        return this.prefix;
    }

    public String getName() {
        return this.name;
    }

    /**
     * An unprefixed name needs no declaration, so it reports true.
     */
    public boolean isNamespaceDeclared() {
        if (this.prefix == null) {
            return true;
        }
        return declaresNamespace(this.prefix);
    }

    public boolean declaresNamespace(String nsp) {
        String namespace;
        if (this.attributes == null) {
            return false;
        }
        // In the array form only the even indexes hold names, hence the step of two. For example
        // {"xmlns:a","urn"} declares prefix a.
        if (this.attributes instanceof String[]) {
            String[] attArray = (String[]) this.attributes;
            for (int i = 0; i < attArray.length; i += 2) {
                namespace = attArray[i];
                if (namespace.startsWith("xmlns:") && namespace.equals("xmlns:" + nsp)) {
                    return true;
                }
            }
        } else {
            // Any other non-null attributes object is treated as a List of XmlAttribute and
            // matched by full name.
            List attList = (List) this.attributes;
            for (int i2 = 0; i2 < attList.size(); i2++) {
                namespace = ((XmlAttribute) attList.get(i2)).getFullName();
                if (namespace.startsWith("xmlns:") && namespace.equals("xmlns:" + nsp)) {
                    return true;
                }
            }
        }
        return false;
    }
}

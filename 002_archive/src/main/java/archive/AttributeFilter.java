/*
 * Tests an element against one of its attributes, or against all of them when the name is "*". The
 * wanted value is compared through its string form, so an Integer 5 matches the attribute text
 * "5".
 */
package archive;

import java.util.List;

public class AttributeFilter implements NodeFilter {
    private String name;
    private int op;
    private Object value;

    public AttributeFilter (String name, int op, Object value) {
        this.name = name;
        this.op = op;
        this.value = value;
    }

    public String getName () { return this.name; }
    public int getOp () { return this.op; }
    public Object getValue () { return this.value; }

    public boolean matches (XmlElement elem, int position) {
        // With "*", a single matching attribute is enough, and an element with no attribute list
        // never matches.
        if (getName().equals("*")) {
            List list = elem.getAttributes();
            if (list == null)
                return false;
            for (int index = 0; index < list.size(); index++) {
                if (matchesAttribute((XmlAttribute)(list.get(index))))
                    return true;
            }
            return false;
        }

        XmlAttribute attr = elem.getAttribute(this.name);
        if (attr == null)
            return false;

        return matchesAttribute(attr);
    }

    // op 1 tests for equality, op 2 for inequality.
    private boolean matchesAttribute (XmlAttribute attr) {
        // Any op code other than 1 or 2 falls through, so the attribute never matches.
        switch (this.op) {
        case 1:
            return attr.getValue().equals(this.value.toString());
        case 2:
            return attr.getValue().equals(this.value.toString()) == false;
        }
        return false;
    }
}

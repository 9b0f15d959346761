/*
 * Matches an element when at least one child with the given name passes the value test; if no
 * child has that name, the element does not match.
 */
package archive;

import java.util.Collection;
import java.util.Iterator;

public class ChildFilter implements NodeFilter {
    private String name;
    private int op;
    private Object value;

    public ChildFilter (String name, int op, Object value) {
        this.name = name;
        this.op = op;
        this.value = value;
    }

    public String getName () { return this.name; }
    public int getOp () { return this.op; }
    public Object getValue () { return this.value; }

    public boolean matches (XmlElement node, int index) {
        Collection kids = node.getChildrenByName(this.name);
        if (kids == null)
            return false;
        Iterator itk = kids.iterator();
        while (itk.hasNext()) {
            XmlElement child = (XmlElement)(itk.next());
            if (matchesChild(child))
                return true;
        }
        return false;
    }

    // op 1 tests for equality, op 2 for inequality.
    private boolean matchesChild (XmlElement child) {
        // A child with no text value fails under both op codes, so with op 2 a valueless child
        // does not count as different.
        if (child.getValue() == null)
            return false;
        // Any op code other than 1 or 2 matches nothing. The value is compared through its string
        // form, so 7 matches the text "7".
        switch (this.op) {
        case 1:
            return child.getValue().equals(this.value.toString());
        case 2:
            return child.getValue().equals(this.value.toString()) == false;
        }
        return false;
    }
}

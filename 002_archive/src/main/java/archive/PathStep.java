/*
 * One step of an element path: a name, or "*" for any name, plus an optional predicate. ".." marks
 * a step to the parent.
 */
package archive;

public class PathStep extends NamedSelector {
    private NodeFilter predicate = null;
    private boolean prefixed;

    public PathStep (String name) {
        super(name);
        detectPrefix(name);
    }

    public PathStep (String name, NodeFilter predicate) {
        super(name);
        this.predicate = predicate;
        detectPrefix(name);
    }

    public boolean isParentStep () { return this.getName().equals(".."); }

    public NodeFilter getPredicate () { return this.predicate; }

    /**
     * Any colon makes the step prefixed; for example "x:item" is compared with the qualified name.
     */
    private void detectPrefix (String name) {
        int colonPos = name.indexOf(':');
        if (colonPos == -1)
            this.prefixed = false;
        else
            this.prefixed = true;
    }

    public boolean matches (XmlElement node, int index) {

        // A prefixed step name is compared to the node's qualified
        // name, otherwise to its local name.

        if (getName().equals("*") == false) {
            if (prefixed) {
                if (!node.getQName().equals(getName()))
                    return false;
            }
            else if (!node.getName().equals(getName()))
                return false;
        }

        // The predicate runs only after the name has matched, and it gets the same index the
        // caller passed in.
        if (predicate != null)
            if (predicate.matches(node, index) == false)
                return false;
        return true;
    }
}

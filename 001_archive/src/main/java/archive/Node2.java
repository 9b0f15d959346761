/*
 * Same fields and toString as Node, with its parent typed as Node2.
 */
package archive;

public class Node2 {
    public int start;
    public int end;
    public int depth;
    public String text;
    public Node2 parent;

    @Override
    public String toString() {
        return this.text;
    }
}

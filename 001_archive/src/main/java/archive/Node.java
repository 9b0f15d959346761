/*
 * Plain tree node holding start, end, depth, text and a parent; toString returns the text.
 */
package archive;

public class Node {
    public int start;
    public int end;
    public int depth;
    public String text;
    public Node parent;

    @Override
    public String toString() {
        return this.text;
    }
}

/*
 * Matches only when the index passed in equals the stored position exactly.
 */
package archive;

public class PositionFilter implements NodeFilter {
    private int position;

    public PositionFilter (int position) {
        this.position = position;
    }

    public boolean matches (XmlElement node, int index) {
        if (index == this.position)
            return true;
        return false;
    }
}

/*
 * Read-only holder of an asset name and an integer count, exposed through two getters.
 */
package archive;

public class AssetRef {

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    private String name;
    private int count;
}

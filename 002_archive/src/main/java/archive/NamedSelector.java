/*
 * Holds a single name for the step and selector subclasses.
 */
package archive;

public class NamedSelector {
    private String name;

    public NamedSelector (String name) {
        this.name = name;
    }

    public String getName () { return this.name; }
}

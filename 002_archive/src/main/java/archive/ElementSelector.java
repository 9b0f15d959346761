/*
 * A NamedSelector that adds nothing beyond the name it holds.
 */
package archive;

public class ElementSelector extends NamedSelector {
    public ElementSelector (String name) {
        super(name);
    }
}

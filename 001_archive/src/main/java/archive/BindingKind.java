/*
 * Binding kinds; copyValues returns a cloned array of the constants.
 */
package archive;

public enum BindingKind {
    ELEMENT, VALUE, XML;

    public static BindingKind[] copyValues() {
    	return (BindingKind[])values().clone();
    }
 
}

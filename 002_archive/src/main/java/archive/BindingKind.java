/*
 * Chooses whether a binding adds a child, sets a value or merges XML.
 */
package archive;

public enum BindingKind
{
    ELEMENT,
    VALUE, 
    XML
}

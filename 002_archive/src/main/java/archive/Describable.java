/*
 * Declares one method that returns a text description of the object.
 */
package archive;

public interface Describable {

    public String describe();

}

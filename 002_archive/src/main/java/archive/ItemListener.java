/*
 * Callback for an item whose name changes or that raises a warning message.
 */
package archive;

public interface ItemListener {

    void onNameChanged(String aNewName);

    void onWarning(String aMessage);
}

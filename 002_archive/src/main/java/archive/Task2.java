/*
 * A task with a single execute method that takes no arguments and returns nothing.
 */
package archive;

public interface Task2 {

    void execute();
}

/*
 * Declares a class with no fields or methods.
 */
package archive;

public class Sentinel {
}

/*
 * Empty public class with no fields or methods.
 */
package archive;

public class XmlCharTable {
}

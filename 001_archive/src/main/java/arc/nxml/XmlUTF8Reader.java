/*
 * Holds one XmlCharTable that every reader instance shares statically.
 */
package arc.nxml;

import archive.XmlCharTable;

public class XmlUTF8Reader {
    private static final XmlCharTable charTable = new XmlCharTable();
}

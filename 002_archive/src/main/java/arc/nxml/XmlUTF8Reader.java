/*
 * Keeps one Utf8Decoder in a static field shared by all instances.
 */
package arc.nxml;

import archive.Utf8Decoder;

public class XmlUTF8Reader {
  private static final Utf8Decoder decoder = new Utf8Decoder();
}

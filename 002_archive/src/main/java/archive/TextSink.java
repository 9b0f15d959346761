/*
 * Receives text pieces; the XML writers and the escaper write through it.
 */
package archive;

public interface TextSink {
    public void write (String value);
}

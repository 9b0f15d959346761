/*
 * Abstract output stream base that adds no behaviour beyond OutputStream's.
 */
package archive;

import java.io.OutputStream;

public abstract class BaseOutputStream extends OutputStream {
}

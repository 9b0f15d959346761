/*
 * Base for described streams that report random access as supported.
 */
package archive;

public abstract class RandomAccessInputStream extends DescribedInputStream {

	public boolean isRandomAccess() {
		return true;
	}

}

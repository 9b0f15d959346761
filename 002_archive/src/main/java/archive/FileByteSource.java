/*
 * Checksums at most limitSize leading bytes of a file, opening a new stream per call and closing
 * it even when checksumming throws.
 */
package archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileByteSource implements ChecksumSource {
	private File file;
	
	public FileByteSource(File file) {
		this.file = file;
	}
	
	public long checksumPrefix(long limitSize) throws IOException {
		FileInputStream input = new FileInputStream(file);
		
		try {
			return LimitedCrc32.checksum(input, limitSize);
		} finally {
			input.close();
		}
	}
}

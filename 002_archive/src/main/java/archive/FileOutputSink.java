package archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Copies a reply attachment to one file. Capacity and stream count are both 1, so invoke accepts
 * exactly one attachment.
 */
public class FileOutputSink implements TransferSink {
	private File file;
	private FileInputStream input;
	private int packetCount;
	private int offset;

	
	public FileOutputSink (File file) {
		this(file, true);
	}
	public FileOutputSink (File file, boolean verify) {
		// verify checks the path once, here. Whether the file can actually be written only shows
		// up in write.
		if (verify) {
			checkFile(file);
		}
		
		this.file = file;
		this.input = null;
		
		/*
		 * In this case we expect to be copying to a file,
		 * so we would expect only one attachment.
		 */
		this.packetCount = 1;
	}
	
	/**
	 * Fails if the path is a directory or if its parent directory does not exist. A path without a
	 * parent passes.
	 */
	public static void checkFile(File file) {
		try {
			if(file.isDirectory()) {
				throw new Exception("Expected output file, but given a directory: " 
						+ file.getAbsolutePath());
			}
			File parentDir = file.getParentFile();
			if(parentDir != null && !parentDir.exists()) {
				throw new Exception("The parent directory not accessible for the file: " 
                        + file.getAbsolutePath());
			}
		} catch(Throwable t) {
			throw rethrow(t);
		}
	}

	@Override
	public boolean write (DescribedInputStream source, String name) throws IOException {
		// Each call truncates and rewrites the file, so a second attachment would replace the
		// first.
		FileOutputStream sink = new FileOutputStream(file);
		
		try {
			StreamUtils.copy(source, sink);
		} finally {
			sink.close();
		}
		// Returns true, so the stream is not detached before it is closed.
		return true;
	}

    /** Expect a single stream output to the caller. */
    @Override
    public int getStreamCount() {
        return 1;
    }

	@Override
	public int getCapacity() {
		return packetCount;
	}

	@Override
	public void setStreamIndex(int i) {
		/*
		 * Records the number of attachments the server is sending.
		 */
		offset = i;
	}

	/** Rethrows the given throwable without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

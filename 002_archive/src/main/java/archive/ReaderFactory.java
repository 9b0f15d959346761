package archive;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Chooses an archive reader from the stream's header.
 */
public class ReaderFactory {

    public static EntryReader createReader(DescribedInputStream aStream, MimeType ctx,
    	int aBufferSize) throws IOException {
    	
    	DataInputStream din = new DataInputStream(aStream);
    	// The magic number and version are read from the stream's start, and the stream is handed
    	// to the reader afterwards.
    	long magic = HeaderCodec.readMagic(din);
    	int version = HeaderCodec.readVersion(din);
    
    	// Check recognized file format.
    	if (magic == 132623518077183L) {
	    	// Version 3 uses the binary reader. No reader for any other version is in this tree.
	    	// An unrecognized magic number gives null.
	    	if (version == 3) {
	    		return new BinaryArchiveReader(aStream, true);
	    	} else {
	    		throw new IOException("Unsupported archive version: " + version);
	    	}
    	}

    	return null;
   
    }

}

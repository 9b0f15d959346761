package archive;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Chooses an archive reader from the stream's header and always produces the same writer type.
 */
public class ReaderFactory {

    public static EntryReader createReader(SeekableInputStream aStream, ExtractContext ctx,
    	int aBufferSize) throws IOException {
    	
    	DataInputStream din = new DataInputStream(aStream);
    	// The magic number and version are read from the stream's start, and the stream is handed
    	// to the reader afterwards.
    	long magic = HeaderCodec.readMagic(din);
    	int version = HeaderCodec.readVersion(din);
    
    	// Check recognized file format.
    	if (magic == 132623518077183L) {
	    	// Version 3 uses the binary reader. Any other version with a matching magic number
	    	// uses the text reader. An unrecognized magic number gives null.
	    	if (version == 3) {
	    		return new BinaryArchiveReader(aStream, true);
	    	} else {
	    		return new TextArchiveReader(aStream, aBufferSize, true);
	    	}
    	}

    	return null;
   
    }

    public static ArchiveWriteHandle createWriter(OutputStream aStream, int aBufferSize,
    	boolean aCompatibility) {
    	
    	return(createNamedWriter(aStream,aBufferSize,null,aCompatibility));

    }

    public static ArchiveWriteHandle createNamedWriter(OutputStream aStream, int aBufferSize,
    	String aLabel, boolean aCompatibility) {
    	
    	// The label is passed through unchanged. The compatibility flag is not passed on, and true
    	// is always used.
    	return(new ArchiveWriter2(aStream,aBufferSize,aLabel,true));

    }

}

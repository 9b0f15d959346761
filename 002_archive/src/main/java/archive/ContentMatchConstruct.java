package archive;

import arc.file.matching.FileSystemCompiler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Searches a byte window of a file for the pattern; directories never match.
 */
public class ContentMatchConstruct extends FileMatcher {
    private long    start;
    private long    end;
    private byte[]  pattern;


    /**
     * @param start Number of bytes skipped before comparing;
     *        ignored if not positive.
     *
     * @param end If -1, as many bytes are compared as the
     *        pattern holds.
     */
    public ContentMatchConstruct(String name, String pattern, long start, long end) {
        // Uses the platform default charset, so the pattern bytes may differ between systems.
        this(name, pattern.getBytes(), start, end);
    }

    /**
     * @param start Number of bytes skipped before comparing;
     *        ignored if not positive.
     *
     * @param end If -1, as many bytes are compared as the
     *        pattern holds.
     */
    public ContentMatchConstruct(String name, byte[] pattern, long start, long end) {
        super(name);
        this.pattern = pattern;
        this.start   = start;
        this.end     = end;
    }



    /**
     * @return False if EOF is encountered.
     */
    public boolean matchesEntry(FileSystemCompiler parser,
                                FileCursor        files)
                                throws IOException {
        //check args
        File f = files.peekAt(0);
        if (f.isDirectory())
            return false;


        //search for the match
        int          patternPos = 0; //position in pattern array
        byte[]       buf        = new byte[512];
        FileInputStream source = new FileInputStream(f);
        try {
            // The skip result is not checked, so a file shorter than start gives a short window.
            if (start > 0)
                source.skip(start);

            // With start 10 and end 20 the window is 10 bytes, in which the whole pattern must
            // match; with end -1 the window is the pattern length.
            int last = this.end == -1 ? pattern.length : (int) (end - start);
            int left = last;

            while (left > 0) {
                //read a buffer's worth of data from file
                int numRead = source.read(buf, 0, Math.min(left, buf.length));
                if (numRead == -1) //eof
                    break;

                //compare bytes from file to pattern
                for (int a=0; a < numRead; ++a) {
                    if (pattern[patternPos] == buf[a]) { //match
                        patternPos++;

                        // Returns as soon as the whole pattern has matched, so later bytes are
                        // never read.
                        if (patternPos == pattern.length) { //complete
                            return true;
                        }
                    }
                    else {
                        // On a mismatch the comparison restarts from the next byte; the
                        // mismatching byte is not retried as a pattern start.
                        patternPos = 0; //reset the comparison
                    }
                }//end for

                left -= numRead;
            }//end while

        }finally {
            source.close();
        }

        return false;
    }


}//end ContentMatchConstruct

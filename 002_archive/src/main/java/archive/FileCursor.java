/*
 * Sequential access to directory entries, with lookahead and visited marks.
 */
package archive;

import java.io.File;

public interface FileCursor
{
	boolean hasRemaining();
	File peekAt( int i);
	File next();
        void markVisited( File f);
        boolean isVisited( File f);
	Object clone() throws CloneNotSupportedException;
}

/*
 * Rule that takes the next entry from the cursor. When the flag is set, it applies any configured
 * metadata over a cursor on that entry, wrapping failures in ConstructMetadataException, then
 * passes the entry to the compiler's processEntry. Otherwise it accepts only a directory and
 * compiles a fresh cursor over its contents.
 */
package archive;

import arc.file.matching.ConstructMetadata;
import arc.file.matching.FileSystemCompiler;

import java.io.File;
import java.io.IOException;

public abstract class MetadataFileRule extends FileMatcher
{
    public MetadataFileRule(String description) {
       super(description);
    }
       
	@Override
	public boolean process(FileSystemCompiler c, FileCursor cursor, MatchResolver r, boolean retryIfRejected, boolean test) 
		throws ConstructMetadata.ConstructMetadataException, FileSystemCompiler.ExTerminated, IOException
	{
		File f = cursor.next();
		if (getFlag())
		{
            if( this.getMetadata() != null )
            {
                try {
                    this.getMetadata().apply(new DirectoryCursor(f), f );                    
                } catch (Throwable t ) {
                    throw new ConstructMetadata.ConstructMetadataException(f, t);
                }
            }
			return c.processEntry(this, f.getAbsolutePath(), f, r, retryIfRejected, test);
		}
		else
		{
			if (!f.isDirectory())
				return false;
			if (!c.compile(new DirectoryCursor(f), r, retryIfRejected, test))
				return false;
		}
		return true;
	}
}

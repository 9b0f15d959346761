/*
 * Walks one directory's entries in name order. The listing is taken and sorted once at
 * construction, next hands out entries from a moving index, and entries whose position was marked
 * visited are skipped. Visited marks are stored as array indexes, so a file is identified by where
 * it sits in the sorted listing.
 */
package archive;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DirectoryCursor implements FileCursor, Cloneable
{
	private int index = 0;		
	private File[] files;
	private List visited;

	public DirectoryCursor(File dir)
	{
		// dir must be a listable directory; otherwise listFiles gives null and the sort below
		// throws NullPointerException.
		this.files =dir.listFiles();
                this.visited = new ArrayList();
                Arrays.sort(files, 0, files.length, new CursorNameComparator(this));
	}

	@Override
	public File peekAt( int i)
    {
        if( this.index + i < this.files.length)
        {
            return this.files[index + i];
        }
        return null;
    }
	
	@Override
	public boolean hasRemaining()
	{
                for( int i = this.index; i < this.files.length; i++)
                {
                    if( !this.visited.contains(i)){
                        return true;
                    }
                }
                return false;
	}
	
	@Override
	public File next()
	{
                while(this.index < this.files.length)
                {
                    // Example: entries a, b and c, with b marked visited, give a, then c, then
                    // null.
                    File item = this.files[this.index++];
                    if( this.isVisited(item))
                    {
                        continue;
                    }
                    return item;
                }
		return null;
	}
        
    @Override
    public boolean isVisited( File f)
    {
        for( int i = 0; i < this.files.length; i++)
        {
            if( this.files[i].equals(f))
            {
                if( this.visited.contains(i))
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    private void markIndexVisited( int pos ) 
    {
        if( !this.visited.contains(pos))
        {
            this.visited.add( pos);
        }
    }
    
    @Override
    public void markVisited(File item)
    {
        for( int i = 0; i < this.files.length; i++)
        {
            if( this.files[i].equals(item))
            {
                this.markIndexVisited( i);
                break;
            }
        }
    }
    	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Object.clone copies the fields shallowly, so a clone keeps its own index but shares the
		// files array and the visited list.
		return super.clone();
	}
}

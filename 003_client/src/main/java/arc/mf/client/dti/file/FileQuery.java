/*
 * Holds mutable search parameters that FileSearchTask reads: an entry filter, a start and end
 * index whose difference becomes the page size, a recursion flag and an optional name pattern.
 */
package arc.mf.client.dti.file;

import arc.mf.client.file.LocalFile;

public class FileQuery {
    
    private LocalFile.Filter _filter = LocalFile.Filter.ANY;
    
    private long _start = 0;
    
    /**
     * The default range of 0 to 100 asks for 100 entries.
     */
    private long _end = 100;
    
    private boolean _deep = false;
    
    /**
     * Null means no pattern argument is sent.
     */
    private String _pattern = null;
    
    public FileQuery() {
    }
    
    public LocalFile.Filter filter() {
        return _filter;
    }
    
    public void setFilter(LocalFile.Filter filter) {
        _filter = filter;
    }
    
    public long start() {
        return _start;
    }
    
    public long end() {
        return _end;
    }
    
    public void setRange(long start, long end) {
        _start = start;
        _end = end;
    }
    
    public boolean deep() {
        return _deep;
    }
    
    public void setDeep(boolean deep) {
        _deep = deep;
    }
    
    public String pattern() {
        return _pattern;
    }
    
    public void setPattern(String pattern) {
        _pattern = pattern;
    }
    
    

}

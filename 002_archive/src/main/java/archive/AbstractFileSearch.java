/*
 * Base for file searches that look for matching regular files in one folder and, depth permitting,
 * in its subfolders. scan clears the results, then searchDirectory tests every regular file of a
 * folder with the subclass's matches2 before it descends into subfolders. The shared depth counter
 * is raised and lowered around each recursive call. Matches gather in a list that is created on
 * the first hit, so a scan with no match returns null. Verbose logging stays off until reset is
 * called.
 */
package archive;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractFileSearch implements FileScanner
{
    private int maxDepth; // maximum recursion depth
    private int depth;
    private List results;
    private boolean recursive;
    private boolean verbose = false;

    /**
     * The flag given here is stored as recursive and is what isComplete later reports.
     */
    public AbstractFileSearch(boolean recursive)
    {
        this.recursive = recursive;
        clearResults();
    }

    @Override
    public void reset() {
        // Turns verbose logging on; MetadataCollector calls this when its own verbose mode is
        // enabled.
        verbose = true;
    }

    public boolean isVerbose()
    {
        return verbose;
    }

    protected int getMaxDepth()
    {
        return maxDepth;
    }

    protected void setMaxDepth(int max)
    {
        this.maxDepth = max;
    }

    protected int getDepth()
    {
        return depth;
    }

    protected void incrementDepth()
    {
        depth++;
    }

    protected void decrementDepth()
    {
        depth--;
    }

    protected List getResults()
    {
        return results;
    }

    protected void addResult(File file)
    {
        if (results == null)
            results = new ArrayList();
        results.add(file);
    }

    protected void clearResults()
    {
        results = null;
    }

    @Override
    public boolean isComplete()
    {
        return this.recursive;
    }

    @Override
    public List scan(File primary, File search)
    {
        clearResults();
        searchDirectory(primary, search);
        return getResults();
    }

    protected void searchDirectory(File primary, File search)
    {
        // Search the current directory, before searching sub-folders
        if (isVerbose()) {
            log("Searching Folder: " + search.getAbsolutePath());
        }
        // listFiles returns null when search is not a readable directory, which is then skipped.
        File[] fs = search.listFiles();
        if (fs == null)
            return;
        for (File file : fs)
        {
            // test if this is a match
            if (file.isFile()) {
                if( isVerbose())
                {
                    log("\tTesting File: " + file.getName());
                }
                // The primary file goes in as the second argument, so the search parameter of
                // matches2 receives primary.
                if (matches2(file, primary)) {
                    addResult(file);
                    if( isVerbose())
                    {
                        log("\t\t* Match Found");
                    }
                }
            }
        }
        // Check to see if it needs to recurse through sub-folders
        if (getDepth() < this.getMaxDepth())
        {
            // Example: with maxDepth 1 the start folder, at depth 0, descends once, and its
            // subfolders, at depth 1, do not, so two levels are searched.
            fs = search.listFiles();
            if (fs == null)
                return;
            for (File file : fs)
            {
                if (file.isDirectory())
                {
                    incrementDepth();
                    searchDirectory(primary, file);
                    decrementDepth();
                }
            }
        }
    }

    protected void log(String msg)
    {
        System.out.println(msg);
    }

    public abstract boolean matches2(File file, File search);



}

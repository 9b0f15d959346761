/*
 * Walks a directory tree with FileWalker, counting directories, files and readable files, and
 * collects the entries that pass both a FileSelector and an optional glob into a paged result
 * list. visit handles each entry, shouldContinue tells the walker when to stop, and onCompleted
 * can sort the results by name. writeDetailsXml reports the counts and, when asked, the collected
 * files.
 */
package archive;

import arc.mf.dti.agent.task.Task;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileSearchTask extends Task implements FileWalker.Visitor {

    // input variables
    private File root;

    private boolean deep;
    /**
     * Null when no name pattern was given, in which case only the selector filters entries.
     */
    private GlobFileFilter nameFilter;

    private long nbDirectories;
    private long nbFiles;
    private long nbCanRead;

    private List results;
    private long total;
    private long totalSize;
    private boolean continueAfterLimit;
    private boolean sortResults;

    private FileSelector filter;
    /**
     * Paging counters: skipRemaining is the number of matches still to skip before collecting
     * starts (from), and remaining is the number of result slots left (limit).
     */
    private long skipRemaining;
    private long remaining;
    private boolean accepting;

    public FileSearchTask(String creator, File root, FileSelector filter, long from,
                          int limit, boolean deep, String namePattern,
                          boolean continueAfterLimit,
                          boolean sortResults) {
        super(null, "file.search", creator);
        this.root = root;
        this.filter = filter;
        this.deep = deep;
        if (namePattern == null) {
            this.nameFilter = null;
        } else {
            this.nameFilter = new GlobFileFilter(namePattern);
        }

        this.nbDirectories = 0;
        this.nbFiles = 0;
        this.nbCanRead = 0;

        this.skipRemaining = from;
        this.remaining = limit;
        // The initial capacity is capped at 1000 so a large limit doesn't preallocate a huge list.
        // A negative limit makes the ArrayList constructor throw.
        results = new ArrayList((limit < 1000) ? limit : 1000);
        accepting = true;
        this.total = 0;
        this.totalSize = 0;
        this.continueAfterLimit = continueAfterLimit;
        this.sortResults = sortResults;
    }

    public File getRoot() {
        return this.root;
    }

    @Override
    public void visit(File file) {
        boolean isFile = false;
        boolean record = true;
        // Directories always go on to the filters, but a file only does when it is readable; every
        // file is still counted.
        if (file.isDirectory()) {
            nbDirectories++;
        } else {
            isFile = true;
            nbFiles++;
            if (file.canRead()) {
                nbCanRead++;
            } else {
                // we could not read this file. Therefore do not
                // store the record. Simple enough.
                record = false;
            }
        }
        // total counts every accepted match, including skipped ones and those past the limit.
        // Example with continueAfterLimit set, from=2, limit=3 and six matches: total becomes 6,
        // the first two are skipped, the next three are collected and the sixth is only counted.
        if (record && accepts(file)) {
            total++;
            if (skipRemaining > 0) {
                // we want to start at some point and we have
                // not yet reached that point.
                skipRemaining--;
            } else {
                if (remaining > 0) {
                    results.add(file);
                    if (isFile) {
                        // Only non-directory entries add to totalSize.
                        totalSize += file.length();
                    }
                    remaining--;
                    // When continueAfterLimit is set, accepting stays true so the walk can keep
                    // counting total past the limit.
                    if (remaining == 0 && !continueAfterLimit) {
                        // The limit is reached and the total is not wanted,
                        // so no more files are accepted.
                        accepting = false;
                    }
                }
            }
        }
    }

    /**
     * The selector is checked first, and the glob is consulted only when the selector accepts the
     * entry.
     */
    private boolean accepts(File file) {
        if (!filter.accept(file)) {
            return false;
        } else if (nameFilter == null) {
            return true;
        } else {
            return nameFilter.matches(file);
        }
    }

    @Override
    public boolean shouldContinue() {
        // we're not accepting anymore.  we must be done.
        if (!accepting) {
            return false;
        }
        if (limitReached()) {
            return false;
        }
        return true;
    }

    /**
     * The walk stops once the task is asked to abort.
     */
    private boolean limitReached() {
        return isAbortRequested();
    }

    public void sortResults() {
        Collections.sort(results, new FileNameComparator(this));
    }

    @Override
    protected void doWork() throws FileNotFoundException {
        FileWalker.walk(this.getRoot(), this.deep, this);
    }

    @Override
    protected void onCompleted() {
        if (sortResults) {
            sortResults();
        }
    }

    /**
     * The counts are always written, but the file list only when includeResultsSize is true.
     */
    @Override
    protected void writeDetailsXml(XmlWriter output, boolean includeResultsSize) {
        FileInfoWriter.write(output, getRoot(), getRoot().getName(), null);
        output.writeBooleanElement("deep", this.deep);
        if (nameFilter != null) {
            output.writeElement("pattern", nameFilter.getPattern());
        }
        output.writeLongElement("nb-directories", nbDirectories);
        output.writeLongElement("nb-files", nbFiles);
        output.writeLongElement("nb-can-read", nbCanRead);
        output.writeLongElement("total", total);
        output.writeLongElement("total-size", totalSize);
        if (includeResultsSize) {
            output.startElement("files");
            for (Object o : results) {
                File f = (File) o;
                FileInfoWriter.write(output, f);
            }
            output.endElement();
        }
    }

}

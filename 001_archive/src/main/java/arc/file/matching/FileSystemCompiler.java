package arc.file.matching;

import arc.archive.ArchiveXmlOutput;
import archive.Clocks;
import archive.OutputFactory;
import archive.FileCursor;
import archive.ListenerStopOnTerminate;
import archive.ListenerStopOnTerminateAlt;
import archive.ProfileEventListener;
import archive.Profile;
import archive.SingleFileSource;
import archive.OutputSink;
import archive.RegistryHolder;
import archive.Handler;
import arc.archive.ArchiveXmlOutput.ExInvalidType;
import archive.FileInfo;
import archive.FileMatcher;
import archive.FileVisitor;
import archive.FileChecksumSource;
import archive.RandomAccessFileStream;
import archive.AbstractStream;
import archive.ProgressInputStream;
import archive.ProgressOutputStream;
import archive.StreamUtils;
import archive.OutputWriter;
import arc.exception.TransientFailure;
import arc.exception.TransientIOFailure;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

/**
 * Walks the file tree below a root file and hands each file accepted by a
 * {@link FileMatcher} to a {@link FileVisitor}, either as a single file or
 * packaged into an archive.
 */

public class FileSystemCompiler
{
    public static final String SEPARATOR = File.separator;

    private long pollInterval, maxWait;

    private Stack stateStack = new Stack();  // of Profile
    private Profile currentState = null;
    private java.io.File rootFile;
    private String rootPath;
    private long fileCount, processedCount;
    private long errorCount;
    private boolean terminated;
    private boolean active;
    private Vector listeners;
    private long retryWindow;
    private boolean strict;
    
    /**
     * Creates a compiler for the given root file, starting with a copy of the
     * given state.
     */
    public FileSystemCompiler(java.io.File rootFile, Profile state)
    {
        // The state is copied, so changes to the compiler's state never reach the caller's object.
        pushState(state.copy());
        pollInterval = 30000L;
        maxWait = 600000L;
        this.rootFile = rootFile;
        if (rootFile != null)
            this.rootPath = (rootFile.getParentFile() == null ? null : rootFile.getParentFile().getAbsolutePath());
        // Drops a trailing separator, as on a filesystem root, so that relativeName can skip
        // exactly one separator after rootPath.
        if ((rootPath != null) && rootPath.endsWith(SEPARATOR))
            rootPath = rootPath.substring(0, rootPath.length() - SEPARATOR.length());
        fileCount = 0;
        processedCount = 0;
        errorCount = 0;
        terminated = false;
        listeners = null;
        active = true;
        // One day in milliseconds; the int product, 86400000, fits without overflow.
        retryWindow = 24 * 3600 * 1000;
        strict = false;
    }
    
    /** Sets the handler used by the registry. */
    public void registerHandler(Handler handler) { RegistryHolder.setHandler(handler); }

    /** Registers the specified listener to receive notifications of
        compile activity */
    public void addListener(ProfileEventListener l)
    {
        if (listeners == null)
            listeners = new Vector();
        listeners.add(l);
    }

    /** Fires a notification to registered listeners to indicate that
        a particular file has started processing */
    private void fireStart(FileMatcher construct, String absolutePath, long size)
    { if (listeners == null) return;
    for (int i=0; i<listeners.size(); i++) ((ProfileEventListener) listeners.get(i)).fileStarted(construct, absolutePath, size); }

    /** Notifies listeners that a file is being waited on until it settles */
    private void fireEnd(FileMatcher construct, String absolutePath, long size)
    { if (listeners == null) return;
    for (int i=0; i<listeners.size(); i++) ((ProfileEventListener) listeners.get(i)).fileWaiting(construct, absolutePath, size); }
   
    /** Notifies listeners of a matching event */
    private void fireMatch(FileMatcher construct, String absolutePath, long size)
    { if (listeners == null) return;
    for (int i=0; i<listeners.size(); i++) ((ProfileEventListener) listeners.get(i)).fileMatched(construct, absolutePath, size); }
    
    /** Fires an event if a file matches the current inclusion criteria but not
        the visitor model */
    private void fireSkip(FileMatcher construct, String absolutePath, long size)
    { if (listeners == null) return;
    for (int i=0; i<listeners.size(); i++) ((ProfileEventListener) listeners.get(i)).fileSkipped(construct, absolutePath, size); }

    /** Fires a progress event to indicate that the specified number of bytes
        have been processed */
    private void fireProgress(long bytes)
    { if (listeners == null) return;
    for (int i=0; i<listeners.size(); i++) ((ProfileEventListener) listeners.get(i)).bytesProcessed(bytes); }

    /** Notifies listeners that a file does not exist or cannot be read */
    private void fireFailure(FileMatcher construct, String absolutePath)
    { if (listeners == null) return;
    for (int i=0; i<listeners.size(); i++) ((ProfileEventListener) listeners.get(i)).fileUnreadable(construct, absolutePath); }
    
    /** Notifies listeners that a file has been processed */
    private void fireError(FileMatcher construct, String absolutePath, long size)
    { if (listeners == null) return;
    for (int i=0; i<listeners.size(); i++) ((ProfileEventListener) listeners.get(i)).fileCompleted(construct, absolutePath, size); }
    
    /** Fires an event indicating that a transient failure was caught.
        Processing will be retried after this indication. */
    private void fireException(FileMatcher construct, String name, Throwable ex)
    { if (listeners == null) return;
    for (int i=0; i<listeners.size(); i++) ((ProfileEventListener) listeners.get(i)).transientFailure(construct, name, ex); }
    
    /** Notifies listeners that processing is about to be retried */
    private void fireDone(FileMatcher construct, String rootTitle)
    { if (listeners == null) return;
    for (int i=0; i<listeners.size(); i++) ((ProfileEventListener) listeners.get(i)).retrying(construct, rootTitle); }

    public boolean isActive() { return active; }
    public java.io.File getRootFile() { return rootFile; }
    public long getProcessedCount() { return processedCount; }
    
    /** Requests that compilation stop. */
    public synchronized void terminate() { terminated = true; }
    /** Whether this FileSystemCompiler is in 'terminate' mode. */
    public synchronized boolean isTerminated() { return terminated; }

    /** Manage state stack for convenience. */
    private void pushState(Profile state) { stateStack.push(state); currentState = state; }
    /**
     * Popping the last state makes peek throw on an empty stack.
     */
    public void popState() { stateStack.pop(); currentState = (Profile)stateStack.peek(); }
    /** Makes the named sub-profile of the current state the current state, until popState. */
    public void enterProfile(String name) { pushState(currentState.findProfile(name)); }
    /** The construct of the current state with the given name, or null. */
    public FileMatcher findConstruct(String name) { return currentState.findConstruct(name); }

    /**
     * Compiles the tree below the root file.
     */
    public boolean compile(FileVisitor visitor, boolean forceThrow, boolean tolerantProcessing)
    throws ConstructMetadata.ConstructMetadataException, FileSystemCompiler.ExTerminated
    { return compile(
        new SingleFileSource(rootFile), visitor, forceThrow, tolerantProcessing);    }

    /**
     * Compiles the files supplied by the given source.
     *
     * @return false if processing was stopped, true otherwise.
     */
    public boolean compile(
        FileCursor source, FileVisitor visitor, boolean forceThrow, boolean tolerantProcessing)
    throws ConstructMetadata.ConstructMetadataException, FileSystemCompiler.ExTerminated
    {
        return compileFrom(
            source, visitor, forceThrow, tolerantProcessing, false);        
    }

    /** As with 'compile' above, but if popState is set the current state is
        popped after the first file has been handled. */
    public boolean compileFrom(
        FileCursor source, FileVisitor visitor, boolean forceThrow, boolean tolerantProcessing,
        boolean popState)
    throws ConstructMetadata.ConstructMetadataException, FileSystemCompiler.ExTerminated
    {
        for (; source.hasRemaining(); ) {
            fileCount++;
            FileMatcher c = currentState.firstMatch(this, source);
            if (c == null) source.next(); // no construct matches: skip
            else if (!c.process(this, source, visitor, forceThrow, tolerantProcessing)) return false; // stop
            // The state is popped at most once, after the first file, whether that file matched or
            // not.
            if (popState) { popState(); popState=false; }
        }
        return true;
    }

    private String relativeName(String absoluteName)
    {
        // With no parent directory for the root, names are passed through unchanged.
        if (rootPath == null) return absoluteName;
        else if (absoluteName.equals(rootPath)) { // special condition: rootpath=name
            int lastDir = absoluteName.lastIndexOf(java.io.File.separator);
            if (lastDir == -1) return absoluteName;
            else return absoluteName.substring(lastDir+1);
        }
        else return absoluteName.substring(rootPath.length() + 1);
    }

    /** How many levels the file lies below the root file; the root file itself is at 0. */
    public int depthOf(java.io.File file)
    {
        String name = relativeName(file.getAbsolutePath());
        int depth = 0;
        for (int i = name.indexOf(SEPARATOR); i != -1; i = name.indexOf(SEPARATOR, i + SEPARATOR.length())) depth++;
        return depth;
    }

    private String parentDirectory(String absoluteName)
    {
        if (rootPath == null) return absoluteName;
        else if (absoluteName.length() <= rootPath.length()) return null;
        else {
            int lastDir = absoluteName.lastIndexOf(SEPARATOR);
            if (lastDir == -1) return null;
            String parent = absoluteName.substring(0, lastDir);
            // A file directly below the root has no parent name inside the archive.
            if (parent.equals(rootPath)) return null;
            // Archive entry names use '/', whatever the platform separator.
            else return parent.substring(rootPath.length() + 1).replace(SEPARATOR, "/");
        }
    }

    /**
     * Processes a file or directory with the given construct, packaging it
     * into an archive if the construct asks for one.
     *
     * @return false if processing should stop, true otherwise
     * @throws FileSystemCompiler.ExTerminated if termination was requested
     */
    public boolean processEntry(
        FileMatcher construct, String rootName,
        java.io.File file, FileVisitor visitor, boolean forceThrow, boolean tolerantProcessing)
    throws FileSystemCompiler.ExTerminated
    {
        if (isTerminated()) throw new FileSystemCompiler.ExTerminated();

        FileInfo metadata = new FileInfo();
        metadata.setCategory(construct.category());
        if (construct.isArchive())
	        return archiveFile(
    	        construct, rootName, file, construct.archiveMethod(), metadata, visitor,
        	    forceThrow, tolerantProcessing);
	    else {
    	    metadata.setMimeType(construct.mimeType());
        	return processFileWithRetry(
            	construct, rootName, file, metadata, visitor, forceThrow, tolerantProcessing);
	    }
    }

    /**
     * Packages a group of files, collected by one construct, into a single archive output named
     * rootName.
     *
     * @return false if processing should stop, true otherwise
     * @throws FileSystemCompiler.ExTerminated if termination was requested
     */
    public boolean compileFileList(
        FileMatcher construct, String rootName,
        List files, FileVisitor visitor, boolean forceThrow, boolean tolerantProcessing)
    throws FileSystemCompiler.ExTerminated
    {
        if (isTerminated()) throw new FileSystemCompiler.ExTerminated();

        FileInfo metadata = new FileInfo();
        metadata.setCategory(construct.category());
        return archiveFilesWithRetry(
            construct, rootName, files, construct.archiveMethod(), metadata, visitor,
            forceThrow, tolerantProcessing);
    }

    /** Waits before a retry; rethrows the failure once the retry window has
        passed. */
    private void awaitRetry(FileMatcher construct, String rootName, Throwable ex, long startTime)
    {
        try {
            if (isTerminated()) throw new FileSystemCompiler.ExTerminated();
            else if ((Clocks.currentMillis() - startTime) > retryWindow) throw ex;
            else {
                fireException(construct, rootName, ex);
                // Ten one-second sleeps give a pause of about 10 seconds between attempts;
                // checking termination on each step lets terminate() cut the pause short within a
                // second.
                for (long i=0; i < 10000; i += 1000) {
                    if (isTerminated()) throw new FileSystemCompiler.ExTerminated();
                    try { Thread.sleep(1000); }
                    catch (InterruptedException ix) { throw ix; }
                }
                fireDone(construct, rootName);
            }
        } catch (Throwable t) { throw sneakyThrow(t); }
    }

    /** Wraps the stream so that written bytes are reported as progress */
    private ProgressOutputStream progressOutput(java.io.OutputStream stream)
    {
        ListenerStopOnTerminate listener = new ListenerStopOnTerminate(this);
        return new ProgressOutputStream(
            listener, stream, -1, false);
    }

    private ProgressInputStream progressInput(AbstractStream stream)
    {
        ListenerStopOnTerminateAlt listener = new ListenerStopOnTerminateAlt(this);
	return new ProgressInputStream(
	    listener, stream, false);
    }

    /** Processes a file, retrying on transient failures */
    private boolean processFileWithRetry(
        FileMatcher construct, String rootName, java.io.File file, FileInfo metadata,
        FileVisitor visitor, boolean forceThrow, boolean tolerantProcessing)
    {
        long startTime = Clocks.currentMillis();
        // The loop ends only by a return or a rethrow from awaitRetry; each transient failure
        // starts the whole of processFile again on the same file or directory.
        while (true) {
            try {
                return processFile(
                    construct, rootName, file, metadata, visitor, forceThrow,
                    tolerantProcessing);
            } catch (TransientFailure ex) {
                awaitRetry(construct, rootName, ex, startTime);
            } catch (TransientIOFailure ex) {
                awaitRetry(construct, rootName, ex, startTime);
            }
        }
    }

    /**
     * Perform the processing of a file; directories are processed recursively.
     */
    private boolean processFile(
        FileMatcher construct, String rootName, java.io.File file, FileInfo metadata,
        FileVisitor visitor, boolean forceThrow, boolean tolerantProcessing)
    throws TransientFailure, TransientIOFailure
    {
        try {
        if (isTerminated()) throw new FileSystemCompiler.ExTerminated();

        String relativeName = relativeName(rootName);

        if (file.isDirectory()) {
            java.io.File f[] = file.listFiles();
            // listFiles yields null when the directory cannot be listed; that is treated as an
            // empty directory and processing goes on.
            if (f == null) return true;
            for (int i=0; i<f.length; i++){
                // Each child gets its own retry loop and its own start time, so one failing child
                // is retried without starting the siblings that were already handled over again.
                if (!processFileWithRetry(
                    construct, rootName + SEPARATOR + f[i].getName(), f[i], metadata, visitor,
                    forceThrow, tolerantProcessing))
                {
                    return false;
                }
            }
        } else {
            String absolutePath = file.getAbsolutePath();
            long fileSize = file.length();
            fireStart(construct, absolutePath, fileSize);

            // only files accepted by the construct are processed.

            if (construct.accepts(this, file)) {
                // A file that is still being written is not read; if it never settles within
                // maxWait the whole walk stops, not just this file.
                if (!waitUntilSettled(construct,file)) return false;
                // The size is taken again: the file may have grown while it settled.
                fileSize = file.length();
                metadata.setModified(file.lastModified());
                metadata.setSize(fileSize);
                metadata.setChecksumSource(new FileChecksumSource(file));

		// Apply any overrides configured on the construct.
		if ((construct.overrides() != null) && (construct.overrides().modifiedTime() != null) && (construct.overrides().modifiedTime() != null))
		    metadata.setModified(construct.overrides().modifiedTime().longValue());
		if ((construct.overrides() != null) && (construct.overrides().createdTime() != null) && (construct.overrides().createdTime() != null))
		    metadata.setCreated(construct.overrides().createdTime().longValue());
		if ((construct.overrides() != null) && (construct.overrides().attributes() != null))
		    metadata.setAttributes(construct.overrides().attributes());
		
                OutputSink sink = visitor.visit(
                    construct, relativeName, metadata);
                if (sink != null) {
                    fireMatch(construct, absolutePath, fileSize);

                    // If the file cannot be opened, the sink is closed without being flushed, so
                    // nothing is committed for this file.
                    FileInputStream in = null;
                    try { in = new FileInputStream(file); }
                    catch (Throwable t) {
                        sink.close();
                        if (forceThrow) throw t;
                        return false;
                    }

                    try {
                        java.io.OutputStream out = sink.openStream();
                        try {
                            StreamUtils.copy(
                                in, progressOutput(out),
                                file.length());
                        } finally { out.close(); }
                    } catch (Throwable t) {
                        sink.close();
                        t.printStackTrace();
                        // A transient failure goes back to the retry loop as it is. Any other
                        // failure is wrapped with the file and construct name, and rethrown when
                        // either flag is set; otherwise the walk stops quietly.
                        if ((t instanceof TransientFailure) || (t instanceof TransientIOFailure)) throw t;
                        if (forceThrow || tolerantProcessing) throw new Exception("Error processing file: " + rootName + " [construct: " + construct.name() + "]" + ": " + t.getClass() + ": " + t.getMessage(), t);
                        return false;
                    } finally {
                        in.close();
                    }

                    // commit the output.

                    try {
                        // The output is committed only after the whole copy succeeded and the
                        // input was closed; a failed commit never counts as processed.
                        sink.submit();
                    } catch (Throwable t) {
                        t.printStackTrace();
                        if (tolerantProcessing) throw new Exception("Could not consume file: " + file.getAbsolutePath() + ": " + t.getMessage(), t);
                        return false;
                    }

                    processedCount++;
                    // This fires fileCompleted, despite the method's name.
                    fireError(construct, absolutePath, fileSize);
                    return true;
                } else {
                    fireSkip(construct, absolutePath, fileSize);
                }
            }
        }
        return true; // success = don't halt processing
        } catch (Throwable t) { throw sneakyThrow(t); }
    }

    /** Packages a single file or directory into an archive output. */
    private boolean archiveFile(
	FileMatcher construct, String rootName, java.io.File file, int method,
        FileInfo metadata, FileVisitor visitor, boolean forceThrow,
        boolean tolerantProcessing)
    {
	ArrayList files = new ArrayList(1);
	files.add(file);
	return this.archiveFilesWithRetry(
	    construct, rootName, files, method, metadata, visitor, forceThrow,
	    tolerantProcessing);
    }

    private boolean archiveFilesWithRetry(
        FileMatcher construct, String rootName, List files, int method,
        FileInfo metadata, FileVisitor visitor, boolean forceThrow, boolean tolerantProcessing)
    {
        long startTime = Clocks.currentMillis();
        while (true) {
            try {
                return archiveFiles(
                    construct, rootName, files, method, metadata, visitor,
                    forceThrow, tolerantProcessing);
            } catch (TransientFailure ex) {
                awaitRetry(construct, rootName, ex, startTime);
            } catch (TransientIOFailure ex) {
                awaitRetry(construct, rootName, ex, startTime);
            }
        }
    }

    /** Writes the files to a single archive output; on failure the output
        sink is closed without being committed. */
    private boolean archiveFiles(
	FileMatcher construct, String rootName, List files, int method,
	FileInfo metadata, FileVisitor visitor, boolean forceThrow, boolean tolerantProcessing)
    throws TransientFailure, TransientIOFailure
    {
        try {
        String relativeName = relativeName(rootName);

        // default to an empty metadata object if nothing was provided.  In any
        // case, we need to collect timestamps ready to communicate with the
        // visitor.

        if (metadata == null) metadata = new FileInfo();

        // Starts at -1 so that any real timestamp, even 0, replaces it; with an empty list the
        // archive is stamped -1.
        long latestTimestamp = -1;
        // The construct's MIME type is kept here before it is overwritten below, and it is passed
        // only to top-level entries; writeTree passes null for entries inside directories.
        String sourceEncoding = metadata.getMimeType();
        for (int i=0; i<files.size(); i++) {
            java.io.File file = (java.io.File) files.get(i);
            latestTimestamp = latestModified(file, latestTimestamp);
        }

        metadata.setMimeType("application/arc-archive");
        metadata.setModified(latestTimestamp);
		if ((construct.overrides() != null) && (construct.overrides().modifiedTime() != null) && (construct.overrides().modifiedTime() > -1))
	    metadata.setModified(construct.overrides().modifiedTime().longValue());
		if ((construct.overrides() != null) && (construct.overrides().createdTime() != null) && (construct.overrides().createdTime() > -1))
	    metadata.setCreated(construct.overrides().createdTime().longValue());
		if ((construct.overrides() != null) && (construct.overrides().attributes() != null))
	    metadata.setAttributes(construct.overrides().attributes());
        
        // use the construct's reference when none is set.

        if (construct.reference() != null) {
            if (metadata.getReference() == null)
                metadata.setReference(construct.reference());
        }

        OutputSink sink = visitor.visit(
            construct, relativeName, metadata);
        if (sink != null) {
            OutputStream out = sink.openStream();
            try {
                OutputWriter target = OutputFactory.create(out, method, false);
                try {
                    for (int i=0; i<files.size(); i++) {
                        java.io.File file = (java.io.File) files.get(i);
                        String absolutePath = file.getAbsolutePath();
                        
                        fireStart(
                            construct, absolutePath, file.isFile() ? file.length() : 0);
                        
                        if (construct.accepts(this, file)) {
                            // The whole tree must settle before any entry is written; otherwise
                            // the sink is left open and unflushed on return, and the finally
                            // blocks still close the target and the stream.
                            if (!visitTree(construct, file)) return false;
                            
                            // entries are named relative to the root, below
                            // the directory that contains the file.
                            
                            writeTree(
                                construct, target, parentDirectory(absolutePath), file, sourceEncoding);
                            processedCount++;
                        }
                    }
                } finally { target.close(); }
            } catch (Throwable t) {
                sink.close();
                // A transient failure goes back to the retry loop, whatever forceThrow says.
                if (forceThrow || (t instanceof TransientFailure) || (t instanceof TransientIOFailure)) throw t;
                return false;
            } finally { out.close(); }
            
            // Reached only after the target and the stream are closed, so the archive is complete
            // before it is committed.
            try { sink.submit(); }
            catch (Throwable t) {
                // Unlike the single-file path, the cause is not chained here, only its message.
                if (tolerantProcessing) throw new Exception("Could not consume archive encapsulated files: " + t.getMessage());
                return false;
            }
            return true;
        } else return true;
        } catch (Throwable t) { throw sneakyThrow(t); }
    }

    /** Find the highest-value 'modified' timestamp contained in a given File
        object and all of its directory children (recursively) */
    private static long latestModified(java.io.File file, long latestTimestamp)
    {
        long modificationTime = file.lastModified();
        if (modificationTime > latestTimestamp) latestTimestamp = modificationTime;
        if (file.isDirectory()) {
            java.io.File[] contained = file.listFiles();
            // listFiles returns null for an unreadable directory, which then adds no children.
            if (contained != null)
            for (int i=0; i<contained.length; i++) {
                modificationTime = latestModified(contained[i], latestTimestamp);
                if (modificationTime > latestTimestamp) latestTimestamp = modificationTime;
            }
        }
        return latestTimestamp;
    }

    private void writeTree(
        FileMatcher construct, OutputWriter target, String absoluteName, java.io.File file, String sourceEncoding)
    throws ArchiveXmlOutput.ExInvalidType, FileSystemCompiler.ExTerminated, IOException
    {
        // A missing or unreadable file is only reported and skipped while the compiler is active;
        // with active false it falls through and fails when it is opened.
        if (isActive() && (!file.exists() || !file.canRead())) {
            fireFailure(construct, file.getAbsolutePath());
        } else {
            
            // stop if termination was requested.
            if (isTerminated()) throw new FileSystemCompiler.ExTerminated();
            
            if (file.isDirectory()) {
                // Archive entry names always use '/', whatever the platform separator.
                String rootName = (absoluteName == null ? file.getName() : absoluteName + '/' + file.getName());
                java.io.File f[] = file.listFiles();
                for (int i=0; i<f.length; i++)
                    writeTree(construct, target, rootName, f[i], null);
            } else {
                String objectName = (absoluteName == null ? file.getName() : absoluteName + '/' + file.getName());
                String absolutePath = file.getAbsolutePath();
                long length = (file.isFile() ? file.length() : 0);
                fireMatch(construct, absolutePath, length);
                RandomAccessFileStream in = new RandomAccessFileStream(file);
                try { target.addEntry(sourceEncoding, objectName, progressInput(in)); }
                finally { in.close(); }
                fireError(construct, absolutePath, length);
            }
        }
    }

    public boolean visitTree(FileMatcher construct, java.io.File parent)
    throws FileSystemCompiler.ExTerminated, InterruptedException
    {
        if (!waitUntilSettled(construct,parent)) return false;
        if (parent.isDirectory()) {
            java.io.File[] children = parent.listFiles();
            // listFiles returns null if the directory cannot be read.
            if (children != null)
                for (int i=0; i<children.length; i++)
                    if (!visitTree(construct, children[i])) return false;
        }
        return true;
    }

    /** Waits until the file has not been modified for the poll interval;
        returns false if the maximum wait passes first. */
    public boolean waitUntilSettled(FileMatcher construct,java.io.File file)
        throws FileSystemCompiler.ExTerminated, InterruptedException
    {
        // A zero interval or zero maximum turns waiting off, so every file counts as settled at
        // once.
        if (maxWait == 0 || pollInterval == 0) return true;
        long totalWaited = 0;
        long now = Clocks.currentMillis();
        // Settled means untouched for at least pollInterval, 30 seconds by default, e.g. modified
        // at 0 and checked at 30000 gives true.
        if ((now - file.lastModified()) >= pollInterval) return true;

        else if (file.lastModified() > (now + pollInterval)) {
            // modification time lies in the future: wait until it stops changing.
            return waitForChange(construct,file);
        }
        else { // wait until we hit the limit for timely check...
            for (;;) {
                // maxWait, 600000 by default, allows about 600 one-second checks before giving up.
                if (totalWaited >= maxWait) return false; // we're not there yet!
                fireEnd(
                    construct, file.getAbsolutePath(),
                    file.length());
                try { Thread.sleep(1000); }
                catch (InterruptedException ie) { throw ie; }
                if (isTerminated()) throw new FileSystemCompiler.ExTerminated();
                totalWaited += 1000;
                now = Clocks.currentMillis();
                if ((now - file.lastModified()) >= pollInterval) return true;
            }
        }
    }

    private boolean waitForChange(FileMatcher construct,java.io.File file)
        throws FileSystemCompiler.ExTerminated, InterruptedException
    {
        long snapshot = file.lastModified();
        long totalWaited = 0;
        long currentWaited = 0;
        for(;;) {
            if (totalWaited >= maxWait) return false;
            while (currentWaited < pollInterval) {
                fireEnd(
                    construct, file.getAbsolutePath(),
                    file.length());
                try { Thread.sleep(1000); }
                catch (InterruptedException ie) { throw ie; }
                if (isTerminated()) throw new FileSystemCompiler.ExTerminated();
                currentWaited += 1000;
            }
            currentWaited = 0;
            // Each round adds a whole interval; the file counts as settled once two readings an
            // interval apart are equal.
            totalWaited += pollInterval;
            long now = file.lastModified();
            if (now != snapshot) snapshot = now;
            else break;
        }
        return true;
    }

    /** Lets the progress streams report processed bytes to the listeners. */
    public static void notifyProgress(FileSystemCompiler compiler, long bytes)
    {
        compiler.fireProgress(bytes);
    }

    /** Same as notifyProgress, under the name the stop-on-terminate listeners use. */
    public static void reportProgress(FileSystemCompiler compiler, long bytes)
    {
        notifyProgress(compiler, bytes);
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // Erasure turns the cast to T into a no-op, so the original throwable, checked or not,
        // propagates unchanged; the declared RuntimeException return only lets callers write
        // "throw sneakyThrow(t)" so the compiler sees the path end.
        throw (T) thrown;
    }

    /**
     * Signals that the compile stopped because termination was requested with terminate().
     */
    public static class ExTerminated extends Exception
    {
        public ExTerminated()
        {
            super("File system compile terminated");
        }
    }
}

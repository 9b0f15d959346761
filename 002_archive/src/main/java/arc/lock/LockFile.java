package arc.lock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
	A class that allows a file-system lock to be obtained.
	
	Implemented by opening the file for random-access write, locking its
	first byte and then deleting the file again when the lock is released.
*/
public class LockFile {
	
	public LockFile(File file) {
		super();
		this.file = file;
		randomAccessFile = null;
		fileLock = null;
	}
	
	/**
		Acquire the lock.
	
		If the acquire succeeds, true is returned. If the lock is held
		elsewhere, false is returned. If this object already holds the
		lock, LockFile.ExAlreadyLocked is thrown.
	
		If the acquisition causes an IOException it is thrown on.
	*/
	public synchronized boolean acquire() throws LockFile.ExAlreadyLocked, IOException {
		if (randomAccessFile != null)
			throw new LockFile.ExAlreadyLocked(file);
		randomAccessFile = new RandomAccessFile(file, "rw");
		try {
			// Only byte 0 is locked, and tryLock returns null instead of blocking when another
			// process holds that range.
			fileLock = randomAccessFile.getChannel().tryLock(0, 1 /*lock lowest position only*/, false);
			if (fileLock == null) {
				randomAccessFile.close();
				randomAccessFile = null;
				return false;
			}
		} catch (Throwable e) {
			// The file handle is closed on any failure so a failed attempt leaves this object able
			// to try again.
			randomAccessFile.close();
			randomAccessFile = null;
			throw e;
		}
		// The file is also deleted at JVM exit in case release is never called.
		file.deleteOnExit();
		return true;
	}
	
	/**
		Release the lock.
	*/
	public synchronized void release() throws IOException {
		if (randomAccessFile == null) return;
		fileLock.release();
		randomAccessFile.close();
		// The file is deleted before the handle is cleared; a failed delete is ignored.
		file.delete();
		randomAccessFile = null;
	}
	
	private File file;
	
	private RandomAccessFile randomAccessFile;
	
	private FileLock fileLock;
	
	/**
		Thrown by acquire when this object already holds the lock.
	*/
	public static class ExAlreadyLocked extends Exception {
		public ExAlreadyLocked(File file) {
			super("Lock already held: " + file);
		}
	}
}

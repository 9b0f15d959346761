/*
 * A task that empties the asset cache and reports how many files and bytes were removed. doWork
 * hands AssetStore a listener that calls recordDeletion for each deleted file, and writeDetailsXml
 * reads the counters under the same lock.
 */
package archive;

import arc.mf.dti.agent.task.Task;

import java.io.File;

public class CacheClearTask extends Task {

	private long failedCount;
	private long deletedCount;
	private long deletedBytes;

	public CacheClearTask() {
		super(null, "asset.cache.clear", null);
		this.failedCount = 0L;
		this.deletedCount = 0L;
		this.deletedBytes = 0L;
	}

	synchronized void recordDeletion(File path, long size) {
		this.deletedCount++;
		this.deletedBytes += size;
	}

	@Override
	public synchronized void writeDetailsXml(XmlWriter w,
			boolean writeTerminateElement) {
		w.writeLongElement("nb-deleted", this.deletedCount);
		w.writeLongElement("size-deleted", this.deletedBytes);
		w.writeLongElement("nb-failed", this.failedCount);
	}

	@Override
	protected void doWork() {
		AssetStore.clearCache(new CacheClearListener(this));
	}

}

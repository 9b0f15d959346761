/*
 * Forwards each successful deletion from a cache clear to its task's counters; failed deletions
 * are ignored.
 */
package archive;

import java.io.File;

class CacheClearListener implements DeleteListener {

	final CacheClearTask owner;

	CacheClearListener(CacheClearTask owner) {
		this.owner = owner;
	}

	@Override
	public void onDeleteFailed(File f) {
	}

	@Override
	public void onDeleted(File path, long size) {
		this.owner.recordDeletion(path, size);
	}

}

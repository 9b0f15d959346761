/*
 * Deletes a cache entry's file and drops it from the active-download map, holding the map's lock
 * so lookups cannot interleave.
 */
package archive;

import java.io.File;

final class CacheEntryEvictor implements Task2 {

	final AssetRef2 entry;

	CacheEntryEvictor(AssetRef2 entry) {
		this.entry = entry;
	}

	@Override
	public void execute() {
		synchronized (AssetStore.activeEntries) {
			/* Delete file for entry. */
			File target = AssetStore.fileFor(entry);
			if (target.exists() == true) {
				FileDeleter.deleteFile(target);
			}

			AssetStore.activeEntries.remove(entry);
		}
	}

}

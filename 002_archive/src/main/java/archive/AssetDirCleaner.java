package archive;

import java.io.File;

/**
 * A listener that clears out the asset directory of the cache whenever the
 * configuration changes.
 */

final class AssetDirCleaner implements ConfigListener {

    @Override
    public void onConfigChanged(AgentConfig config) {
        // Moves the asset store to the asset subfolder of the current cache directory; getCacheDir
        // creates the directory if needed.
        AssetStore.changeRoot((new File(config.getCacheDir(), "asset")));
    }

}

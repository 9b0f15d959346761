/*
 * Cleanup callback for a cache download: opens the download task's destination through the desktop
 * application manager. An ExNoDesktop or IOException from that call propagates to the code running
 * the callback.
 */
package archive;

import arc.mf.dti.agent.ApplicationManager;
import arc.mf.dti.agent.ApplicationManager.ExNoDesktop;

import java.io.IOException;

class OpenFileCallback implements FallibleTask {

    final AssetDownloadTask download;
    final AssetDownloadToCacheService owner;

    OpenFileCallback(AssetDownloadToCacheService owner, AssetDownloadTask task) {
        this.owner = owner;
        this.download = task;
    }

    @Override
    public void executeChecked() throws ApplicationManager.ExNoDesktop, IOException {
        // open the cached file
        ApplicationManager.open(download.getDestination());
    }
}

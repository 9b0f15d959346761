/*
 * A task whose execution may fail with an IOException or the ApplicationManager no-desktop
 * exception.
 */
package archive;

import arc.mf.dti.agent.ApplicationManager;
import arc.mf.dti.agent.ApplicationManager.ExNoDesktop;

import java.io.IOException;

public interface FallibleTask {

    public void executeChecked()
            throws ApplicationManager.ExNoDesktop, IOException;
}

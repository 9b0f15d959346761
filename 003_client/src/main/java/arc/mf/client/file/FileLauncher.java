/*
 * Asks the local agent to open a local file by sending its path as a file element in an XML
 * argument document.
 */
package arc.mf.client.file;

import arc.mf.client.LocalAgent;
import arc.mf.client.xml.XmlStringWriter;

public class FileLauncher {

    public static void open(LocalFile file) {
        XmlStringWriter w = new XmlStringWriter();
        w.add("file", file.path());
        LocalAgent.execute("file.open", w.document(), null);
    }
}

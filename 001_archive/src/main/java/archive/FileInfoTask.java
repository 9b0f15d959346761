/*
 * Runs FileInfoWriter.writeEntry for one file on the task pool, appending its XML entry to the
 * given writer; the task returns no result.
 */
package archive;

import java.io.File;
import java.io.IOException;

public class FileInfoTask extends AsyncTask {

    private XmlWriter target;
    private File file;

    public FileInfoTask(XmlWriter target, File file) {

        this.target = target;
        this.file = file;
    }

    @Override
    protected String doWork() throws IOException {

        FileInfoWriter.writeEntry(this.target, this.file);

        return null;
    }

    @Override
    public String getName() {
        return null;
    }
}

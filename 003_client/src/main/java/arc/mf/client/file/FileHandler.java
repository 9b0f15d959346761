package arc.mf.client.file;

import java.util.List;

/**
 * Callback for file processing.
 * 
 *
 */
public interface FileHandler {

    /**
     * files may be null; BrowserUploadElement passes null with every count at zero.
     */
    public void process(long start, long end, long total, List<LocalFile> files);
}

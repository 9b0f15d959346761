/*
 * Collects metadata documents found beside a file. put runs each registered scanner on the primary
 * and given files and reads every file a scanner returns as UTF-8 XML, keeping its root. The root
 * is added directly when the scanner reports isComplete and inside a raw-xml element otherwise.
 * Each put replaces the list read by getEntries. Any open or parse failure is rethrown unchecked,
 * leaving the list partly filled.
 */
package archive;

import arc.xml.XmlDoc;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class MetadataCollector implements Mapping {
    private List searchers;
    private List metadata;
    private boolean verbose = false;

    public void enableVerbose() {
        verbose = true;
    }

    public List getSearchers() {
        return searchers;
    }

    /**
     * reset turns on the scanner's logging here, so enableVerbose must be called before
     * addSearcher to affect a scanner.
     */
    public void addSearcher(FileScanner searcher) {
        if (searchers == null)
            searchers = new ArrayList();
        if( verbose ){
            searcher.reset();
        }
        searchers.add(searcher);
    }

    @Override
    public void put(File primary, File file) {
        // With no scanners, the previous list, or null, is left for getEntries.
        if (searchers == null || searchers.size() == 0)
            return;
        metadata = new ArrayList();
        // get each metadata file
        for (FileScanner fs : (List<FileScanner>) getSearchers()) {
            // lookup the files that use the search
            List results = fs.scan(primary, file);
            // A scan with no matches returns null and is skipped.
            if (results != null) {
                for (File rFile : (List<File>) results) {
                    // load and parse the file 
                    try {
                        FileInputStream metaFileIn = new FileInputStream(rFile);
                        try {
                            XmlDoc doc = new XmlDoc();
                            XmlElement root = doc.parse(new UnicodeReader(metaFileIn, 
                                    "UTF-8"));
                            if (root != null) {
                                if (fs.isComplete()) {
                                    // don't need to put it into a wrapper
                                    metadata.add(root);
                                } else {
                                    // needs a little extra structure around the data
                                    XmlElement wrapper = new XmlElement(
                                            "raw-xml");
                                    wrapper.addChild(root);
                                    metadata.add(wrapper);
                                }
                            }
                        } catch (Throwable t) {
                            // Parse failures get the file path added to the message; a failure to
                            // open the file reaches the outer catch as it is.
                            throw new Exception(
                                    "XmlDoc Error parsing XML from metadata file '"
                                            + rFile.getAbsolutePath() + "'", t);
                        } finally {
                            metaFileIn.close();
                        }
                    } catch (Throwable e) {
                        throw sneakyThrow(e);
                    }
                }
            }
        }
    }

    @Override
    public List getEntries() {
        return metadata;
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original exception escapes unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}

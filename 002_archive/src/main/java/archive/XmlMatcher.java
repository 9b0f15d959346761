/*
 * Reads the cursor's first file as UTF-8 XML and accepts it when the stored xpath finds a node in
 * the parsed document. Any failure while parsing or searching, such as a non-XML file, counts as
 * no match, and the stream is closed on every path. A file that cannot be opened throws instead,
 * because the stream is created before the try.
 */
package archive;

import arc.file.matching.FileSystemCompiler;
import arc.xml.XmlDoc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class XmlMatcher extends FileMatcher {

    public XmlMatcher(String name, String xpath) {
        super(name);

        this.xpath = xpath;
    }

    public boolean matchesEntry(FileSystemCompiler comp, FileCursor entries) throws IOException {
        File f = entries.peekAt(0);
        FileInputStream fi = new FileInputStream(f);

        try {
            XmlDoc parser = new XmlDoc();

            XmlElement e = parser.parse(new UnicodeReader(fi, "UTF-8"));

            if (e != null) {
                XmlElement m = e.findNode(xpath);

                if (m != null) {
                    return true;
                }

                e = null;
            }

            e = null;
        } catch (Throwable t) {
            // fallthrough
        } finally {
            fi.close();
        }

        return false;
    }

    private String xpath;
}

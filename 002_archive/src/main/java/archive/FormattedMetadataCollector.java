/*
 * Builds metadata from the primary file's name. Each added format whose regex fully matches that
 * name fills its template and parses it. Each result is kept as it is or inside a raw-xml wrapper,
 * depending on the format.
 */
package archive;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FormattedMetadataCollector implements Mapping {
    private List results;
    private List formats;

    public List getFormats() {
        return formats;
    }

    public void addFormat(MetadataFormat format) {
        if (formats == null)
            formats = new ArrayList();
        formats.add(format);
    }

    @Override
    public void put(File primary, File file) {
        // With no formats, the previous put's results, or null, stay in place.
        if (formats == null || formats.size() == 0)
            return;

        this.results = new ArrayList();
        // Only the bare name is matched, so the folder part of the path never affects which
        // formats apply.
        String fileName = primary.getName();

        // get each metadata file based on regex in the format
        for (MetadataFormat mFormat : (List<MetadataFormat>) getFormats()) {
            if (mFormat.matches3(fileName)) {
                XmlElement result = mFormat.extract(fileName);
                if (result != null) {
                    if (mFormat.isWrapped()) {
                        results.add(result);
                    } else {
                        XmlElement wrapper = new XmlElement("raw-xml");
                        wrapper.addChild(result);
                        results.add(wrapper);
                    }
                }
            } else {
                continue;
            }
        }
    }

    @Override
    public List getEntries() {
        return results;
    }

}

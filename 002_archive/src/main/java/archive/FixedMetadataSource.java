/*
 * Metadata source that, on each put, parses one configured string with the chosen parser and
 * ignores both files. It keeps the result for getEntries, inside a raw-xml wrapper unless
 * wrapAsElement is set.
 */
package archive;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FixedMetadataSource implements Mapping {
    private List results;
    private String value;
    private ParserType parserType;
    private boolean wrapAsElement;

    public FixedMetadataSource(String value, ParserType parserType,
            boolean wrapAsElement) {
        this.value = value;
        this.parserType = parserType;
        this.wrapAsElement = wrapAsElement;
    }

    @Override
    public void put(File primary, File file) {
        // Returning here keeps the previous put's list, or null if there was none.
        if (this.value == null || this.parserType == null) {
            return;
        }
        // A fresh list is made per call; if parsing yields null, the list stays empty rather than
        // null.
        results = new ArrayList();
        // lookup results
        XmlElement result = MetadataParserFactory.create(parserType).lookup(
                value);
        if (result != null) {
            if (wrapAsElement) {
                results.add(result);
            } else {
                XmlElement wrapper = new XmlElement("raw-xml");
                wrapper.addChild(result);
                results.add(wrapper);
            } // if wrapped else raw
        } // if result
    }

    @Override
    public List getEntries() {

        return results;
    }

}

/*
 * Metadata store that runs a named XSLT over matching XML. accepts checks whether the document
 * holds a node at any configured name path. store fetches the transformer from TransformerCache,
 * passes the target file's name as a parameter and transforms the document's text. It keeps the
 * children of the output's root as pending results for listPending and isEmpty.
 */
package archive;

import arc.file.matching.metadata.ExTransformerNotFound;
import arc.xml.XmlDoc;

import java.io.BufferedWriter;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XsltMetadataTransform implements ElementStore {
    private List names;
    private String transformName;
    private List results;
    private boolean enabled = true;
    private Locality scope = Locality.LOCAL;

    public XsltMetadataTransform(List names, String transformName) {
        if (names != null) {
            addNames(names);
        }
        this.transformName = transformName;
    }

    public void addNames(List names) {
        if (this.names == null) {
            // The first list is kept by reference, so later addNames calls append into the
            // caller's list.
            this.names = names;
        } else {
            this.names.addAll(names);
        }
    }

    @Override
    public boolean accepts(XmlElement xml) {
        if (this.names != null) {
            for (String name : (List<String>) this.names) {
                if (xml.findNode(name) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void store(XmlElement xml, File file) {
        // Results are replaced on every call, so a null document leaves an empty list.
        results = new ArrayList();
        if (xml != null) {
            try {
                // execute the xslt here
                Transformer transformer = null;
                try {
                    transformer = TransformerCache.getTransformer(transformName);
                } catch (Throwable t) {
                    throw t;
                }
                if (transformer == null) {
                    // A missing transformer becomes ExTransformerNotFound, which the outer catch
                    // rethrows unchanged.
                    throw new ExTransformerNotFound(transformName);
                }

                StreamSource input = new StreamSource(new StringReader(xml.toString()));
                StringWriter inTxtWriter = new StringWriter();
                // The stylesheet can read the target's bare name as parameter targetFilename;
                // because transformers are cached by name, each call overwrites the value set by
                // the previous one.
                transformer.setParameter("targetFilename", file.getName());
                transformer.transform(input, new StreamResult(
                        new BufferedWriter(inTxtWriter, 4 * 1024)));
                String result = inTxtWriter.toString();
                // Only the children of the output's root are kept: output <r><a/><b/></r> yields
                // results a and b.
                XmlElement xElement = MetadataParserFactory.create(ParserType.XML).lookup(result);
                if (xElement.getChildren() != null) {
                    for (XmlElement child : (List<XmlElement>) xElement.getChildren()) {
                        results.add(child);
                    }
                }
            } catch (TransformerException t) {
                // Transform failures are reported as XML parse errors at stage xslt, with the
                // stylesheet location.
                XmlDoc.ExParseError error = new XmlDoc.ExParseError(t.getMessage(), t);
                error.setStage("xslt");
                error.setLocation(t.getLocationAsString());
                throw sneakyThrow(error);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }
    }

    @Override
    public List listPending() {
        return results;
    }

    @Override
    public boolean isEmpty() {
        // Returns whether there are no pending results.
        return results == null || results.isEmpty();
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}

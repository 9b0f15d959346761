package archive;

import arc.exception.TransientFailure;
import arc.mf.client.ServerClient;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Visitor that logs a one-line summary of each consume and then hands off to the next visitor, if
 * there is one.
 */
public class PrintingConsumer
        implements FileVisitor {
    private PrintStream out;
    private FileVisitor next;

    public PrintingConsumer(PrintStream out, FileVisitor next) {
        this.out = out;
        this.next = next;
    }

    @Override
    public OutputSink consume(CompileTask pr, String assetId, CompileMetadata props)
            throws TransientFailure, ServerClient.ExAuthenticationFailure, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExServer, ServerClient.ExSessionInvalid, ExSyntaxError, XPath.ExInvalid, IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("Consume: " + assetId + " ");
        sb.append("[");
        sb.append("construct: " + pr.getName());
        // props must not be null; only the name is optional in the output.
        if (props.getName() != null) {
            sb.append(", name: " + props.getName());
        }
        sb.append(", logical: " + props.getLogical());
        sb.append(", encapsulation: " + props.getEncapsulation());
        // Metadata is listed only when there is at least one element.
        if ((pr.metadata() != null) &&
                (pr.metadata().elements() != null) &&
                (pr.metadata().elements().size() > 0)) {
            sb.append(", metadata: " + describeMetadata(pr.metadata().elements()));
        }
        ExpandArchive ae = props.getExpandArchive();
        if (ae != null) {
            sb.append(", expand-archive");
            // The braces appear only when there is a namespace, expressions or suffixes, so an
            // empty expand-archive prints only its tag.
            if ((ae.getNamespace() != null) ||
                    (ae.getExpressions() != null) ||
                    (ae.getSuffixes() != null)) {
                sb.append(" { ");
                if (ae.getNamespace() != null) {
                    sb.append("namespace: " + ae.getNamespace());
                }
                if (ae.getExpressions() != null) {
                    for (Iterator it = ae.getExpressions().iterator(); it.hasNext(); ) {
                        ArchiveMatch sfe = (ArchiveMatch) it.next();
                        // The description, if present, follows the value in parentheses, e.g. "
                        // expression: x (y)".
                        sb.append(" expression: " + sfe.getValue() + (sfe.getDescription() == null ? "" : new StringBuilder(" (").append(sfe.getDescription()).append(")").toString()));
                    }
                }
                if (ae.getSuffixes() != null) {
                    for (Iterator it = ae.getSuffixes().iterator(); it.hasNext(); ) {
                        ArchiveMatch sfe = (ArchiveMatch) it.next();
                        sb.append(" suffix: " + sfe.getValue() + (sfe.getDescription() == null ? "" : new StringBuilder(" (").append(sfe.getDescription()).append(")").toString()));
                    }
                }
                sb.append(" } ");
            }
        }
        sb.append("]");
        this.out.println(sb.toString());
        // Logging always comes first, and the next visitor's sink is returned; without one the
        // result is null.
        if (this.next != null) {
            return this.next.consume(pr, assetId, props);
        }
        return null;
    }

    /**
     * Lists element names; a raw-xml element is shown by its first child, e.g. "raw-xml/foo", or
     * left out if it has no readable child.
     */
    private List describeMetadata(List elements) {
        List output = null;
        if (elements != null) {
            output = new ArrayList();
            for (Iterator it = elements.iterator(); it.hasNext(); ) {
                XmlElement e = (XmlElement) it.next();
                if (e.getName().equals("raw-xml")) {
                    XmlElement ce = null;
                    try {
                        ce = e.getChild(0);
                    } catch (Throwable t) {
                    }
                    if (ce != null)
                        output.add("raw-xml/" + ce.getName());
                } else {
                    output.add(e.getName());
                }
            }
        }
        return output;
    }
}

/*
 * Visitor that prints a one-line summary of each consumed item to a PrintStream. It then passes
 * the same call to the next visitor, if one is set, and returns that visitor's sink, or null when
 * there is none. The line shows the asset id and the matcher's name. It also shows the file info's
 * name, logical type and encapsulation type, the names of any metadata elements and any archive
 * expansion settings. This lets it sit in front of another visitor in a chain.
 */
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

public class PrintingConsumer
        implements FileVisitor {
    private PrintStream out;
    private FileVisitor next;

    public PrintingConsumer(PrintStream out, FileVisitor next) {
        this.out = out;
        this.next = next;
    }

    @Override
    public OutputSink call(FileMatcher pr, String assetId, FileInfo props)
            throws TransientFailure, ServerClient.ExAuthenticationFailure, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExServer, ServerClient.ExSessionInvalid, ExSyntaxError, XPath.ExInvalid, IOException {
        StringBuilder sb = new StringBuilder();
        // The line takes the form: Consume: ID [construct: R, name: N, logical: L, encapsulation:
        // E, ...].
        sb.append("Consume: " + assetId + " ");
        sb.append("[");
        sb.append("construct: " + pr.name());
        if (props.getName() != null) {
            sb.append(", name: " + props.getName());
        }
        sb.append(", logical: " + props.getLogicalType());
        sb.append(", encapsulation: " + props.getEncapsulationType());
        // Metadata is listed only when there is at least one element.
        if ((pr.getMetadata() != null) &&
                (pr.getMetadata().getElements() != null) &&
                (pr.getMetadata().getElements().size() > 0)) {
            // The names print by List.toString, for example [title, raw-xml/doc].
            sb.append(", metadata: " + describeMetadata(pr.getMetadata().getElements()));
        }
        ArchiveSpec ae = props.getArchive();
        if (ae != null) {
            sb.append(", expand-archive");
            // Braces are written only when the archive spec has a namespace or either filter list;
            // otherwise only "expand-archive" is appended.
            if ((ae.getNamespace() != null) ||
                    (ae.getExpressionFilters() != null) ||
                    (ae.getSuffixFilters() != null)) {
                sb.append(" { ");
                if (ae.getNamespace() != null) {
                    sb.append("namespace: " + ae.getNamespace());
                }
                if (ae.getExpressionFilters() != null) {
                    for (Iterator it = ae.getExpressionFilters().iterator(); it.hasNext(); ) {
                        Filter sfe = (Filter) it.next();
                        // A filter's type is added in parentheses only when it is set, for example
                        // " expression: E (T)".
                        sb.append(" expression: " + sfe.getExpression() + (sfe.getType() == null ? "" : new StringBuilder(" (").append(sfe.getType()).append(")").toString()));
                    }
                }
                if (ae.getSuffixFilters() != null) {
                    for (Iterator it = ae.getSuffixFilters().iterator(); it.hasNext(); ) {
                        Filter sfe = (Filter) it.next();
                        sb.append(" suffix: " + sfe.getExpression() + (sfe.getType() == null ? "" : new StringBuilder(" (").append(sfe.getType()).append(")").toString()));
                    }
                }
                sb.append(" } ");
            }
        }
        sb.append("]");
        this.out.println(sb.toString());
        if (this.next != null) {
            return this.next.call(pr, assetId, props);
        }
        return null;
    }

    /**
     * Lists each element's name, except that a raw-xml element is shown by its first child as
     * "raw-xml/child". A raw-xml element whose first child cannot be read is left out, and a null
     * list gives null.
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

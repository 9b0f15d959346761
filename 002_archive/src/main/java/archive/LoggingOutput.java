/*
 * Wraps another resolver: for each consumed item it prints one summary line to the given stream,
 * then returns the delegate's sink, or null when there is no delegate. The line shows the host,
 * construct name, item name, logical type and encapsulation path. It also shows the metadata
 * element names and any archive-expansion options with their namespace, expression filters and
 * suffix filters.
 */
package archive;

import arc.mf.client.ServerClient;
import arc.xml.XmlDocMaker;
import arc.xml.xpath.XPath;
import arc.exception.TransientFailure;
import arc.mf.client.ServerClient.ExAuthenticationFailure;
import arc.mf.client.ServerClient.ExNoLicence;
import arc.mf.client.ServerClient.ExNotAuthorized;
import arc.mf.client.ServerClient.ExNotConnected;
import arc.mf.client.ServerClient.ExServer;
import arc.mf.client.ServerClient.ExSessionInvalid;
import arc.xml.XmlDocMaker.ExNoRootNode;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LoggingOutput implements MatchResolver {

    public LoggingOutput(PrintStream out, MatchResolver delegate) {
        this.out = out;
        this.delegate = delegate;
    }

    /**
     * The line is printed before delegating, so it appears even if the delegate then throws. For
     * host h, construct c, type t and path p, with no name, metadata or options, the line is
     * 'Consume: h [construct: c, logical: t, encapsulation: p]'.
     */
    public OutputSink resolve(FileMatcher matcher, String host, ArchiveItem item) throws TransientFailure, ServerClient.ExAuthenticationFailure, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDocMaker.ExNoRootNode, ExSyntaxError, XPath.ExInvalid, IOException {
        StringBuilder buf = new StringBuilder();

        buf.append("Consume: " + host + " ");

        buf.append("[");

        buf.append("construct: " + matcher.getName2());

        if (item.getName() != null) {
            buf.append(", name: " + item.getName());
        }

        buf.append(", logical: " + item.getType());
        buf.append(", encapsulation: " + item.getPath());

        // All three checks must pass before describing, so a missing metadata object or an empty
        // element list leaves the field out.
        if (matcher.getMetadata() != null && matcher.getMetadata().getElements() != null && matcher.getMetadata().getElements().size() > 0) {
            buf.append(", metadata: " + describeMetadata(matcher.getMetadata().getElements()));
        }

        ArchiveOptions opts = item.getOptions();
        if (opts != null) {
            // The expand-archive marker appears whenever options exist, even when the braced
            // section is skipped because no namespace or filter is set.
            buf.append(", expand-archive");

            if (opts.getNamespace() != null || opts.getExpressionFilters() != null || opts.getSuffixFilters() != null) {
                buf.append(" { ");

                if (opts.getNamespace() != null) {
                    buf.append("namespace: " + opts.getNamespace());
                }

                if (opts.getExpressionFilters() != null) {
                    List fltrs = opts.getExpressionFilters();
                    for (Iterator iter = fltrs.iterator(); iter.hasNext();) {
                        ArchiveFilter pat = (ArchiveFilter) iter.next();

                        // Each filter shows its value and, when it has one, its type in
                        // parentheses, as in ' expression: x (y)'.
                        buf.append(" expression: " + pat.getValue() + (pat.getType() != null ? " (" + pat.getType() + ")" : ""));
                    }
                }

                if (opts.getSuffixFilters() != null) {
                    List fltrs = opts.getSuffixFilters();
                    for (Iterator iter = fltrs.iterator(); iter.hasNext();) {
                        ArchiveFilter pat = (ArchiveFilter) iter.next();

                        buf.append(" suffix: " + pat.getValue() + (pat.getType() != null ? " (" + pat.getType() + ")" : ""));
                    }
                }

                buf.append(" } ");
            }
        }

        buf.append("]");

        out.println(buf.toString());

        OutputSink r = null;
        if (delegate != null) {
            r = delegate.resolve(matcher, host, item);
        }

        return r;
    }

    /**
     * Returns element names, or 'raw-xml/' plus the first child's name for raw-xml wrappers; a
     * null list gives null. The list is appended through its toString, as in '[a, raw-xml/b]'.
     */
    private List describeMetadata(List elems) {

        List desc = null;
        if (elems != null) {

            desc = new ArrayList();

            for (Iterator i = elems.iterator(); i.hasNext();) {
                XmlElement e = (XmlElement) i.next();

                if (e.getName().equals("raw-xml")) {
                    XmlElement raw = null;
                    // A raw-xml element with no readable first child is left out instead of
                    // failing the log line, because any exception from getChild is swallowed.
                    try {
                        raw = e.getChild(0);
                    } catch (Throwable t) {
                    }

                    if (raw != null) {
                        desc.add("raw-xml/" + raw.getName());
                    }

                } else {
                    desc.add(e.getName());
                }
            }
        }

        return desc;
    }

    private PrintStream out;
    private MatchResolver delegate;
}

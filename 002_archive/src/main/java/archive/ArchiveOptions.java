/*
 * Collects per-archive settings (an expand flag, an optional namespace and two lists of
 * ArchiveFilter objects) and writes them as one XML element through XmlStringWriter, with filters
 * in the order they were added.
 */
package archive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ArchiveOptions {
    /**
     * Starts true and nothing in this class changes it.
     */
    private boolean isExpand = true;
    private String namespace;
    private List expressionFilters;
    private List suffixFilters;
    
    public boolean isExpand() {
        return isExpand;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public List getExpressionFilters() {
        return expressionFilters;
    }

    public void addExpressionFilter(ArchiveFilter filter) {
        if (filter == null) {
            return;
        }
        // The list is created on the first non-null filter, so the getter returns null until then
        // and writeTo treats null as no filters.
        if (expressionFilters == null) {
            expressionFilters = new ArrayList();
        }
        expressionFilters.add(filter);
    }

    public List getSuffixFilters() {
        return suffixFilters;
    }

    public void addSuffixFilter(ArchiveFilter filter) {
        if (filter == null) {
            return;
        }
        if (suffixFilters == null) {
            suffixFilters = new ArrayList();
        }
        suffixFilters.add(filter);
    }

    public void writeTo(XmlStringWriter writer) {
        writer.push("archive");
        writer.addBoolean("expand", isExpand());
        if (getNamespace() != null) {
            writer.add("namespace", getNamespace());
        }
        if (getSuffixFilters() != null) {
            Iterator i = getSuffixFilters().iterator();
            while (i.hasNext()) {
                ArchiveFilter filter = (ArchiveFilter) i.next();
                // A filter with type "regex" and value "a.*" is passed the pair {"type","regex"},
                // while a null type passes null for the attributes; every suffix filter is written
                // before any expression filter.
                writer.add("filter-suffix", (filter.getType() != null ? new String[] { "type",
                        filter.getType() } : null), filter.getValue());
            }
        }
        if (getExpressionFilters() != null) {
            Iterator i = getExpressionFilters().iterator();
            while (i.hasNext()) {
                ArchiveFilter filter = (ArchiveFilter) i.next();
                writer.add("filter-expression", (filter.getType() != null ? new String[] {
                        "type", filter.getType() } : null), filter.getValue());
            }
        }
        // Closes the archive element opened by push at the start; the two calls must stay paired.
        writer.pop();
    }
}

/*
 * Carries the settings behind an archive element (expand flag, namespace, suffix filters and
 * expression filters) and writes them through an XmlStringWriter in writeTo, each list item being
 * cast to Filter.
 */
package archive;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Represents the specification of an archive, written out as an "archive"
 * element.
 */
public class ArchiveSpec {
  private boolean expand;
  private String namespace;
  private List expressionFilters, suffixFilters;

  public boolean getExpand() {

    return this.expand;
  }

  public String getNamespace() {
    return this.namespace;
  }

  public List getExpressionFilters() {
    return this.expressionFilters;
  }

  public List getSuffixFilters() {
    return this.suffixFilters;
  }

  /**
   * Opens one archive element and writes the expand flag, then the namespace only when it is set.
   * It then writes every suffix filter before every expression filter, and endElement closes the
   * element. A null list is skipped without error.
   */
  public void writeTo(XmlStringWriter w) throws IOException {
    w.startElement("archive");
    w.writeBoolean("expand", getExpand());
    if (getNamespace() != null)
      w.writeElement("namespace", getNamespace());

    if (getSuffixFilters() != null) {
      Iterator iter = getSuffixFilters().iterator();
      while (iter.hasNext()) {
        // Each filter passes a two-item array of "type" and the filter's type, or null when the
        // type is unset, together with its expression.
        Filter filter = (Filter) (iter.next());
        w.writeElement("filter-suffix",
            (filter.getType() != null ? new String[] { "type",
                filter.getType() } : null),
            filter.getExpression());
      }
    }
    if (getExpressionFilters() != null) {
      Iterator iter = getExpressionFilters().iterator();
      while (iter.hasNext()) {
        Filter filter = (Filter) (iter.next());
        w.writeElement("filter-expression",
            (filter.getType() != null ? new String[] { "type",
                filter.getType() } : null),
            filter.getExpression());
      }
    }
    w.endElement();
  }
}

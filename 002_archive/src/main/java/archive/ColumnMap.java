/*
 * Collects columns keyed by name, with the first column of each name winning. parse returns null
 * when the element has no usable column children.
 */
package archive;

import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ColumnMap {

    /**
     * Null until the first addColumn, so getColumns needs at least one column added first.
     */
    private Map columns = null;
    
    public Collection getColumns() {
        return columns.values();
    }

    /**
     * A later column with a name already present is ignored. A column with a null name is stored
     * under the null key.
     */
    public void addColumn(Column column) {
        if (columns == null) {
            columns = new HashMap();
        }
        if (columns.containsKey(column.getName()) == false) {
            columns.put(column.getName(), column);
        }
    }

    /**
     * Returns null instead of an empty map when Column.parseList finds nothing.
     */
    public static ColumnMap parse(XmlElement elt) throws ExSyntaxError, XPath.ExInvalid {
        List columns = Column.parseList(elt.selectList("column"));
        if (columns == null) {
            return null;
        }
        ColumnMap map = new ColumnMap();
        for (Iterator i = columns.iterator(); i.hasNext();) {
            map.addColumn((Column) i.next());
        }
        return map;
    }

}

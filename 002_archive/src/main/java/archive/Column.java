/*
 * Holds a name/path pair read from XML. parseList skips elements that have neither value and
 * returns null, not an empty list, when nothing is parsed.
 */
package archive;

import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Column {

    private String name;
    private String path;
    
    public Column(String name, String path) {
        this.name = name;
        this.path = path;
    }
    
    public String getName() {
        return name;
    }
    
    public String getPath() {
        return path;
    }
    
    /**
     * Null input, an empty list, or elements that all lack both values give null. Otherwise the
     * columns come back in document order; for example, three elements where the middle one has
     * neither value give a list of two.
     */
    public static List parseList(final List elements) throws ExSyntaxError, XPath.ExInvalid {
        if(elements == null) {
            return null;
        }
        
        List columns = null;
        Column col;
        
        for(Iterator it = elements.iterator(); it.hasNext();) {
            col = parse((XmlElement) it.next());
            if(col != null) {
                if(columns == null) {
                    columns = new ArrayList();
                }
                columns.add(col);
            }
        }
        
        return columns;
    }

    /**
     * Either value may be missing on its own; null is returned only when both are absent.
     */
    public static Column parse(final XmlElement element) throws ExSyntaxError, XPath.ExInvalid {
        String name = element.selectValue("name");
        String path = element.selectValue("path");
        if (name == null && path == null) {
            return null;
        } else {
            return new Column(name, path);
        }
    }
}

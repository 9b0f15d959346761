/*
 * Describes an operation, either by name alone or parsed from an XML element. Parsing reads a
 * description, input and output count bounds, a definition node, an access value, an execution
 * mode and an abort flag.
 */
package archive;

import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

public class OperationSpec {
    private String name;
    private String description;
    private int inMin;
    private int inMax;
    private int outMin;
    private int outMax;
    private XmlElement definition;
    private String access;
    private String execute;
    private boolean canAbort;

    public String getName() {
        return name;
    }

    /**
     * Other fields keep Java defaults: null strings and definition, zero bounds, canAbort false.
     */
    public OperationSpec(String name) {
        this.name = name;
    }

    public OperationSpec(XmlElement node) throws ExSyntaxError, XPath.ExInvalid {
        name = node.getAttribute("name").getValue();
        description = node.selectValue("description");
        XmlElement data = node.findNode("data");
        // Without a data child all four bounds are zero; with one, each missing bound falls back
        // to zero on its own.
        if (data == null) {
            inMin = 0;
            inMax = 0;
            outMin = 0;
            outMax = 0;
        } else {
            inMin = data.selectIntOr("in-min", 0);
            inMax = data.selectIntOr("in-max", 0);
            outMin = data.selectIntOr("out-min", 0);
            outMax = data.selectIntOr("out-max", 0);
        }
        definition = node.findNode("definition");
        access = node.selectValue("access");
        execute = node.selectValueOr("execute", "local");
        canAbort = node.selectBooleanOr("can-abort", false);
    }
}

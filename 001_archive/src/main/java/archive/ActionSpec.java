package archive;

import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

/**
 *  Description of a service operation or 'action'.
 */
public class ActionSpec
{
    /** Call name. */
    private String name;

    /** Input socket specification. */
    private int  inMin;

    /** Input socket specification. */
    private int  inMax;

    /** Output socket specification. */
    private int  outMin;

    /** Output socket specification. */
    private int  outMax;

    /** Argument definition. */
    private XmlElement definition;

    /** Access specification. */
    private String access;

    /** Where the operation normally executes. */
    private String execute;

    /** True if the action can be aborted. */
    private boolean canAbort;

    /** Description. */
    private String description;

    /** Get the action name. */
    public String getName()
    {
        return name;
    }

    public ActionSpec(String name)
    {
        this.name = name;
    }

    public ActionSpec(XmlElement e)
        throws ExSyntaxError, XPath.ExInvalid
    {
        // The name is taken from the namespace of the name attribute, not from its value.
        name = e.getAttribute("name").getNamespace();
        description = e.selectValue("description");
        XmlElement data = e.findElement("data");
        // Without a data element every socket bound is zero, so the action takes and yields no
        // data.
        if (data==null)
        {
            inMin = 0;
            inMax = 0;
            outMin = 0;
            outMax = 0;
        }
        else
        {
            // Each bound missing inside data also falls back to zero independently.
            inMin = data.selectInt("in-min", 0);
            inMax = data.selectInt("in-max", 0);
            outMin = data.selectInt("out-min", 0);
            outMax = data.selectInt("out-max", 0);
        }

        // Definition stays null when the element is absent; callers must allow for that.
        definition = e.findElement("definition");
        access = e.selectValue("access");
        // An action with no execute element runs locally, and one with no can-abort element cannot
        // be aborted.
        execute = e.selectValueOr("execute", "local");
        canAbort = e.selectBooleanOr("can-abort", false);

    }
}

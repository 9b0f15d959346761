package arc.mf.client.xml;

import java.util.List;

/**
 * Base of the elements read from a parsed document (JavaScriptXmlElement) and the elements built
 * in memory (LocalXmlElement). Paths are XPath relative to this element; a null path means this
 * element. The typed readers are built on value(String).
 */
public abstract class XmlElement implements XmlNode {

    public abstract XmlElement element(String xpath);

    public abstract List<XmlElement> elements(String xpath);

    public abstract List<XmlAttribute> attributes();

    /**
     * The text of the first match, or null when nothing matches.
     */
    public abstract String value(String xpath);

    public abstract List<String> values(String xpath);

    public List<XmlElement> elements() {
        return elements(null);
    }

    public String value() {
        return value(null);
    }

    /**
     * A missing value gives the default; an empty one is returned as it is.
     */
    public String stringValue(String xpath, String defaultValue) {
        String v = value(xpath);
        return v == null ? defaultValue : v;
    }

    /**
     * Throws when there is no value, or when it is not a number.
     */
    public long longValue(String xpath) throws Throwable {
        // Long.parseLong also throws on an empty value or on one with surrounding spaces.
        return Long.parseLong(requiredValue(xpath));
    }

    /**
     * Only a missing value gives the default; a value that is not a number still throws.
     */
    public long longValue(String xpath, long defaultValue) throws Throwable {
        String v = value(xpath);
        // An empty value is not missing, so it throws instead of giving the default.
        return v == null ? defaultValue : Long.parseLong(v);
    }

    public int intValue(String xpath) throws Throwable {
        // Besides the cases of longValue, this also throws when the number is outside int range,
        // for example 3000000000.
        return Integer.parseInt(requiredValue(xpath));
    }

    /**
     * Only "true" and "false" are booleans; anything else throws.
     */
    public boolean booleanValue(String xpath) throws Throwable {
        return parseBoolean(xpath, requiredValue(xpath));
    }

    public boolean booleanValue(String xpath, boolean defaultValue) throws Throwable {
        String v = value(xpath);
        return v == null ? defaultValue : parseBoolean(xpath, v);
    }

    private String requiredValue(String xpath) throws Throwable {
        String v = value(xpath);
        if (v == null) {
            // With a null xpath, the message shows "null" for the path.
            throw new Exception("Element " + name() + " has no value at " + xpath);
        }
        return v;
    }

    private static boolean parseBoolean(String xpath, String v) throws Throwable {
        // Case matters: "True", "1" and "yes" all throw.
        if (v.equals("true") || v.equals("false")) {
            return v.equals("true");
        }
        throw new Exception("The value at " + xpath + " is not a boolean: " + v);
    }

}

package arc.mf.client.xml;

/**
 * What elements and attributes have in common: a name.
 */
public interface XmlNode {

    public String name();

}

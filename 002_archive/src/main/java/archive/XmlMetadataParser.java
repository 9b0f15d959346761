/*
 * Parses the given string with a validating XmlDoc; any failure is printed to standard error and
 * yields null instead of an exception.
 */
package archive;

import arc.xml.XmlDoc;

public class XmlMetadataParser implements ConfigResolver
{
    @Override
    public XmlElement lookup(String path)
    {
        XmlElement result = null;
        XmlDoc xmlDoc = new XmlDoc();
        xmlDoc.setValidating(true);
        try {
            result = xmlDoc.parse(path);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return result;
    }
}

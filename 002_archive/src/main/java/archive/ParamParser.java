package archive;

import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

/**
 * A transformer for parsing <param> element definitions
 * into NameValuePair2 objects.
 */
final class ParamParser implements Transformer2 {

    /**
     * Transforms a XmlElement into a NameValuePair2 object.
     */
    public NameValuePair2 toParam(XmlElement elt) throws ExSyntaxError, XPath.ExInvalid {
        return NameValuePair2.parse(elt);
    }

    @Override
    public Object apply(Object o) throws ExSyntaxError, XPath.ExInvalid {
        return toParam((XmlElement) o);
    }

}

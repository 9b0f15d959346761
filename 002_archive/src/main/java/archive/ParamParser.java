package archive;

import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

/**
 * A transformer for parsing <param> element definitions
 * into ParamEntry objects.
 */
final class ParamParser implements Transformer2 {

    /**
     * Transforms a XmlElement into a ParamEntry object.
     */
    public ParamEntry toParam(XmlElement elt) throws ExSyntaxError, XPath.ExInvalid {
        return ParamEntry.parse(elt);
    }

    @Override
    public Object apply(Object o) throws ExSyntaxError, XPath.ExInvalid {
        return toParam((XmlElement) o);
    }

}

/*
 * Maps one id element of a download request to an AssetRef2 for selectMapped. The element's long
 * value is the asset id, its version and name attributes are read, the third field is fixed at 0,
 * and the decompress flag given at construction is attached.
 */
package archive;

import arc.xml.xpath.XPath;
import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath.ExInvalid;

class AssetIdResolver extends CheckedFunction {

    final boolean decompress;
    final AssetDownloadToFileService owner;

    AssetIdResolver(AssetDownloadToFileService owner, boolean decompress) {
        super();
        this.owner = owner;
        this.decompress = decompress;
    }

    @Override
    public Object applyChecked(Object o) throws ExSyntaxError, XPath.ExInvalid {
        XmlElement ae = (XmlElement) o;
        return buildRecord(ae);
    }

    public AssetRef2 buildRecord(XmlElement ae) throws ExSyntaxError, XPath.ExInvalid {
        return new AssetRef2(
                ae.getLong(),
                ae.selectInt("@version"),
                0,
                decompress,
                ae.selectValue("@name"));
    }
}

/*
 * Exposes an XmlDocMaker through the XmlWriter methods, forwarding each call so the maker holds
 * all document state. Methods returning this allow chained calls, and pop passes on the maker's
 * EmptyStackException.
 */
package arc.mf.client.xml;

import java.util.EmptyStackException;

public class XmlDocWriter extends XmlWriter {
    
    public final static String STREAM_MIME_TYPE = "text/xml";
    
    private XmlDocMaker _dm;
    
    public XmlDocWriter(XmlDocMaker dm) {
        _dm = dm;
    }

    public XmlDocWriter add(XmlElement e, boolean self) {
        _dm.add(e, self);
        return this;
    }

    public XmlDocWriter push(String element, String[] attributes) {
        _dm.push(element, attributes);
        return this;
    }

    public XmlDocWriter add(String element) {
        _dm.add(element);
        return this;
    }

    public void setValue(String value, boolean removeUnsafe) {
        _dm.setValue(value);
    }
    
    public void appValue(String value) {
        _dm.appValue(value);
    }

    public XmlDocWriter pop() throws EmptyStackException {
        _dm.pop();
        return this;
    }

    public XmlDocWriter popAll() {
        // The root returned by the maker is discarded, and the maker is left empty.
        _dm.popAll();
        return this;
    }

    public void clear() {
        _dm.clear();
    }

    /**
     * Matches STREAM_MIME_TYPE.
     */
    public String streamMimeType() {
        return "text/xml";
    }
    
}

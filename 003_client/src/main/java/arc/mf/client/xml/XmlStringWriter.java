package arc.mf.client.xml;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 * Writes the document as XML text while it is built; document() closes what is still open and
 * returns the text. Values and attribute values are escaped, and an element without content is
 * written as an empty-element tag.
 */
public class XmlStringWriter extends XmlWriter {

    private StringBuilder _sb = new StringBuilder();
    private Stack<String> _open = new Stack<String>();

    /**
     * True while the current element's start tag has not been ended with '>' yet.
     */
    private boolean _inTag = false;

    public XmlStringWriter push(String element, String[] attributes) {
        // The parent's start tag is closed with '>' before the child's tag is written.
        endTag();
        _sb.append('<').append(element);
        if (attributes != null) {
            for (int i = 0; i < attributes.length; i += 2) {
                // A null value drops the name as well. Entries come in pairs, so an array of odd
                // length fails at its last name.
                if (attributes[i + 1] != null) {
                    _sb.append(' ').append(attributes[i]).append("=\"").append(escape(attributes[i + 1])).append('"');
                }
            }
        }
        _open.push(element);
        _inTag = true;
        return this;
    }

    public XmlStringWriter pop() throws EmptyStackException {
        // With nothing open this throws EmptyStackException before anything is written.
        String element = _open.pop();
        // Nothing was written since push, so the element ends as <x/>.
        if (_inTag) {
            _sb.append("/>");
            _inTag = false;
        } else {
            _sb.append("</").append(element).append('>');
        }
        return this;
    }

    public XmlStringWriter popAll() {
        while (!_open.isEmpty()) {
            pop();
        }
        return this;
    }

    /**
     * The text is written where the writer stands, so it adds to any text already written there.
     */
    public void setValue(String value, boolean removeUnsafe) {
        // Tab, LF and CR are kept. The value must not be null when removeUnsafe is set.
        appValue(removeUnsafe ? value.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "") : value);
    }

    public void appValue(String value) {
        // A null value writes nothing and leaves the start tag open, so the element can still end
        // as <x/>.
        if (value != null) {
            endTag();
            _sb.append(escape(value));
        }
    }

    public void clear() {
        _sb.setLength(0);
        _open.clear();
        _inTag = false;
    }

    public String document() {
        // Nothing is open afterwards, so a second call returns the same text.
        popAll();
        return _sb.toString();
    }

    private void endTag() {
        if (_inTag) {
            _sb.append('>');
            _inTag = false;
        }
    }

    private static String escape(String s) {
        // & is replaced first, so the entities added after it are not escaped again: "a<b" becomes
        // "a&lt;b". Apostrophes are left as they are.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

}

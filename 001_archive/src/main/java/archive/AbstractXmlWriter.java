/*
 * Serializes XML to output supplied by a subclass, either from an XmlElement tree through
 * writeNode or from a series of start-tag, element, text and end-tag calls. All output goes
 * through writeRaw. Escaped text comes back into it through the StringSink write method. A stack
 * of open XmlTag entries is shared by both paths: start tags push and end tags pop. An xmlns
 * declaration is written only when no open tag already uses or declares the prefix. Each
 * writeStartTag must be matched by a writeEndTag in reverse order, and closeAll pops whatever is
 * left.
 */
package archive;

import java.io.IOException;
import java.util.List;
import java.util.Stack;

public abstract class AbstractXmlWriter extends XmlWriter implements StringSink {
    /**
     * Holds an XmlTag for each element whose start tag is written but not yet closed, innermost on
     * top. It is also scanned to decide whether a prefix still needs an xmlns declaration.
     */
    private Stack elementStack = new Stack<>();
    private String encoding;
    private int depth;
    /**
     * Set to false in the constructor and not changed in this class, so the newline branches below
     * depend on a subclass overriding isIndenting.
     */
    private boolean indenting;

    public AbstractXmlWriter(String encoding) {
        this.indenting = false;
        this.encoding = encoding;
        this.depth = 0;
    }

    /**
     * The sink for every piece of output; implementations append the text as it is, with no
     * escaping.
     */
    protected abstract void writeRaw(String str);

    public boolean isIndenting() {
        return this.indenting;
    }

    @Override
    public void writeNode(XmlElement n, boolean writeTag) throws IOException {
        writeNode(n, null, writeTag);
    }

    /**
     * Writes n and then, recursively, its children. The definition d, when given, formats n's
     * value and is narrowed for each child by name through getElement. With writeTag false only
     * the children are written, so the caller can emit the wrapper itself.
     */
    public void writeNode(XmlElement n, ElementDefinition d, boolean writeTag) throws IOException {
        // An element gets an open and close pair if it has children or a namespace. Otherwise it
        // becomes a self-closing tag such as <q:name .../>, and its value is not written.
        boolean hasContent = n.getChildren() != null || n.getNamespace() != null;
        XmlTag tag = null;
        if (writeTag) {
            writeRaw("<");
            String qname = n.getQualifiedName();
            writeRaw(qname);
            tag = new XmlTag(qname, n.getAttributes());
            // The declaration check runs before this tag is pushed, so it sees only the ancestors'
            // tags.
            writeNamespaceDeclaration(tag);
            if (n.getAttributes() != null) {
                for (XmlAttribute attr : (List<XmlAttribute>) n.getAttributes()) {
                    writeRaw(" ");
                    writeRaw(attr.getFullName());
                    writeRaw("=\"");
                    writeEscaped(attr.getNamespace());
                    writeRaw("\"");
                }
            }
            if (hasContent) {
                writeRaw(">");
                // The formatted value goes out as escaped text right after the opening '>' and
                // before any children.
                writeText(n.formatValue(d));
            } else {
                writeRaw("/>");
            }
        }
        if (n.getChildren() != null) {
            if (writeTag && isIndenting()) {
                writeRaw("\n");
            }
            // tag is null when writeTag is false. In that case nothing was written for n and
            // nothing is pushed, so the children see only n's ancestors for namespace lookups.
            if (tag != null) {
                this.elementStack.push(tag);
            }
            for (XmlElement child : (List<XmlElement>) n.getChildren()) {
                writeNode(child, d == null ? null : d.getElement(child.getName()), true);
            }
            if (tag != null) {
                this.elementStack.pop();
            }
        }
        // Uses the same condition that chose '>' over '/>' above, so a close tag appears only when
        // an open tag was left open.
        if (writeTag && hasContent) {
            writeRaw("</");
            writeRaw(n.getQualifiedName());
            writeRaw(">");
        }
        if (writeTag && isIndenting()) {
            writeRaw("\n");
        }
    }

    @Override
    public void writeStartTag(String name, String[] attributes) throws IOException {
        writeStartTag(name, attributes, true);
    }

    /**
     * attributes is a flat array: each even index holds a name and the next index holds its value,
     * so the length must be even. A pair whose value is null is skipped entirely; for example
     * {"id","7","x",null} writes only ' id="7"'.
     */
    private void writeAttributes(String[] attributes) throws IOException {
        if (attributes != null) {
            int i = 0;
            while (i < attributes.length) {
                if (attributes[i + 1] != null) {
                    writeRaw(" ");
                    writeRaw(attributes[i]);
                    writeRaw("=\"");
                    writeEscaped(attributes[i + 1]);
                    writeRaw("\"");
                }
                i += 2;
            }
        }
    }

    /**
     * Pushes the tag so that a later writeEndTag can close it. newline is false when writeElement
     * puts its text and end tag on the same line.
     */
    private void writeStartTag(String name, String[] attributes, boolean newline) throws IOException {
        XmlTag tag = new XmlTag(name, attributes);
        writeRaw("<");
        writeRaw(tag.getName());
        // The namespace check runs before the push, and any declaration is written before the
        // caller's attributes.
        writeNamespaceDeclaration(tag);
        this.elementStack.push(tag);
        writeAttributes(attributes);
        writeRaw(">");
        if (newline && isIndenting()) {
            writeRaw("\n");
        }
    }

    /**
     * Returns the text before the first colon, or null if there is none. For example "a:b:c" gives
     * "a", and ":x" gives the empty string.
     */
    static String getPrefix(String name) {
        int idx = name.indexOf(':');
        if (idx == -1) {
            return null;
        }
        return name.substring(0, idx);
    }

    /**
     * Scans every open tag from bottom to top. A prefix counts as declared if an open tag has that
     * same prefix or carries an xmlns:prefix attribute.
     */
    private boolean hasNamespaceDeclared(String prefix) {
        for (int i = 0; i < this.elementStack.size(); i++) {
            XmlTag tag = (XmlTag) this.elementStack.get(i);
            if ((tag.getPrefix() != null && tag.getPrefix().equals(prefix)) || tag.declaresNamespace(prefix)) {
                return true;
            }
        }
        return false;
    }

    private void writeNamespaceDeclaration(XmlTag tag) {
        // Unprefixed tags report themselves as declared, so nothing is written for them. For a
        // prefixed tag the URI comes from getNamespaceUri and is written without escaping.
        if (!tag.isNamespaceDeclared() && !hasNamespaceDeclared(tag.getPrefix())) {
            String ns = getNamespaceUri(tag.getPrefix());
            writeRaw(" xmlns:");
            writeRaw(tag.getPrefix());
            writeRaw("=\"");
            writeRaw(ns);
            writeRaw("\"");
        }
    }

    @Override
    public void writeElement(String name, String[] attributes, String value) throws IOException {
        // A null value gives a self-closing element, and no tag is pushed because nothing stays
        // open.
        if (value == null) {
            XmlTag tag = new XmlTag(name, attributes);
            writeRaw("<");
            writeRaw(tag.getName());
            writeNamespaceDeclaration(tag);
            writeAttributes(attributes);
            writeRaw("/>");
        } else {
            // Otherwise it writes a start tag, the escaped text and the end tag with no newline
            // between them, so the text stays inline.
            writeStartTag(name, attributes, false);
            writeText(value);
            writeEndTag(false);
        }
        // Writes one trailing newline when indenting, unless the value already ends with one.
        if (isIndenting() && (value == null || !value.endsWith("\n"))) {
            writeRaw("\n");
        }
    }

    /**
     * Escaping is left to XmlEscaper, which writes its output back through this object as a
     * StringSink.
     */
    public void writeEscaped(String s) throws IOException {
        XmlEscaper.escape(s, this);
    }

    /**
     * The StringSink entry point used by the escaper; it passes text straight to writeRaw.
     */
    @Override
    public void write(String text) {
        writeRaw(text);
    }

    @Override
    public void writeText(String value) throws IOException {
        writeText(value, true);
    }

    @Override
    public void writeText(String value, boolean escape) throws IOException {
        // Null text writes nothing. When indenting, a value that is exactly "\n" is dropped and
        // one leading newline is removed, because tags already emit their own newlines; "\n\nx"
        // becomes "\nx".
        if (value != null) {
            if (isIndenting()) {
                if (value.equals("\n")) {
                    return;
                }
                if (value.startsWith("\n")) {
                    value = value.substring(1);
                }
            }
            if (escape) {
                writeEscaped(value);
            } else {
                writeRaw(value);
            }
        }
    }

    @Override
    public void writeRawIfPresent(String text) {
        if (text != null) {
            writeRaw(text);
        }
    }

    @Override
    public void writeEndTag() {
        writeEndTag(true);
    }

    /**
     * Pops the innermost open tag and closes it by its stored name. With no open tag, Stack.pop
     * throws EmptyStackException.
     */
    private void writeEndTag(boolean newline) {
        XmlTag tag = (XmlTag) this.elementStack.pop();
        writeRaw("</");
        writeRaw(tag.getName());
        writeRaw(">");
        if (newline && isIndenting()) {
            writeRaw("\n");
        }
    }

    /**
     * Closes the open tags innermost first, each one followed by the indenting newline.
     */
    public void closeAll() {
        while (!this.elementStack.empty()) {
            writeEndTag();
        }
    }

    /**
     * Drops the open tags without writing any end tags.
     */
    @Override
    public void reset() throws IOException {
        super.reset();
        this.elementStack.clear();
        this.depth = 0;
    }
}

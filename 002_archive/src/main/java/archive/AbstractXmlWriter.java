package archive;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/* Abstract class that implements common XML output functionality.
   Subclasses decide what to do with the generated output.
 */
public abstract class AbstractXmlWriter extends XmlWriter implements TextSink
{
    /**
     * Holds the open ElementTag objects, so that endElement can close them and namespace lookups
     * can see the prefixes of enclosing tags.
     */
    private Stack tagStack = new Stack();
    private String encoding;
    private int depth;
    private boolean indenting;

    public AbstractXmlWriter (String encoding) {
        this.encoding = encoding;
        this.depth = 0;
        this.indenting = false;
    }

    public String getEncoding () { return this.encoding; }
    public boolean isIndenting () { return this.indenting; }

    public void writeNode (XmlElement node, boolean recurse) {
        writeNode(node, null, recurse);
    }

    /* Writes an XML node's children, and optionally the node's own tags.
       
       @param node The node to write.
       @param recurse Whether to write the node's own tags and value; the
                      children are written in any case.
       @param nsresolver An object used to map child names and node values,
                         or null to leave them as is.
    */
    public void writeNode (XmlElement node, ElementDefinition nsresolver,
                           boolean recurse)
    {
        boolean hasContents = true;

        // A node with neither children nor a value is written as a self-closing tag.
        if (node.getChildren() == null && node.getValue() == null)
            hasContents = false;

        ElementTag tag = null;
        
        if (recurse) {
            emit("<");
            String name = node.getQName();
            emit(name);
            tag = new ElementTag(name, node.getAttributes());
            // The xmlns declaration must come right after the name, before any attributes.
            writeNamespace(tag);

            if (node.getAttributes() != null) {
                List attrs = node.getAttributes();
                Iterator ita = attrs.iterator();

                while (ita.hasNext()) {
                    XmlAttribute attr = (XmlAttribute)(ita.next());
                    emit(" ");
                    emit(attr.getFullName());
                    emit("=\"");
                    writeEscaped(attr.getValue());
                    emit("\"");
                }
            }
            if (hasContents) {
                emit(">");
                // The value is written right after the start tag and before any children.
                this.writeText(node.getValueAs(nsresolver));
            }
            else
                emit("/>");
        }

        if (node.getChildren() != null) {
            if (recurse && this.indenting)
                this.emit("\n");
            if (tag != null) {
                // The tag is pushed only while its children are written, so that they see its
                // prefix as already declared.
                tagStack.push(tag);
            }
            Iterator it = node.getChildren().iterator();
            while (it.hasNext()) {
                XmlElement child = (XmlElement)(it.next());

                // Each child gets the mapper returned for its name, not the parent's mapper.
                writeNode(child, nsresolver == null ? null :
                            nsresolver.mapName(child.getName()), true);
            }
            if (tag != null)
                tagStack.pop();
        }
        if (recurse && hasContents) {
            emit("</");
            emit(node.getQName());
            emit(">");
        }
        if (recurse && this.indenting)
            emit("\n");
    }

    /* Same as writeNode(XmlElement, ElementDefinition, boolean); the flag
       is passed on as writeNode's 'recurse'.
    */
    public void write (XmlElement node, ElementDefinition nsresolver,
                       boolean recurse)
    {
        writeNode(node, nsresolver, recurse);
    }

    public void startElement (String tagName, String[] attributes) {
        startTag(tagName, attributes, true);
    }

    private void writeAttributes (String[] attributes) {
        if (attributes != null) {
            // The array holds name/value pairs, so its length must be even. A pair with a null
            // value is skipped.
            for (int i = 0; i < attributes.length; i += 2) {
                if (attributes[i+1] != null) {
                    emit(" ");
                    emit(attributes[i]);
                    emit("=\"");
                    writeEscaped(attributes[i+1]);
                    emit("\"");
                }
            }
        }
    }

    private void startTag (String tagName, String[] attributes,
                           boolean indent)
    {
        ElementTag tag = new ElementTag(tagName, attributes);
        emit("<");
        emit(tag.getName());

        writeNamespace(tag);

        tagStack.push(tag);

        writeAttributes(attributes);
        emit(">");
        if (indent && this.indenting)
            emit("\n");
    }

    static String getPrefix (String name) {
        int colonPos = name.indexOf(':');
        if (colonPos == -1)
            return null;
        return name.substring(0, colonPos);
    }

    /**
     * A prefix counts as declared if an open tag uses it or declares it through an xmlns:
     * attribute.
     */
    private boolean isNamespaceDeclared(String prefix) {
        for (int i = 0; i < tagStack.size(); i++) {
            ElementTag tag = (ElementTag)(tagStack.get(i));
            if (tag.getPrefix() != null && tag.getPrefix().equals(prefix)) {
                return true;
            }
            else if (tag.declaresPrefix(prefix)) {
                return true;
            }
        }
        return false;
    }

    private void writeNamespace (ElementTag tag) {
        if (tag.isPrefixDeclared())
            return;
        if (isNamespaceDeclared(tag.getPrefix()))
            return;
        // Example: for "dc:title" with no open tag using "dc", this emits xmlns:dc with the
        // resolved URI.
        String nsUri = this.resolveNamespace(tag.getPrefix());
        emit(" xmlns:");
        emit(tag.getPrefix());
        emit("=\"");
        emit(nsUri);
        emit("\"");
    }

    /* Writes an element containing the given text.  If the text is null,
       the element will be written as an empty tag.
    */
    public void writeElement (String name, String[] attributes,
                              String value)
    {
        if (value == null) {
            ElementTag tag = new ElementTag(name, attributes);
            emit("<");
            emit(tag.getName());
            this.writeNamespace(tag);
            writeAttributes(attributes);
            emit("/>");
        }
        else {
            startTag(name, attributes, false);
            writeText(value);
            endElement(false);
        }
        // No newline is added after a value that already ends in one, so there are no blank lines.
        if (this.indenting &&
            (value == null || !value.endsWith("\n")))
        {
            emit("\n");
        }
    }

    public void writeElement (String name, String[] attributes, Object value)
    {
        if (value instanceof Date)
            writeElement(name, attributes,
                         DateFormatter.formatDate((Date)value));
        else if (value == null)
            writeElement(name, attributes, (String)null);
        else
            writeElement(name, attributes, value.toString());
    }

    /* Writes the given string to the output, replacing all characters
       with entity references where necessary.  Note that no element tag
       is emitted; the name should be separately written with
       'startElement'.
    */
    public void writeEscaped (String s) {
        XmlEscaper.escapeTo(s, this);
    }

    public void write (String s) {
        emit(s);
    }

    public void writeText (String text) {
        writeText(text, true);
    }

    public void writeText (String text, boolean escape) {
        if (text == null)
            return;
        if (this.indenting) {
            // When indenting, drop text that is just a newline and
            // strip a leading newline.

            if (text.equals("\n"))
                return;
            if (text.startsWith("\n"))
                text = text.substring(1);
        }

        if (escape)
            this.writeEscaped(text);
        else
            this.emit(text);
    }

    public void writeRaw (String text) {
        if (text == null)
            return;
        this.emit(text);
    }

    public void endElement () {
        endElement(true);
    }

    private void endElement (boolean newline) {
        // Throws EmptyStackException when no element is open.
        ElementTag tag = (ElementTag)(tagStack.pop());

        emit("</");
        emit(tag.getName());
        emit(">");

        if (newline && this.indenting)
            emit("\n");
    }

    public void endAll () {
        while (tagStack.empty() == false)
            endElement();
    }

    public void reset () {
        super.reset();
        this.tagStack.clear();
        this.depth = 0;
    }

    // The following methods must be implemented by subclasses.

    protected abstract void emit (String value);
}

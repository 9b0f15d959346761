package archive;

import arc.xml.XmlDocMaker.ExNoRootNode;

import lombok.SneakyThrows;

import java.util.Date;
import java.util.Map;

/* Common base class for XML writers.  This handles some simple things
   that make constructing XML easier.  Subclasses handle the mechanics
   of what to do with the output.
 */
public abstract class XmlWriter {
    private Map namespaces = null;

    /**
     * A null node is ignored. Otherwise the node is written together with its own tags.
     */
    public void writeNode (XmlElement node) throws ExNoRootNode {
        if (node == null)
            return;
        writeNode(node, true);
    }

    /* Writes the XML representation of the given node out.
       @param node The node to write.
       @param recurse Whether to write this node's own tags.
    */
    public abstract void writeNode (XmlElement node, boolean recurse)
        throws ExNoRootNode;

    /* Generates an open tag of the given name. */
    public void startElement (String tagName) {
        startElement(tagName, (String[])null);
    }

    // attributes is a variable length list of attr names and values
    public abstract void startElement (String tagName,
                                       String[] attributes);

    // attributes is a variable length list of attr names and values
    public void startElementWithText (String name, String[] attributes,
                                      String value)
    {
        startElement(name, attributes);
        // Text is escaped. The element stays open until endElement is called.
        writeText(value);
    }

    public void writeElement (String name, String contents) {
        writeElement(name, null, contents);
    }

    public void writeDateElement (String name, Date value) {
        String dateStr = value == null ? null :
            DateFormatter.formatDate(value);
        writeElement(name, null, dateStr);
    }

    public void writeBooleanElement (String name, boolean value) {
        writeElement(name, String.valueOf(value));
    }

    public void writeIntElement (String name, int value) {
        writeElement(name, String.valueOf(value));
    }

    public void writeLongElement (String name, long value) {
        writeElement(name, String.valueOf(value));
    }

    /**
     * A null value writes nothing at all, unlike the String overloads, which write an empty tag.
     */
    public void writeLongElement (String name, Long value) {
        if (value == null)
            return;
        writeLongElement(name, value.longValue());
    }

    public void writeDoubleElement (String name, double value) {
        writeElement(name, String.valueOf(value));
    }

    /* Variable length list of attribute names and values. */
    public void writeElement (String name, String[] attributes, String value)
    {
        startElementWithText(name, attributes, value);
        endElement();
    }

    /* Variable length list of attribute names and values. */
    public void writeElement (String name, String[] attributes, Object value)
    {
        // A null value writes nothing, not even an empty element.
        if (value == null)
            return;
        if (value instanceof Date)
            startElementWithText(name, attributes, 
                DateFormatter.formatDate((Date)value));
        else
            startElementWithText(name, attributes, value.toString());
        endElement();
    }

    public void writeBooleanElement (String name, String[] attributes,
                                     boolean value)
    {
        writeElement(name, attributes, String.valueOf(value));
    }

    public void writeLongElement (String name, String[] attributes,
                                  long value)
    {
        writeElement(name, attributes, String.valueOf(value));
    }

    /* Writes the given text, replacing mark-up characters with entity
       references.
    */
    public void writeText (String text) {
        writeText(text, true);
    }

    public abstract void writeText (String text, boolean escape);

    /* Writes the given text to the output.  No element tag is emitted; the
       name should be separately written with 'startElement'.  No escaping
       is done; this is only to be used where output is already
       in some specialized form.
    */
    public abstract void writeRaw (String text);

    /* End current element.  Closes the last tag that still needs to be
       closed.
    */
    public abstract void endElement ();

    /* This is like calling 'endElement' until there are no tags left open.
    */
    public abstract void endAll ();

    /* The names below are the ones callers use for the operations above:
       push/open start an element (left open, to be ended by pop/close),
       add/write write a whole element, and a push-like add with attributes
       but no value leaves its element open.
    */
    public void push (String name) { startElement(name); }
    public void push (String name, String[] attributes) { startElement(name, attributes); }
    public void pushWithAttributes (String name, String[] attributes) { startElement(name, attributes); }
    public void open (String name) { startElement(name); }
    public void pop () { endElement(); }
    public void close () { endElement(); }

    public void add (String name, String value) { writeElement(name, value); }
    public void add (String name, long value) { writeLongElement(name, value); }
    public void add (String name, boolean value) { writeBooleanElement(name, value); }
    public void add (String name, String[] attributes) { startElement(name, attributes); }
    public void add (String name, String[] attributes, String value) { writeElement(name, attributes, value); }
    public void add (String name, String[] attributes, long value) { writeLongElement(name, attributes, value); }
    public void addAttributed (String name, String[] attributes, String value) { writeElement(name, attributes, value); }
    public void addBoolean (String name, boolean value) { writeBooleanElement(name, value); }
    public void addFlag (String name, boolean value) { writeBooleanElement(name, value); }
    public void writeFlag (String name, boolean value) { writeBooleanElement(name, value); }
    public void writeBoolean (String name, boolean value) { writeBooleanElement(name, value); }
    public void addLong (String name, long value) { writeLongElement(name, value); }
    public void addDate (String name, Date value) { writeDateElement(name, value); }
    public void write (String name, String value) { writeElement(name, value); }
    public void write (String name, long value) { writeLongElement(name, value); }
    public void addXml (String xml) { writeRaw(xml); }

    /* Writes the node with its own tags; a null node writes nothing. */
    @SneakyThrows
    public void add (XmlElement node) { writeNode(node); }
    @SneakyThrows
    public void addElement (XmlElement node) { writeNode(node); }
    @SneakyThrows
    public void append (XmlElement node) { writeNode(node); }

    /**
     * Clears the namespace map, so prefixes then resolve through Localizer alone.
     */
    public void reset () { this.namespaces = null; }

    /* Helper method to ensure that no partially finished elements are
       left on the generated XML.  This simply closes all open elements.
     */
    public void finish () {
        endAll();
    }

    /**
     * The namespace map is consulted first, then the Localizer. If neither knows the alias, the
     * alias itself is returned.
     */
    protected String resolveNamespace (String alias) {
        String url = null;

        if (namespaces != null)
            url = (String)(namespaces.get(alias));
        if (url == null)
            url = Localizer.translate(alias);
        return url;
    }
}

package archive;

/* Simple class to generate XML.  The entire document is represented in a
   memory buffer.  This is not suitable to generate a very large
   amount of output.
 */
public class XmlStringWriter extends AbstractXmlWriter {
    private int bufferSize;
    private PooledStringBuilder buffer;
    private boolean disabled = false;

    public XmlStringWriter () {
        this("UTF-8");
    }

    public XmlStringWriter (int estimatedSize) {
        this("UTF-8", estimatedSize);
    }

    /**
     * The encoding argument is ignored; it is always "UTF-8".
     */
    public XmlStringWriter (String encoding) {
        this("UTF-8", 0);
    }

    public XmlStringWriter (String encoding, int size) {
        super(encoding);
        // Zero means use the default size of 1024.
        if (size == 0)
            size = 1024;
        this.bufferSize = size;
        buffer = StringBufferPool.acquire(this.bufferSize);
    }

    /* Always use this method to get the output of this XML writer; 'toString'
       may not return what you expect.
    */
    public String getResult () {
        // Open elements are closed first, so the result is well formed. After this, the tag stack
        // is empty.
        endAll();
        return buffer.toString();
    }

    /* Same as getResult. */
    public String document () {
        return getResult();
    }

    /* Same as writeBooleanElement(String, boolean). */
    public void put (String name, boolean value) {
        writeBooleanElement(name, value);
    }

    /* Same as writeLongElement(String, String[], long). */
    public void addArgument (String name, String[] attributes, long value) {
        writeLongElement(name, attributes, value);
    }

    public void reset () {
        super.reset();
        this.buffer.reset();
    }

    /**
     * The buffer is returned to the pool only when the writer is finalized.
     */
    protected void finalize () throws Throwable {
        StringBufferPool.release(this.buffer);
        super.finalize();
    }

    public static String escapeXml (String input) {
        XmlStringWriter writer = new XmlStringWriter();
        writer.writeEscaped(input);
        return writer.getResult();
    }

    protected void emit (String value) {
        if (disabled)
            return;
        // The buffer size is passed along with every append.
        appendTo(this.buffer, value, this.bufferSize);
    }

    private static void appendTo (PooledStringBuilder psb,
                                  String s, int editionSize)
    {
        psb.append(s, editionSize);
    }
}

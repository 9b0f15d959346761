package archive;

import arc.xml.XmlDoc;

/**
 * Implements a builder for elements. It contains the element being built
 * in addition to the text collected for it.
 * 
 */
public class ElementBuilder {
    /* The element under construction */
    public XmlElement element;
    /* Collects the text content of the element */
    public PooledStringBuilder text;

    /**
     * @param scannedElement the element to build
     */
    public ElementBuilder(XmlElement scannedElement) {
        element = scannedElement;
        // The buffer is taken from a shared pool and must go back through finish.
        text = XmlDoc.takeBuffer();
    }

    /**
     * @param child the child element to add
     */
    public void addChild(XmlElement child) {
        element.addChild(child);
    }

    /**
     * @param ch     the characters
     * @param start  the start offset
     * @param length the number of characters
     */
    public void appendText(char[] ch, int start, int length) {
        text.appendChars(ch, start, length);
    }

    public void finish() {
        // Empty text leaves the element value unchanged.
        if (text.length() > 0) {
            element.value = text.toString();
        }
        // The buffer returns to the pool after its content is copied into the value.
        XmlDoc.giveBuffer(text);
    }
}

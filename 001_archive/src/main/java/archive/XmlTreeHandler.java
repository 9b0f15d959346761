package archive;

import arc.xml.XmlDoc;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implements a simple SAX handler that builds a tree of
 * {@link XmlElement} nodes. This is used by {@link XmlParser}.
 */
public class XmlTreeHandler extends DefaultHandler {
    /**
     * Constructor.
     */
    public XmlTreeHandler() {
        // Text right after the document start counts as the start of a text run.
        m_atTextStart = true;
    }

    /**
     * Sets the document against which nodes will be registered.
     * @param doc the new document
     */
    public void setDoc(XmlDoc doc) {
        m_doc = doc;
        // A new document restarts text handling.
        m_atTextStart = true;
    }

    /**
     * Sets the resolver used to locate external entities. If the
     * resolver is null then resolveEntity returns null.
     * @param resolver the resolver to use
     */
    public void setResolver(ResourceOpener resolver) {
        m_resolver = resolver;
    }

    /**
     * Implements {@link DefaultHandler#startDocument()}.
     */
    @Override
    public void startDocument() {
        m_atTextStart = true;
    }

    /**
     * Implements {@link DefaultHandler#characters(char[], int, int)}.
     */
    @Override
    public void characters(char[] ch, int start, int end) {
        // Whitespace-only text is dropped when the document is read only.
        if (m_doc.isReadOnly()) {
            boolean isWhite = true;
            // The third parameter is a length, so the scan covers start up to start+end.
            for (int n = start; n < start + end; n++) {
                if (!Character.isWhitespace(ch[n])) {
                    isWhite = false;
                    break;
                }
            }
            // Only a read-only document drops whitespace-only runs.
            if (isWhite) return;
        }
        if (m_atTextStart) {
            // At the start of the text a leading newline is dropped.
            if (ch[start] == '\n') {
                // Drops one leading newline at the start of text, e.g. "\nabc" adds "abc".
                start++;
                end--;
            }
            m_atTextStart = false;
        }
        if (end > 0) {
            // Text before the root element would have no builder and fail here.
            currentElement().appendText(ch, start, end);
        }
    }

    /**
     * Implements {@link DefaultHandler#ignorableWhitespace(char[], int, int)}.
     */
    @Override
    public void ignorableWhitespace(char[] ch, int start, int end) {
        // Ignorable whitespace is discarded.
    }

    /**
     * Implements {@link DefaultHandler#processingInstruction(String, String)}.
     */
    @Override
    public void processingInstruction(String target, String data) {
    }

    /**
     * Implements {@link DefaultHandler#startPrefixMapping(String, String)}.
     */
    @Override
    public void startPrefixMapping(String prefix, String uri) {
        if (m_pendingNamespaces == null) m_pendingNamespaces = new Vector();
        NamespaceBinding binding = new NamespaceBinding();
        // An empty prefix means the default namespace and is written as plain "xmlns".
        binding.m_prefix = (prefix.length() > 0) ? prefix : null;
        binding.m_uri = uri;
        m_pendingNamespaces.add(binding);
    }

    /**
     * Implements {@link DefaultHandler#endDocument()}.
     */
    @Override
    public void endDocument() {
    }

    /**
     * Implements {@link DefaultHandler#skippedEntity(String)}.
     */
    @Override
    public void skippedEntity(String name) {
    }

    /**
     * Implements {@link DefaultHandler#setDocumentLocator(Locator)}.
     */
    @Override
    public void setDocumentLocator(Locator locator) {
    }

    /**
     * Implements {@link DefaultHandler#endPrefixMapping(String)}.
     */
    @Override
    public void endPrefixMapping(String prefix) {
    }

    /**
     * Implements {@link DefaultHandler#startElement(String, String, String, Attributes)}.
     */
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        // Text after an opening tag is not treated as the start of a run, so its leading newline
        // is kept.
        m_atTextStart = false;

        // The element is named by its qualified name; pending namespace
        // declarations are added to it as xmlns attributes.
        ElementBuilder parentBuilder = currentElement();
        // The qualified name is used, so the prefix stays in the element name.
        XmlElement newElement = new XmlElement(qName);
        if (m_pendingNamespaces != null) {
            for (int i = 0; i < m_pendingNamespaces.size(); i++) {
                NamespaceBinding binding = (NamespaceBinding) m_pendingNamespaces.get(i);
                String attName = (binding.m_prefix == null) ? "xmlns" : "xmlns:" + binding.m_prefix;
                newElement.addAttribute(new XmlAttribute(attName, binding.m_uri));
            }
            // Pending bindings are cleared so they apply only to the next element.
            m_pendingNamespaces.clear();
        }

        // Iterate through the attributes setting them up...
        for (int i = 0; i < atts.getLength(); i++) {
            String attName = atts.getQName(i);
            newElement.addAttribute(new XmlAttribute(attName, atts.getValue(i)));
        }
        // The new element becomes current before linking, so its text goes to it.
        m_elementStack.push(new ElementBuilder(newElement));
        // Finally, we bind the new element back to its parent, or make
        // it the root.
        if (parentBuilder == null) {
            // With an empty stack the element becomes the root; a later top-level element would
            // replace it.
            m_root = newElement;
        } else {
            parentBuilder.addChild(newElement);
        }
    }

    /**
     * Implements {@link DefaultHandler#endElement(String, String, String)}.
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        ((ElementBuilder) m_elementStack.pop()).finish();
        // Text after a closing tag begins a new run, so a leading newline there is dropped.
        m_atTextStart = true;
    }

    /**
     * Implements {@link DefaultHandler#resolveEntity(String, String)}.
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws IOException {
        if (m_resolver == null) {
            return null;
        }
        try {
            InputStream input = m_resolver.openResource(publicId, systemId);
            // A null stream lets the parser fall back to its own entity lookup.
            if (input == null) return null;
            return new InputSource(input);
        } catch (Throwable exc) {
            // Any resolver failure is wrapped as an IOException for the parser.
            throw new IOException(exc);
        }
    }

    /* Returns the current document element. */
    private ElementBuilder currentElement() {
        if (m_elementStack.size() == 0) {
            return null;
        }
        return (ElementBuilder) m_elementStack.peek();
    }

    /** @return the root node of the XmlDoc tree */
    public XmlElement getRoot() {
        return m_root;
    }

    /** Clears content of the handler so that it can be reused.*/
    public void reset() {
        m_doc = null;
        m_root = null;
        // Pending namespaces and the resolver are not cleared here.
        m_elementStack.clear();
    }

    /** The root element of the tree this handler is building */
    private XmlElement m_root = null;
    /** The ElementBuilder stack used for managing document build elements */
    private Stack m_elementStack = new Stack();
    /** Contains namespaces after they have been read, but before the next element */
    private List m_pendingNamespaces = null;
    /** The document against which the nodes are being built */
    private XmlDoc m_doc;
    /** Set to true if the document is at the start of a string of text */
    private boolean m_atTextStart = false;
    /** Resolver for entities outside of the main document */
    private ResourceOpener m_resolver = null;
}

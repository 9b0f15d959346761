package archive;

import arc.xml.XmlDoc;

import java.io.Reader;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A basic implementation of a framework for parsing XML documents into
 * XmlDoc trees.
 * 
 */
public class XmlParser implements ErrorHandler {
    /**
     * Creates a new parser, configured with the features held by
     * {@link XmlDoc}.
     * @throws ParserConfigurationException if the parser cannot be created
     * @throws SAXException if a feature cannot be set
     */
    public XmlParser() throws ParserConfigurationException, SAXException {
        SAXParserFactory f = SAXParserFactory.newInstance();
        // Namespace awareness is set before features so the cached feature values can override
        // related settings.
        f.setNamespaceAware(true);
        // Every cached feature entry must hold a Boolean value.
        for (String property : (Set<String>) XmlDoc.getCache().keySet()) {
            f.setFeature(property, ((Boolean) XmlDoc.getCache().get(property)).booleanValue());
        }
        m_parser = f.newSAXParser();
        m_errors = new MessageLog();
        // Warnings and errors are routed to this object so they land in the message log.
        m_parser.getXMLReader().setErrorHandler(this);
        m_handler = new XmlTreeHandler();
    }

    /**
     * Parses the complete content of a reader and returns the root
     * element of the resulting tree.
     * @param reader   the source document to parse
     * @param doc      the document to which new nodes will be registered
     * @param resolver the resolver for external entities
     * @return XmlElement
     * @throws XmlDoc.ExParseError if the document could not be parsed
     */
    public XmlElement parse(Reader reader, XmlDoc doc, ResourceOpener resolver) throws XmlDoc.ExParseError {
        InputSource input = new InputSource(reader);
        // The declared encoding is UTF-8, but characters come from the Reader already decoded.
        input.setEncoding("UTF-8");
        XmlElement newElement;
        try {
            m_handler.setDoc(doc);
            m_handler.setResolver(resolver);
            // Messages from a previous parse are cleared so they do not show up in this one.
            m_errors.clear();
            try {
                m_parser.parse(input, m_handler);
            } catch (Throwable exc) {
                String msg = m_errors.formatMessages();
                // Logged messages are preferred; the exception text is only used when nothing was
                // logged.
                if (msg == null) {
                    msg = exc.getMessage();
                }
                throw new XmlDoc.ExParseError(msg);
            }
            newElement = m_handler.getRoot();
        } finally {
            // The handler is reset even on failure, so the next parse does not keep this tree.
            m_handler.reset();
        }
        return newElement;
    }

    /* Overridden to catch warnings; added into the message log. */
    @Override
    public void warning(SAXParseException exception) {
        String errLocation;
        // The location is prefixed to the message so logged errors can be found in the source.
        errLocation = "line " + exception.getLineNumber() + ": column " + exception.getColumnNumber();
        m_errors.addWarning(errLocation, exception.getLocalizedMessage());
    }

    /* Overridden to catch errors; added into the message log. */
    @Override
    public void error(SAXParseException exception) {
        String errLocation = "line " + exception.getLineNumber() + ": column " + exception.getColumnNumber();
        m_errors.addError(errLocation, exception.getLocalizedMessage());
    }

    /* Overridden to catch fatals; added into the message log. */
    @Override
    public void fatalError(SAXParseException exception) {
        String errLocation = "line " + exception.getLineNumber() + ": column " + exception.getColumnNumber();
        m_errors.addFatal(errLocation, exception.getLocalizedMessage());
    }

    /*-------------------------------------------------------------------------
     * DATA MEMBERS
     *-----------------------------------------------------------------------*/
    /** The actual SAX parser instance */
    private SAXParser m_parser;
    /** The errors recorded by this parser */
    private MessageLog m_errors;
    /** The SAX handler used to convert document events into tree nodes. */
    private XmlTreeHandler m_handler;

}

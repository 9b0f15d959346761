/*
 * Wraps a namespace-aware SAX parser that turns a character stream into an XmlElement tree through
 * a reused tree handler. The constructor applies each feature from XmlDoc's cache to the factory
 * and registers this object as the error handler, so warnings, errors and fatal errors collect in
 * one message log. parse clears that log, gives the handler the owning document and resolver, and
 * returns the handler's root. Parser, log and handler are shared fields, so parses on one instance
 * must not overlap.
 */
package archive;

import arc.xml.XmlDoc;
import arc.xml.XmlDoc.ExParseError;

import java.io.Reader;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Wrapper around a SAX parser. Builds an XML element tree from a stream of data.
 * 
 * @see XmlElement
 */
public class XmlParser implements ErrorHandler {
    private SAXParser parser;

    private MessageLog errors;

    private XmlTreeHandler builder;

    public XmlParser() throws ParserConfigurationException, SAXException
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);

        // apply the configured parser features
        Set parserFeatures = XmlDoc.getCache().keySet();
        Iterator iter = parserFeatures.iterator();
        while (iter.hasNext())
        {
            String feature = (String) iter.next();
            // Each cached value is cast to Boolean. A feature the factory rejects throws and fails
            // the constructor.
            factory.setFeature(feature, ((Boolean) XmlDoc.getCache().get(feature)).booleanValue());
        }

        // Get a new parser instance
        parser = factory.newSAXParser();

        // configure the parser
        errors = new MessageLog();
        parser.getXMLReader().setErrorHandler(this);

        builder = new XmlTreeHandler();
    }

    public XmlElement parse(Reader r, XmlDoc parent, StreamResolver resolver)
            throws XmlDoc.ExParseError
    {
        InputSource source = new InputSource(r);
        source.setEncoding("UTF-8");
        try
        {
            builder.setDocument(parent);
            builder.setResolver(resolver);
            // Feed the source to the parser
            errors.clear(); // reset errors from a previous parse
            try
            {
                parser.parse(source, builder);
            }
            catch(Throwable e)
            {
                // Collected handler messages take priority. The exception's own message is used
                // only when the log formats to null.
                String msg = errors.format();
                if(msg == null)
                    msg = e.getMessage();
                throw new XmlDoc.ExParseError(msg);
            }

            // The root is read before the finally block resets the handler.
            return builder.getRoot();
        }
        finally
        {
            // Runs even after a failed parse, so the next call starts from a reset handler.
            builder.reset();
        }
    }

    @Override
    public void warning(SAXParseException e)
    {
        String loc = "line " + e.getLineNumber() + ": column " + e.getColumnNumber();
        errors.addWarning(loc, e.getLocalizedMessage());
    }

    @Override
    public void error(SAXParseException e)
    {
        String loc = "line " + e.getLineNumber() + ": column " + e.getColumnNumber();
        // Recoverable errors are only recorded with their location. They surface only if the parse
        // later throws.
        errors.addError(loc, e.getLocalizedMessage());
    }

    @Override
    public void fatalError(SAXParseException e)
    {
        String loc = "line " + e.getLineNumber() + ": column " + e.getColumnNumber();
        errors.addFatal(loc, e.getLocalizedMessage());
    }
}

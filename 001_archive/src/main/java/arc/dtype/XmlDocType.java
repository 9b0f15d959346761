/*
 * A ValueType for XML documents. parse returns an XmlDoc unchanged, and parses any other value's
 * toString text into a new XmlDoc. format2 turns a document back into text with toString.
 */
package arc.dtype;

import archive.ValueType;
import arc.xml.XmlDoc;

import java.io.StringReader;

public class XmlDocType extends ValueType
{
	public XmlDocType(){super();}
	
	@Override
	public boolean accepts(String v){
		// Any string is accepted.
		return true;
	}

	@Override
	public Object parse(Object v) throws XmlDocType.ExInvalid {
		if (v instanceof XmlDoc) {
			// An existing document is returned as is, without re-parsing.
			return (XmlDoc)v;
		}
		String vs;
		vs = v.toString();
		try {
			XmlDoc doc = new XmlDoc();
			StringReader sr = new StringReader(vs);
			doc.parse(sr);
			return doc;
		} catch (Throwable t) {
			// Any Throwable from parsing is wrapped in ExInvalid, which carries the text and the
			// parser's message.
			throw new XmlDocType.ExInvalid(vs, t.getLocalizedMessage());
		}
	}
    
    @Override
    public String describe() {
	return "XML document fragment";	
    }
	
    @Override
    public int typeCode() { return 16; }

    @Override
    public String format2(Object obj) {
        // Return the xml description.
        return obj.toString();
    }
    @Override
    public String getTypeName() { 
        return typeName();
    }
    
    public static String typeName() {
        return "document";
    }

    @Override
    public boolean isValidatable() {
        // Reports that values of this type are not validatable.
        return false;
    }
    @Override
    public Class getValueClass() {
        // A null value class keeps DataTypeFactory.findType from selecting this type.
        return null;
    }   
    public static final XmlDocType INSTANCE = new XmlDocType();

    /**
     * Signals that a value is not a well-formed XML document.
     */
    public static class ExInvalid extends Exception {
        public ExInvalid(String value, String reason) {
            super("Invalid XML document: " + reason + ": " + value);
        }
    }
}

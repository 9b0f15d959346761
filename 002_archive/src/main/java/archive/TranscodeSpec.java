package archive;

import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Transcode settings
 */
public class TranscodeSpec {

    private String source;
    private String target;
    private String extension;
    private String archive;

    private boolean keepOriginal;

    private List params;

    // holds new arg style for transcoders
    private XmlElement args;
    
    /**
     * Creates a transcode specification. See also {@link #parse(XmlElement)}.
     */
    public TranscodeSpec(String source, String target, String extension, String archive, boolean keepOriginal,
            List params, XmlElement args) {
        this.source = source; 
        this.target = target; 
        this.extension = extension; 
        this.archive = archive; 
        this.keepOriginal = keepOriginal; 
        this.params = params;
        this.args = args;
    }
    
    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    public String getExtension() {
        return extension;
    }

    public String getArchive() {
    	// A missing archive setting reads as "none".
    	return (archive==null)?"none":archive;
    }

    public boolean isKeepOriginal() {
        return keepOriginal;
    }
    
    /**
     * Combines old-style param entries with the args children that have content. Returns the
     * params list itself when args is null, and null when neither source supplies anything.
     */
    public List getParams() {
    	
    	List results = params;
    	
    	// extract parameters from Arg DOM
	    if (args != null) {
			
	        List argList = args.getChildren();
	        
	        if (argList != null) {
	        	
	        	if (results == null) {
		        	results = new ArrayList();
	        	} else {
		        	// Copies before adding, so repeated calls never append to the stored params
		        	// list.
		        	results = new ArrayList(results);
	        	}
	        	
				for (Iterator it = argList.iterator(); it.hasNext(); ) {
				    XmlElement arg  = (XmlElement) it.next();
					
				    // only arguments with content are used
				    if (arg.hasContent()) {
				    	
						// read argument value - note the name is used
						String name  = arg.getName();
						// The element name becomes the parameter name; for example,
						// <bitrate>128</bitrate> gives bitrate=128.
						String value = arg.getValue();

				    	results.add(new NameValuePair2(name, value));
				    }
				}
	        }
	    }
	    
        return results;
    }
    
    /**
     * Static factory method to create a new transcode specification from an XML 
     * element definition. 
     */
    public static TranscodeSpec parse(final XmlElement elt) throws
	    ExSyntaxError, XPath.ExInvalid {

        String       source = elt.selectValue  ("source");
        String       target = elt.selectValue  ("target");
        String    extension = elt.selectValue  ("extension");
        String      archive = elt.selectValue  ("archive");
 	    // keep-original defaults to false.
 	    boolean keepOriginal = elt.selectBooleanOr("keep-original", false); 
        
        List params = null;
        
        // first parse transcoders in old style
        List paramElts = elt.selectList("param");
        if (paramElts != null) {
            // Old-style param elements are converted now. args is kept as a raw element and only
            // expanded in getParams.
            params = CollectionUtils.map(paramElts, new ParamParser());
        }

        // Parse transcodes in new style
        XmlElement args = elt.findNode("args");
                               
        return new TranscodeSpec(source, target, extension, archive, keepOriginal, params, args);
    }
}

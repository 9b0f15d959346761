package archive;

import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Ordered transcode specs, looked up by source name ignoring case. The list stays null until the
 * first spec is added.
 */
public class TranscodeSet {

    private List specs;
    
    public TranscodeSet() {
        specs = null; 
    }
    
    /**
     * Returns false when no specs have been added.
     */
    public boolean containsSource(String input) {
        if (getSpecs() != null) {
            
            TranscodeSpec spec;
            int i, size = getSpecs().size();
            for(i = 0; i < size; i++) {
                spec = (TranscodeSpec) getSpecs().get(i);

                // check for a match
                if (spec.getSource().equalsIgnoreCase(input)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public List getSpecs() {
        return specs;
    }
    
    /**
     * Returns null when no specs were added. Otherwise it returns the specs whose source matches,
     * ignoring case.
     */
    public List findBySource(String source) {
        if (getSpecs() == null) {
            return null;
        } else {
            return CollectionUtils.filter(getSpecs(), new NameMatcher(this, source));
        }
    }
    
    public void add(TranscodeSpec spec) {
        // Null specs are skipped, so the list never holds null.
        if (spec == null) {
            return;
        }
        if (specs == null) {
            specs = new ArrayList();
        }
        specs.add(spec);
    }
    
    /**
     * Static factory method to construct the object. 
     * 
     * If an empty or null parameter set is supplied as input then null 
     * is returned.
     *  
     * If one or more transcode definitions are provided then a transcode 
     * set object will always be returned. 
     */
    public static TranscodeSet parse(final XmlElement element) throws ExSyntaxError, XPath.ExInvalid {
        if (element == null) {
            return null;
        }
        
        // Reference to the new TranscodeSet object; null until
        // initialised upon the first transcode definition. 
        TranscodeSet transcoder = null;
        
        // Retrieve the list of transcode elements within the
        // supplied parent 
        List transcodeList = element.selectList("transcode");
        
        // Iterate across the list of definitions within the document. 
        for (Iterator it = transcodeList.iterator(); it.hasNext(); ) {
        	
        	XmlElement transcode = (XmlElement) it.next();
        	
            // If this is the first time through this loop then
            // instantiate the target object. 
            if (transcoder==null) {
            	// Created lazily so the result stays null when there are no transcode elements.
            	transcoder = new TranscodeSet(); 
            }
            
	        TranscodeSpec spec = TranscodeSpec.parse(transcode);
            
	        transcoder.add(spec);
        }
        
        return transcoder;
    }
}

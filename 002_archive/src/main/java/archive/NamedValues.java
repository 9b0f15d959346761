/*
 * Holds a key with either one string value or a list of values; hasValues is true only for a
 * non-null, non-empty list, letting callers choose which form to read.
 */
package archive;

import java.util.List;

public class NamedValues
{
    private String key, value; // single value
    private List values; // multiple values
    
    public NamedValues(String key, String value, List values) {
        this.key = key;
        this.value = value;
        this.values = values;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
    
    public boolean hasValues(){
        if( this.values == null || this.values.isEmpty()){
            return false;
        } 
        return true;
    }

    public List getValues() {
        return values;
    }
    
    
}

/*
 * A ValueType for e-mail addresses. accepts passes any string containing '@', parse returns its
 * input unchanged, and format2 uses toString. Because getValueClass returns null,
 * DataTypeFactory.findType never selects this type by class.
 */
package arc.dtype;

import archive.ValueType;

/**
 * A valid email address of the type recipient@domain
 */

public class EmailAddressType extends ValueType {
    public  EmailAddressType() {
	super();
	}
	@Override
	public boolean accepts(String arg){
		if(EmailAddressType.isValidAddress(arg))
			return true;
		return false;
	}
	
    @Override
    public Object parse(Object v) {
        return v;
    }	
    @Override
    public String describe() {
	return "E-mail address of the form recipient@domain";
    }

    @Override
    public int typeCode() { return 7; }

    @Override
    public String format2(Object o) {
        return o.toString();
    }
    @Override
    public String getTypeName() { 
	return typeName();
    }
    public static String typeName() {
        return "email-address";
    }
  	public static boolean isValidAddress(String s) {
  		// Only checks for an '@', so "a@" and "@" both count as valid.
  		if(s.indexOf('@') == -1)
  			return false;
  		return true;
  	}
  	@Override
  	public Class getValueClass() {
        return null;
    }   
    public static final EmailAddressType INSTANCE = new EmailAddressType();
}

/*
 * Mutable name and value pair, built directly or from an XML element's name attribute and text,
 * and ordered by name alone.
 */
package archive;

import arc.xml.xpath.ExSyntaxError;
import arc.xml.xpath.XPath;

public class NameValuePair2 implements Comparable {
	private String name = null;
	private String value = null;

	public NameValuePair2() {
	}
	
	public NameValuePair2(String key, String value) {
		this.name = key;
		this.value = value;
	}
	
	/**
	 * Parses a <param name="...">value</param> element into a pair.
	 */
	public static NameValuePair2 parse(XmlElement elt) throws ExSyntaxError, XPath.ExInvalid {
		return new NameValuePair2(elt.selectValue("@name"), elt.value());
	}
	
	/**
	 * Values are ignored, so pairs with equal names compare as 0; a null name sorts before any
	 * non-null name.
	 */
	public int compareTo(Object another) {
		NameValuePair2 other = (NameValuePair2)another;
		
		if (name == null) {
			if (other.name == null)
				return 0;
			else
				return -1;
		}
		
		if (other.name == null)
			return 1;
		
		return name.compareTo(other.name);
	}
	
	public String toString() {
		// A missing name or value prints as "null".
		return getName() + "=" + getValue();
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
}

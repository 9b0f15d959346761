/*
 * Represents an XML attribute with a full name, a local name, an object value and an optional
 * parent element. The constructor splits the name at the first colon. formatValue produces the
 * value text, using an optional type formatter and falling back to toString. parseName and
 * setValue check a read-only flag before changing state.
 */
package archive;

import arc.xml.XmlDoc;

public class XmlAttribute extends XmlNode {
   
   public XmlAttribute(String name, Object value) {
      parseName(name);
      this.value = value;
   }
   

   @Override
   public boolean equals(Object other) {
      if (!(other instanceof XmlAttribute)) {
         return false;
      }
      XmlAttribute attr = (XmlAttribute) other;

      // Equality compares the full name, prefix included, and the value text, so different value
      // objects with the same string form count as equal.
      if (! getFullName().equals(attr.getFullName())) {
         return false;
      }
      
      if (! TextUtils.equalsNullSafe(getValue(), attr.getValue())) {
         return false;
      }
            
      return true;
   }


   private void parseName(String name) {
      checkWritable();
      
      int idx = name.indexOf(':');
      if (idx == -1) {
         localName = name;
         fullName = name;
      }
      else {
         // "xs:type" gives the local name "type", while the full name keeps "xs:type".
         localName = name.substring(idx + 1);
         fullName = name;
      }
   }
   
   
   public XmlElement getParent() {
      return parent;
   }

   public String getFullName() {
      return fullName;
   }
   
   @Override
   public String getName() {
      return localName;
   }
   
   /**
    * returns absolute path to this attribute
    */
   @Override
   public String getPath() {
      if (getParent() == null) {
         // Attribute "id" with no parent gives "@id"; under an element whose path is P it gives P
         // followed by "/@id".
         return "@" + getName();
      }
      else {
         return getParent().getPath() + "/@" + getName();
      }
   }
   
   public boolean hasValue() {
      if (value == null) {
         return false;
      }
      else {
         return true;
      }
   }   
   
   @Override
   public String getValue() {
      return formatValue(null);
   }
   
   /**
    * For attributes the namespace is the value; same as getValue.
    */
   public String getNamespace() {
      return getValue();
   }
   
   public String formatValue(AttributeParticle formatter) {
      if (value == null) {
         return null;
      }
      else if (formatter == null) {
         return value.toString();
      }
      else {
         try {
            // Any failure while formatting with the type falls back to the plain string form.
            return formatter.getType().format2(value);
         }
         catch (Throwable t) {
            return value.toString();
         }
      }
   }
      
   public void setValue(String value) {
      checkWritable();
      this.value = value;
   }
   
   @Override
   public String toString() {      
      return getName() + "=\"" + getValue() + "\"";
   }
   
   
   protected void setParent(XmlElement parent) {
      this.parent = parent;
   }


   private void checkWritable() {
      if (readOnly) {
         throw new XmlDoc.ExReadOnly(this);
      }
   }
   
   
   private XmlElement parent = null;
   private String fullName;
   private String localName;
   private Object value;
   private boolean readOnly;

}

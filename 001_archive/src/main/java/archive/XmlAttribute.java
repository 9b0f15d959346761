/*
 * Holds one XML attribute: a name split into a full and a local form, a value of any type, and an
 * optional parent element used to build a path. The value doubles as the namespace, so two
 * attributes are equal when their full names and plain-formatted values match. Setters first call
 * checkWritable, which throws once readOnly is set.
 */
package archive;

import arc.xml.XmlDoc;

public class XmlAttribute extends Identifiable
{
	private XmlElement parent = null;

	/** XML attribute name */
	private String fullName;
	private String localName;

	/** Attribute value - will get converted to string on output */
	private Object value;
	
	private boolean readOnly;
	
	public XmlAttribute(String name, Object value)
	{
		setName(name);
		this.value = value;
	}

	@Override
	public boolean equals(Object obj)
	{
		XmlAttribute other = (XmlAttribute)obj;
		if (!this.getFullName().equals(other.getFullName()))
		{
			return false;
		}
		if (!StringEscapes.equalsNullSafe(getNamespace(), other.getNamespace()))
		{
			return false;
		}
		return true;
	}

	private void setName(String newName)
	{
		checkWritable();
		// Only the first colon splits, so "a:b:c" gives local name "b:c" while the full name keeps
		// the whole string.
		int index = newName.indexOf(':');
		if (index == -1)
		{
			this.localName = newName;
			this.fullName = newName;
		}
		else
		{
			this.localName = newName.substring(index + 1);
			this.fullName = newName;
		}
	}

	public XmlElement getParent()
	{
		return parent;
	}

	public String getFullName()
	{
		return fullName;
	}

	@Override
	public String getName()
	{
		return localName;
	}

	@Override
	public String getLocalName()
	{
		if (getParent() == null)
		{
			return "@" + this.getName();
		}
		// With parent local name "x" and name "id" this gives "x/@id"; with no parent, "@id".
		return this.getParent().getLocalName() + "/@" + this.getName();
	}

	/** 
	 * NOTE: For attributes, the namespace property is equal to the value
	 * 
	 * @see archive.Identifiable#getNamespace()
	 */
	@Override
	public String getNamespace()
	{
		return format(null);
	}
	
	public String format(AttributeParticle particle)
	{
		if (value == null)
		{
			return null;
		}
		if (particle == null)
		{
			return value.toString();
		}
		// Any formatter failure falls back to the value's toString.
		try
		{
			return particle.formatter().format(value);
		}
		catch (Throwable e)
		{
			return value.toString();
		}
	}
	
	public void setValue(String s)
	{
		checkWritable();
		this.value = s;
	}

	@Override
	public String toString()
	{
		return getName() + "=\"" + getNamespace() + "\"";
	}

	protected void setParent(XmlElement parent)
	{
		this.parent = parent;
	}
	
	private void checkWritable()
	{
		if (readOnly)
			throw new XmlDoc.ExReadOnly(this);
	}
}

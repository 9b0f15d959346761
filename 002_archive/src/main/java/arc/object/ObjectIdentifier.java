/*
 * Holds a namespace, type and value for an object, printed as namespace name, type name and value
 * joined by colons, so namespace and type must be non-null to print. equals requires exactly the
 * same class and returns false when any part of the other object is null.
 */
package arc.object;

import archive.NamedItem;

public class ObjectIdentifier
{
  private NamedItem namespace;
  private IdentifierType type;
  private String value;
  
  public NamedItem getNamespace()
  {
    return this.namespace;
  }
  
  public IdentifierType getType()
  {
    return this.type;
  }
  
  public String getValue()
  {
    return this.value;
  }
  
  public String toQualifiedString()
  {
    return getNamespace().getName() + ":" + getType().getName() + ":" + getValue();
  }
  
  @Override
  public String toString()
  {
    return toQualifiedString();
  }
  
  @Override
  public boolean equals(Object aRhs)
  {
    if (aRhs == null) {
      return false;
    }
    if (aRhs.getClass() != getClass()) {
      return false;
    }
    ObjectIdentifier lRhsAI = (ObjectIdentifier)aRhs;
    return (lRhsAI.getValue() != null) && (lRhsAI.getValue().equals(getValue())) && (lRhsAI.getType() != null) && (lRhsAI.getType().nameEquals(getType())) && (lRhsAI.getNamespace() != null) && (lRhsAI.getNamespace().nameEquals(getNamespace()));
  }
  
  @Override
  public int hashCode()
  {
    // Combines the hashes as 31 * (31 * value + type) + namespace, using 0 for any null part.
    int h = getValue() != null ? getValue().hashCode() : 0;
    int i = 31;
    h = 31 * h + (getType() != null ? getType().hashCode() : 0);
    h = i * h + (getNamespace() != null ? getNamespace().hashCode() : 0);
    return h;
  }
}

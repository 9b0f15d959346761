package archive;

/**
 * Data type for representing a name/value pair (NVP).
 */
public class NameValuePair
implements Comparable
{
  private String name;
  private String value;

  /**
   * Create an empty NameValuePair instance.
   */
  public NameValuePair()
  {
    this.name = null;
    this.value = null;
  }
  
  /**
   * Create a NameValuePair with the given name and value.
   */
  public NameValuePair(String name, String value)
  {
    this.name = name;
    this.value = value;
  }
  
  /**
   * A null name sorts before any non-null name, two null names are equal, and the values are
   * ignored.
   */
  public int compareTo(Object obj)
  {
    NameValuePair nvp = (NameValuePair) obj;
    if (this.name == null)
    {
      if (nvp.name == null)
        return 0;
      else
        return -1;
    }
      
    if (nvp.name == null)
      return 1;
    else
      return this.name.compareTo(nvp.name);
  }
  
  /**
   * Prints "null" for a missing name or value.
   */
  public String toString()
  { return this.getName()+"="+this.getValue();
  }

  public String getName()
  {
    return this.name;
  }

  public String getValue()
  {
    return this.value;
  }
}

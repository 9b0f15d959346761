/*
 * Holds a command's name, argument array, type and vector of items as passed to the constructor;
 * the getters return those same references, so callers share the array and vector.
 */
package archive;

import java.util.Vector;

public class CommandInfo 
{
  private String  name;
  private String  args[];
  private String  type;
  private Vector  items;

  public CommandInfo(String name, String[] args, String type, Vector items)
  {  this.name  = name;
     this.args  = args;
     this.type  = type;
     this.items = items;
  }

  public String getName()
  {  return this.name;
  }

  public String getType()
  {  return this.type;
  }

  public String[] getArgs()
  {  return this.args;
  }

  public Vector getItems()
  {  return this.items;
  }
}

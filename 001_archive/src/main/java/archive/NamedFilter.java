/*
 * Holds a named filter's name, type and item list; hasItems is false when that list is null or
 * empty.
 */
package archive;

import java.util.List;

public class NamedFilter{

  private String name, type;
  private List items;

  public NamedFilter(){
  }

  public String getName(){
    return this.name;
  }
  
  public String getType(){
    return this.type;
  }
  
  public boolean hasItems(){
    if(this.items == null || this.items.isEmpty())
      return false;
      return true;
  }
  
  public List getItems(){
    return this.items;
  }
}

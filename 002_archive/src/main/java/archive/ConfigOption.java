/*
 * Base description of a named configuration option: its value type, description, integer range,
 * default, visibility, category and optional constraint, plus the runtime flags active and
 * modifiable. Subclasses supply getKind. A string value goes through parse, which normalizes it
 * through the ValueType, and through acceptsValue, which checks it against the type and, for a
 * constant constraint, against the constraint's resolved value. There are two comparisons: equals
 * and hashCode use only the kind and the name, while isEquivalent compares the full definition.
 */
package archive;

import java.text.ParseException;

public abstract class ConfigOption
{


  //////////////////////////////////////////////////////////////////////////////
  //
  //  ATTRIBUTES
  //
  //////////////////////////////////////////////////////////////////////////////

  private ConfigOption parent;
  private String name;
  private ValueType type;
  private String description;
  private boolean hidden;
  private boolean deprecated;
  private String defaultValue;
  private int minValue;
  private int maxValue;
  private boolean valid;
  private ConstraintValue constraint;
  private ConstraintValue extraConstraint;
  private boolean visible;
  private String category;

  //////// dynamic


  private boolean active;
  private boolean modifiable;


  //////////////////////////////////////////////////////////////////////////////
  //
  //  CONSTRUCTORS
  //
  //////////////////////////////////////////////////////////////////////////////

  public ConfigOption (String name, ValueType type, String description,
                       int minValue, int maxValue)
  {

    // A new option has no parent, is visible, valid, active and modifiable, and has no default or
    // constraints; the range comes from the arguments.
    parent = null;

    this.name = name;
    this.type = type;
    this.description = description;
    this.hidden = false;
    this.deprecated = false;
    this.defaultValue = null;
    this.minValue = minValue;
    this.maxValue = maxValue;
    this.valid = true;
    this.visible = true;
    this.active = true;
    this.constraint = null;

    this.extraConstraint = null;
    this.modifiable = true;

  } // ConfigOption()



  //////////////////////////////////////////////////////////////////////////////
  //
  //  OPERATIONS
  //
  //////////////////////////////////////////////////////////////////////////////

  public boolean isEquivalent (ConfigOption option)
  {

    // Requires exactly the same runtime class, not just a common supertype, and the option
    // argument must be non-null.
    if (! getClass().equals (option.getClass()))
      return false;

    if (! getName().equals (option.getName()))
      return false;

    // The types only need to be compatible, not identical.
    if (! getType().isCompatibleWith (option.getType()))
      return false;

    if (! TextUtils.equalsNullSafe (getDescription(), option.getDescription()))
      return false;

    if (hidden != option.hidden)
      return false;

    if (deprecated != option.deprecated)
      return false;

    if (! TextUtils.equalsNullSafe (defaultValue, option.defaultValue))
      return false;

    if (minValue != option.minValue)
      return false;

    if (maxValue != option.maxValue)
      return false;

    if (valid != option.valid)
      return false;

    if (visible != option.visible)
      return false;


    // Two null constraints count as a match, and a constraint on only one side makes the options
    // differ. extraConstraint, parent, active and modifiable are not compared.
    if (constraint != null) {
      if (option.constraint == null)
        return false;
      if (! constraint.equals (option.constraint))
        return false;
    }
    else if (option.constraint != null)
      return false;


    if (! TextUtils.equalsNullSafe (category, option.category))
      return false;


    return true;

  } // isEquivalent()



  public boolean hasSameName (ConfigOption option)
  {

    if (! getName().equals (option.getName()))
      return false;


    return true;

  } // hasSameName()



  public String getName()
  {

    return this.name;

  } // getName()



  public ConfigOption getParent()
  {

    return this.parent;

  } // getParent()



  public ValueType getType()
  {

    return this.type;

  } // getType()



  public abstract String getKind();


  public String getDescription()
  {

    return this.description;

  } // getDescription()



  public int getMinValue()
  {

    return this.minValue;

  } // getMinValue()



  public int getMaxValue()
  {

    return this.maxValue;

  } // getMaxValue()



  public ConstraintValue getConstraint()
  {

    return this.constraint;

  } // getConstraint()



  public String parse (String configValue)
    throws ParseException
  {

    // ParseException from the ValueType propagates to the caller.
    return this.type.normalize (configValue);
    
  } // parse()



  public String toString()
  {

    return getName();

  } // toString()



  public boolean acceptsValue (String valueFormat)
  {

    // The else binds to the inner if. An inactive option accepts any value. An active option
    // rejects values its type deems invalid, and only when the constraint has type 2 does it also
    // require the parsed value to equal the parsed constant.
    if (isActive())
      if (! type.isValidValue (valueFormat))
        return false;
      else if ((getConstraint() != null) &&
              (getConstraint().getType() == 2)) {

            // constraint type 2: the value must equal a constant

            try {

              // Both sides are parsed with the option's own type, so typed values are compared
              // rather than strings; any exception from parsing or comparing yields false.
              Object value = type.parse (valueFormat);

              Object constant = type.parse (getConstraint().resolve());

              if (value == null) {

                if (constant != null)
                  return false;

              }
              else if (constant == null)
                  return false;

              if (value.equals (constant))
                return true;
              else
                return false;

            } // try
            catch (Throwable e) {

              return false;

            }

          } // if

    return true;

  } // acceptsValue()



  public String describe()
  {

    if (type == null)
      return "no value";

    String desc = type.describe();

    // The description mentions only constant constraints (type 2); other constraint types leave it
    // unchanged.
    if ((getConstraint() != null) &&
        (getConstraint().getType() == 2))
      desc += ": constrained to a constant value of: " +
              getConstraint().resolve();

    return desc;

  } // describe()



  public boolean equals (Object obj)
  {

    // Equality depends on getKind and the name; null or a non-ConfigOption argument is unequal.
    if (! (obj instanceof ConfigOption))
      return false;

    ConfigOption option = (ConfigOption) obj;

    if (getKind().equals (option.getKind()) &&
        TextUtils.equalsNullSafe (getName(), option.getName()))
      return true;
    else
      return false;

  } // equals()



  public int hashCode ()
  {

    // Hashing on the kind alone keeps hashCode consistent with equals, because equal options
    // always share a kind; all options of one kind land in the same bucket.
    return getKind().hashCode();

  } // hashCode()



  public boolean isVisible()
  {

    return visible;

  } // isVisible()



  
  //////////////////////////////////////////////////////////////////////////////
  //
  //  HELPERS
  //
  //////////////////////////////////////////////////////////////////////////////

  protected void setParent (ConfigOption parent)
  {

    this.parent = parent;

  } // setParent()



  protected boolean isActive()
  {

    return this.active;

  } // isActive()



} // ConfigOption

/*
 * Pairs a constraint value with an integer type code that selects how resolve interprets it;
 * ConfigOption treats type 2 as a constant that the option's value must equal.
 */
package archive;

public class ConstraintValue
{


  //////////////////////////////////////////////////////////////////////////////
  //
  //  ATTRIBUTES
  //
  //////////////////////////////////////////////////////////////////////////////

  private String value;
  private int type;



  //////////////////////////////////////////////////////////////////////////////
  //
  //  CONSTRUCTORS
  //
  //////////////////////////////////////////////////////////////////////////////

  public ConstraintValue (String value, int type)
  {

    this.value = value;
    this.type = type;

  } // ConstraintValue()



  //////////////////////////////////////////////////////////////////////////////
  //
  //  OPERATIONS
  //
  //////////////////////////////////////////////////////////////////////////////

  public String resolve()
  {

    // Types 4 and 5 treat value as a name to look up in DynamicValues and return what its producer
    // yields, and any failure in lookup or production gives null. Every other type returns value
    // unchanged.
    switch (getType()) {

      case 4:
      case 5:

        // the value is a reference that is resolved first

        try {

          return DynamicValues.getProducer (value).produceValue();

        }
        catch (Throwable e) {

          return null;

        }

      default:

        return value;

    } // switch

  } // resolve()



  public int getType()
  {

    return type;

  } // getType()



  //////////////////////////////////////////////////////////////////////////////
  //
  //  OVERRIDES
  //
  //////////////////////////////////////////////////////////////////////////////

  public boolean equals (Object o)
  {

    ConstraintValue cv = (ConstraintValue) o;

    // Equality compares the type and the raw value string, not the resolved value.
    if (getType() != cv.getType())
      return false;

    return TextUtils.equalsNullSafe (value, cv.value);

  } // equals()



} // ConstraintValue

/*
 * Orders and matches namespaces by name alone. compareTo casts its argument, so a non-Namespace
 * throws ClassCastException, and a null name on the receiver throws NullPointerException.
 */
package archive;

public class Namespace implements Comparable
{
    private String name;

    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        return getName();
    }

    public boolean equalsName(Namespace other)
    {
        return getName().equals(other.getName());
    }

    public int compareName(Namespace other)
    {
        return getName().compareTo(other.getName());
    }

    @Override
    public int compareTo(Object other)
    {
        return compareName((Namespace) other);
    }
}

/*
 * Renders as key=value, or key[scope]=value when scope is set; e.g. key a, scope s, value 1 gives
 * a[s]=1.
 */
package archive;

public class ShellVariable
{
    public String key;
    public String scope;
    public String value;

    private ShellVariable()
    {
    }

    @Override
    public String toString()
    {
        String name=key;

        if (scope!=null)
        {
            name+="["+scope+"]";
        }

        return name+"="+value;
    }

    public ShellVariable(DummyTag tag)
    {
        this();
    }
}

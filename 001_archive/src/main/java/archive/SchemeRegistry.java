/*
 * Keeps a shared static list of URI schemes; startsWithScheme is true when a URI begins with any
 * of them plus a colon, e.g. scheme file matches file:/tmp. getSchemes returns the live list
 * itself.
 */
package archive;

import java.util.Collection;
import java.util.Vector;

public class SchemeRegistry
{
    public static boolean startsWithScheme(String uri)
    {
        for(int s=0;s<schemes.size();s++)
        {
            String scheme=(String) schemes.get(s);

            if (uri.startsWith(scheme+":")==true)
            {
                return true;
            }
        }

        return false;
    }

    public static Collection getSchemes()
    {
        return schemes;
    }

    private static Vector schemes=new Vector();
}

/*
 * Orders File objects by bare name with String.compareTo, so sorting is case sensitive and "B.xml"
 * sorts before "a.xml"; DirectoryCursor sorts its listing with it.
 */
package archive;

import java.io.File;
import java.util.Comparator;

class CursorNameComparator implements Comparator{

            final DirectoryCursor cursor;
            
            CursorNameComparator( DirectoryCursor c)
            {
                cursor = c;
            }

            public int compareNames( File n1, File n2)
            {
                return n1.getName().compareTo( n2.getName());
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareNames((File)o1, (File)o2);
            }
        }

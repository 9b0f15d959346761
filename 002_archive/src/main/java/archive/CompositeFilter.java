/*
 * Combines filters with logical AND: the first filter that fails ends the check, and an empty list
 * matches every element.
 */
package archive;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CompositeFilter implements NodeFilter {
    private List filters;

    public CompositeFilter (List filters) {
        this.filters = filters;
    }

    public Collection getFilters () {
        // A read-only view over the same list, so later changes to that list still show through.
        return Collections.unmodifiableCollection(this.filters);
    }

    public boolean matches (XmlElement elem, int position) {
        for (int index = 0; index < filters.size(); index++) {
            if (((NodeFilter)(filters.get(index))).
                matches(elem, position) == false)
            {
                return false;
            }
        }
        return true;
    }
}

package arc.dtype;

import java.util.StringTokenizer;

/**
 * Description of a hierarchical identifier. Can be expressed as:
 * 1.23
 * 1.2.3
 * 1
 * 123456.1
 * 21.320337.127892219
 * Each component must represent a long, are seperated by periods,
 * though it's assumed that leading zeros are not significant.
 *
 */
    
public class HierarchicalId implements Comparable
{
    //----------------------------------------
    // Public methods
    //----------------------------------------

    /**
     * Constructs a heirarchical id. It's parent may be a root (null)
     * node.
     */
    public HierarchicalId(HierarchicalId parent, long thisId)
    {
        // A null parent makes a single-component root id.
        if (parent==null) {
            components = new long[1];
            components[0] = thisId;
        }
        else {
            long[] parentComps = parent.getComponents();
            // Copies the parent's components and appends this one, e.g. parent 1.2 with 3 gives
            // 1.2.3.
            components = new long[parentComps.length + 1];
            for (int i=0; i<parentComps.length; ++i) {
                components[i] = parentComps[i];
            }
            components[components.length-1] = thisId;
        }
    }

    /**
     * Support construction in raw form.
     */
    public HierarchicalId(long[] components)
    {
        // The array is kept as given, not copied; later changes to it alter this id.
        this.components = components;
    }

    /**
     * Raw access to the components.
     */
    public long[] getComponents()
    {
        // Returns the internal array, so callers can change this id through it.
        return components;
    }

    /**
     * Equals method.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o==null) {
            return false;
        }

        // A non-HierarchicalId argument throws ClassCastException rather than returning false.
        HierarchicalId id = (HierarchicalId)o;
        if (getDepth() != id.getDepth()) {
            return false;
        }
        long[] mine = getComponents();
        long[] theirs = id.getComponents();
        for(int i=0; i<mine.length; ++i) {
            if(mine[i] != theirs[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Lexigraphical sorting.
     */
    @Override
    public int compareTo(Object o)
    {
        // Compares the shared prefix component by component, then the shorter id sorts first, so
        // 1.2 < 1.2.0 < 1.3.
        HierarchicalId id = (HierarchicalId)o;
        int maxComponents;

        if (getDepth() < id.getDepth()) {
            maxComponents = getDepth();
        }
        else {
            maxComponents = id.getDepth();
        }

        long[] mine = getComponents();
        long[] theirs = id.getComponents();
        for(int i=0; i<maxComponents; ++i) {
            if(mine[i] != theirs[i]) {
                // Ok - found differing component.
                if (mine[i] < theirs[i]) {
                    return -1;
                }
                else {
                    return 1;
                }
            }
        }

        // Depths are small array lengths, so the subtraction cannot overflow.
        return getDepth() - id.getDepth();
    }

    /**
     * Returns the depth of the HI.
     */
    public int getDepth()
    {
        return components.length;
    }
    
    @Override
    public int hashCode() {
        // Only the first component is hashed, so equal ids hash alike; a zero-length array throws.
        return (int)(components[0] % Integer.MAX_VALUE);
    }

    //----------------------------------------
    // Utils
    //----------------------------------------

    /**
     * Return descriptive string of this HI.
     */
    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        for(int i=0; i<components.length; ++i) {
            if(i>0) {
                buf.append('.');
            }

            // Just java long to string...
            buf.append(components[i]);
        }
        return buf.toString();
    }

    /**
     * Evaluates if a string is a valid hierarcical Id representation.
     */
    public static boolean isValid(String hid)
    {
        boolean hadNum = false;
        String seperatorStr = String.valueOf(SEPERATOR);
        // Separators come back as tokens so adjacent or leading dots can be detected.
        StringTokenizer toks = new StringTokenizer(hid,
            seperatorStr, true);
        while (toks.hasMoreTokens()) {
            String tok = toks.nextToken();
            if(tok.equals(seperatorStr)) {
                // Two seperators cannot be adjacent
                // and have to have at least one number
                // inbetween.
                if(hadNum == false) {
                    return false;
                }
                else {
                    hadNum = false;
                }
            }
            else {
                if(!allDigits(tok)) {
                    return false;
                }
                else {
                    hadNum = true;
                }
            }
        }

        // A trailing dot or the empty string returns false; digit runs are not checked
        // against the long range.
        return hadNum;
    }

    /**
     * Checks that a string is composed of only digits.
     */
    private static boolean allDigits(String chk)
    {
        for(int i=0; i<chk.length(); ++i) {
            // Character.isDigit also accepts non-ASCII digits.
            if (!Character.isDigit(chk.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Parse a string into an hierarchical ID.
     */
    public static HierarchicalId parse(String str)
        throws ExNotHierarchicalId
    {
        if (str==null) {
            return null;
        }

        // A null from tryParse becomes an exception; null input still returns null.
        HierarchicalId res = tryParse(str);
        if (res==null) {
            throw new ExNotHierarchicalId(str);
        }

        return res;
    }

    /**
     * Try to parse the string as an Id, null if not possible.
     */
    public static HierarchicalId tryParse(String str)
    {
        if (str==null) {
            return null;
        }

        return parseRecursive(str);
    }

    /**
     * Recursively scans down, until the end is parsed.
     * It expects in the hierarical string from the end.
     */
    private static HierarchicalId parseRecursive(String str)
    {
        HierarchicalId parent = null;

        // We have to work 'backwards'
        int sepPos = str.lastIndexOf(SEPERATOR);
        if(sepPos != -1) {
            String parentStr = str.substring(0, sepPos);
            // Parses the prefix first so components are appended in order, e.g. "1.2.3" is parsed
            // as 1.2, then 3.
            parent = parseRecursive(parentStr);
            if (parent == null) {
                return null;
            }
            str = str.substring(sepPos + 1, str.length());
        }

        try {
            // Long.parseLong rejects empty or overflowing components, returning null for this id.
            long selfComponent  = Long.parseLong(str);
            // A prefix that failed to parse has already returned null, so "x.5" yields null.
            return new HierarchicalId(parent, selfComponent);
        }
        catch (Throwable t) {
            return null;
        }
    }

    private long[] components;
    private static final char SEPERATOR ='.';

    /**
     * Signals that a string is not a valid hierarchical id.
     */
    public static class ExNotHierarchicalId extends Exception
    {
        public ExNotHierarchicalId(String str)
        {
            super("Not a hierarchical id: " + str);
        }
    }
}

/*
 * Mutable token node with public fields, chained through next; prints as its label.
 */
package archive;

public class ParseToken
{
    public int start;
    public int end;
    public int kind;
    public String label;
    public ParseToken next;
    
    @Override
    public String toString()
    {
        return label;
    }
}

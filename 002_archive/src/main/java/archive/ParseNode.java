/*
 * Holds a parse node's kind, token, index and parent link as public fields.
 */
package archive;

final
public class ParseNode {

    public int kind;
    public Token token;
    public int index;
    public ParseNode parent;

}

/*
 * Shifts each character of an array up by 13 and back down.
 */
package archive;

public class Rot13 {

    /**
     * Changes the given array in place and returns that same array; 'A' (65) becomes 'N' (78).
     */
    public static char[] encode(char[] content) {
        int i;
        int key = 13;

        for (i = 0; i < content.length; i++) {
            content[i] = (char) (content[i] + key);
        }
        return content;
    }

    /**
     * Leaves the input untouched and returns a shifted copy.
     */
    public static char[] decode(char[] content) {
        char[] output = new char[content.length];
        System.arraycopy(content, 0, output, 0, content.length);

        for (int i = 0; i < content.length; i++) {
            output[i] = (char) (content[i] - 13);
        }
        return output;
    }

}

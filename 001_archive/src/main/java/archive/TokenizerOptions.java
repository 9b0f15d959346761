/*
 * Flags that steer Tokenizer splitting; every flag starts false.
 */
package archive;

public class TokenizerOptions {

    public boolean splitOnHyphen = false;
    public boolean keepTrailingHyphen = false;
    public boolean keepAsterisk = false;
    public boolean keepNumeric = false;

}

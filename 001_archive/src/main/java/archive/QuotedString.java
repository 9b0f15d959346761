/*
 * Pairs a string with a flag. toString wraps the value in double quotes when the flag is set and
 * does not escape quotes already inside the value.
 */
package archive;

public class QuotedString {
    private String value;
    private boolean quoted;

    public QuotedString(String value, boolean quoted) {
        this.value = value;
        this.quoted = quoted;
    }

    public boolean isQuoted() {
        return this.quoted;
    }

    public String getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        if (this.quoted) {
            return "\"" + this.value + "\"";
        }
        return this.value;
    }
}

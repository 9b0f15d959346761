package archive;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a glob into a regex, with * as any run of characters and ? as one character. Every other
 * character is matched literally.
 */
public class GlobFileFilter {

    private String pattern;
    private Pattern regex;

    public GlobFileFilter(String globPattern) {
        this.pattern = globPattern;
        StringBuilder regexp = new StringBuilder();
        for (char c : globPattern.toCharArray()) {
            if (c == '*') {
                regexp.append(".*");
            } else if (c == '?') {
                regexp.append('.');
            } else {
                // Quoting each character keeps regex metacharacters such as . and + literal.
                regexp.append(Pattern.quote(String.valueOf(c)));
            }
        }
        regex = Pattern.compile(regexp.toString());
    }

    public String getPattern() {
        return this.pattern;
    }

    /**
     * This method tests the name of a file to see if it matches the
     * pattern that this object is controlling.
     * <p>
     * In essence, this method treats the pattern as a glob instead
     * of a regex.
     *
     * @param f The File to be tested.
     * @return true when file is accepted, false when not.
     */
    public boolean matches(File f) {
        Matcher m = regex.matcher(f.getName());
        // matches() requires the whole name to match, so "*.txt" accepts "a.txt" but not
        // "a.txt.bak".
        return m.matches();

    }

}

package archive;

/**
 * Provides the means for breaking a text value into words
 */
public class WordBreaker {

    /**
     * The default set of options
     */
    public static final WordBreakOptions DEFAULT_OPTIONS = new WordBreakOptions();

    /**
     * Parse the text value into words
     * 
     * @param value
     *            The character sequence to be parsed
     * @param visitor
     *            The visitor to be invoked as words are yielded
     */
    public static void breakWords(String value, WordVisitor visitor,
            WordBreakOptions options) {

        // Covers the whole string. A null value throws here.
        WordBreaker.breakWords(value, visitor, 0, value.length(), options);
    }

    /**
     * Parse the text value into words starting at an offset
     * 
     * @param value
     *            The character sequence to be parsed
     * @param visitor
     *            The visitor to be invoked as words yielded
     */
    public static void breakWords(String value, WordVisitor visitor,
            int start, int end, WordBreakOptions options) {

        // Normalize the end
        if (end > value.length()) {
            // The end is clamped to the string length. The start is not checked, so a start
            // outside the string throws.
            end = value.length();
        }

        // Initialize the starting offset to the beginning
        int offset = start;

        // Scan through the text characters as long as we have not reached the
        // end
        while (offset < end) {

            // Get the next code point
            int codePoint = value.codePointAt(offset);

            // We need the length of the code point
            int length = Character.charCount(codePoint);

            // Initially presume this code point will not establish a new word
            boolean newWord = false;

            // Is this code point a member of a CJK (Chinese, Japanese, or
            // Korean)
            // writing system?
            if (isCjk(codePoint) == true) {

                // This is a code point that will begin a new word
                newWord = true;

                // Output any preceding word
                if ((start < offset)
                        && (visitWord(value.substring(start, offset), visitor,
                                start, options) == false)) {
                    return;
                }

                // Output this code point as a word
                if (visitWord(value.substring(offset, offset + length), visitor,
                        offset, options) == false) {
                    return;
                }

            } else if ((options.hyphenated) && (isHyphen(codePoint) == true)) {

                // If this is the first character then we cannot possibly be
                // inside a word and therefore we cannot be hyphenated
                if (start == offset) {

                    newWord = true;

                } else {

                    // Are we at the end of the text? If so, then we cannot be
                    // hyphenated
                    int next = offset + length;
                    // A hyphen at the very end cannot join two parts. The preceding word is output
                    // only when trailingHyphen is set; otherwise moving start past it drops that
                    // word.
                    if (next == value.length()) {

                        newWord = true;

                        if (options.trailingHyphen == true) {

                            // We are not hyphenated and this code point is to
                            // be treated as a delimiter. Output any word
                            // preceding the hyphen
                            if (visitWord(value.substring(start, offset),
                                    visitor, start, options) == false) {
                                return;
                            }
                        }

                    } else {

                        // If the code point following this hyphen is a word
                        // separator, then we cannot be hyphenated
                        int word = value.codePointAt(next);
                        // For example, "foo- bar" ends the word "foo" at the hyphen.
                        if (isSeparator(word) == true) {

                            newWord = true;

                            // Output any word preceding the hyphen
                            if ((start < offset)
                                    && (visitWord(value.substring(start,
                                            offset), visitor, start, options) == false)) {
                                return;
                            }
                        }
                    }
                }

            } else if (options.wildcard && isAsterisk(codePoint)) {
                // ignore
            } else if (isSeparator(codePoint) == true) {

                newWord = true;

                // Output any word preceding the separator
                if ((start < offset)
                        && (visitWord(value.substring(start, offset), visitor,
                                start, options) == false)) {
                    return;
                }
            }

            // Update the offset standing at the end of this code point
            offset += length;

            // Is a starter word established when this code point was seen?
            if (newWord == true) {

                // Advance the starting offset as we are now no longer inside a
                // word
                start = offset;
            }
        }

        // If a word is still outstanding at the end of the text value, output
        // it
        if (start < end) {
            // The visitor's result is ignored because no text is left to scan.
            visitWord(value.substring(start, end), visitor, start, options);
        }
    }

    /**
     * Returns false only when the visitor asks to stop. A skipped numeric word counts as
     * "continue".
     */
    private static boolean visitWord(String image, WordVisitor visitor,
            int sequence, WordBreakOptions options) {

        /*
         * Return if we are not processing numbers
         */
        if (options.numeric == false) {

            /*
             * Do not call the visitor if this word is solely a number as
             * configured by the options.
             */
            if (WordBreaker.isNumeric(image) == true) {
                return true;
            }
        }

        /*
         * Invoke the visitor with the normalized (lower case) word
         */
        return visitor.accept(image.toLowerCase(), sequence);
    }

    /**
     * Indicates whether the token is numeric, that is, consists of digits with
     * an optional 'x' or 'X' as its second character
     * 
     * @return true If the token is numeric, else false
     */
    public static boolean isNumeric(String token) {

        // For example, "123" and "0x12" count as numeric, while "12a" and "0xff" do not, since
        // only decimal digits are accepted after the "x".
        for (int i = 0; i < token.length(); i++) {
            if (!Character.isDigit(token.codePointAt(i))) {
                if (i == 1) {
                    char c = token.charAt(i);
                    if (c == 'x' || c == 'X') {
                        continue;
                    }
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Collect the set of words in a text value as a standard Java Set object
     * with no limit in the size of words gathered
     * 
     * @param value
     *            The text value to be parsed for words
     * 
     * @return A set containing zero or more words
     */
    public static java.util.Set collectWords(String value) {
        // Uses the default options, so hyphens, asterisks and numbers all act as delimiters or are
        // skipped.
        return collectWords(value, 0, Integer.MAX_VALUE);
    }

    /**
     * Collect the set of words in a text value as a standard Java Set object
     * with a limit in the size of words to be collected
     * 
     * @param value
     *            The text value to be parsed for words
     * 
     * @param minimumSize
     *            The minimum acceptable length of a word
     * 
     * @param maximumSize
     *            The maximum acceptable length of a word
     * 
     * @return A set containing zero or more words
     */
    public static java.util.Set collectWords(String value, int minimumSize,
            int maximumSize) {

        return collectWordsWith(value, minimumSize, maximumSize,
                WordBreaker.DEFAULT_OPTIONS);
    }

    /**
     * Collect the set of words in a text value as a standard Java Set object
     * with a limit in the size of words to be collected
     * 
     * @param value
     *            The text value to be parsed for words
     * 
     * @param minimumSize
     *            The minimum acceptable length of a word
     * 
     * @param maximumSize
     *            The maximum acceptable length of a word
     * 
     * @param options
     *            An options instance
     * 
     * @return A set containing zero or more words
     */
    public static java.util.Set collectWordsWith(String value, int minimumSize,
            int maximumSize, WordBreakOptions options) {

        // Construct a word collector using the size specifications of interest
        WordCollector collector = new WordCollector(minimumSize, maximumSize);

        // Parse this text using the word collector. Fill the caller's set with
        // words
        WordBreaker.breakWords(value, collector, options);

        // Return the collector word set. This may be null
        return collector.getWords();
    }

    /**
     * Interpret a Unicode code point as a member of a CJK (Chinese, Japanese,
     * or Korean) writing system.
     * 
     * @param codePoint
     *            The Unicode code point to be evaluated
     * 
     * @return yes if the code point is for a member of a CJK writing system,
     *         else no
     */
    private static boolean isCjk(int codePoint) {

        /*
         * 11. Hangul Jamo U+1100 (4352) to U+11FF (4607) Yes
         */
        if ((codePoint >= 0x1100) && (codePoint <= 0x11ff)) {
            return true;
        }

        /*
         * None of the code points up to this point are CJK
         */
        if (codePoint < 0x2e80) {
            return false;
        }

        /*
         * 12. CJK Radicals Supplement U+2E80 (11904) to U+2EFF (12031) Yes
         */
        if ((codePoint >= 0x2e80) && (codePoint <= 0x2eff)) {
            return true;
        }

        /*
         * 13. Kangxi Radicals U+2F00 (12032) to U+2FDF (12255) Yes
         */
        if ((codePoint >= 0x2f00) && (codePoint <= 0x2fdf)) {
            return true;
        }

        /*
         * 14. Ideographic Description Characters U+2FF0 (12272) to U+2FFF
         * (12287) Yes
         */
        if ((codePoint >= 0x2ff0) && (codePoint <= 0x2fff)) {
            return true;
        }

        /*
         * 15. CJK Symbols, Japanese punctuation U+3000 (12288) to U+303F
         * (12351) Yes
         */
        if ((codePoint >= 0x3000) && (codePoint <= 0x303f)) {
            return true;
        }

        /*
         * 16. Japanese Hiragana U+3040 (12352) to U+309F (12447) Yes
         */
        if ((codePoint >= 0x3040) && (codePoint <= 0x309f)) {
            return true;
        }

        /*
         * 17. Japanese Katakana U+30A0 (12448) to U+30FF (12543) Yes
         */
        if ((codePoint >= 0x30a0) && (codePoint <= 0x30ff)) {
            return true;
        }

        /*
         * 18. Bopomofo U+3100 (12544) to U+312F (12591) Yes
         */
        if ((codePoint >= 0x3100) && (codePoint <= 0x312f)) {
            return true;
        }

        /*
         * 19. Hangul Compatability Jamo U+3130 (12592) to U+318F (12687) Yes
         */
        if ((codePoint >= 0x3130) && (codePoint <= 0x318f)) {
            return true;
        }

        /*
         * 20. Kanbun U+3190 (12688) to U+319F (12703) Yes
         */
        if ((codePoint >= 0x3190) && (codePoint <= 0x319f)) {
            return true;
        }

        /*
         * 21. ?? U+31a0 (12704) to U+31bf (12735) Yes
         */
        if ((codePoint >= 0x31a0) && (codePoint <= 0x31bf)) {
            return true;
        }

        /*
         * 22. CJK Strokes U+31c0 (12736) to U+31ef (12783) Yes
         */
        if ((codePoint >= 0x31c0) && (codePoint <= 0x31ef)) {
            return true;
        }

        /*
         * 23. Japanese Katakana Phonetic Extensions U+31f0 (12784) to U+31ff
         * (12799) Yes
         */
        if ((codePoint >= 0x31f0) && (codePoint <= 0x31ff)) {
            return true;
        }

        /*
         * 24. Enclosed CJK Letters and Months U+3200 (12800) to U+32ff (13055)
         * Yes
         */
        if ((codePoint >= 0x3200) && (codePoint <= 0x32ff)) {
            return true;
        }

        /*
         * 25. CJK Compatibility U+3300 (13056) to U+33ff (13311) Yes
         */
        if ((codePoint >= 0x3300) && (codePoint <= 0x33ff)) {
            return true;
        }

        /*
         * 26. CJK Unified Ideographs Extension A U+3400 (13312) to U+4DFF
         * (19967) Yes
         */
        if ((codePoint >= 0x3400) && (codePoint <= 0x4dff)) {
            return true;
        }

        /*
         * 27. Yi U+4000 (16384) to U+A4CF (42127) Yes
         */
        if ((codePoint >= 0x4000) && (codePoint <= 0xa4cf)) {
            return true;
        }

        /*
         * 28. CJK Unified Ideographs U+4E00 (19968) to U+9FFF (40959) Yes
         */
        if ((codePoint >= 0x4e00) && (codePoint <= 0x9fff)) {
            return true;
        }

        /*
         * 29. Hangul Syllables U+AC00 (44032) to U+D7AF (55215) Yes
         */
        if ((codePoint >= 0xac00) && (codePoint <= 0xd7af)) {
            return true;
        }

        /*
         * 30. Yi Radical U+A490 (42128) to U+A4CF (42191) Yes
         */
        if ((codePoint >= 0xa490) && (codePoint <= 0xa4cf)) {
            return true;
        }

        /*
         * 35. CJK Compatibility Ideographs U+F900 (63744) to U+FAFF (64255)
         * Yes
         */
        if ((codePoint >= 0xf900) && (codePoint <= 0xfaff)) {
            return true;
        }

        /*
         * 36. CJK Compatibility Forms U+FE30 (65072) to U+FE4F (65103) Yes
         */
        if ((codePoint >= 0xfe30) && (codePoint <= 0xfe4f)) {
            return true;
        }

        /*
         * 37. CJK Unified Ideographs Extension B U+20000 (131072) to U+2A6DF
         * (173791) Yes
         */
        if ((codePoint >= 0x20000) && (codePoint <= 0x2a6df)) {
            return true;
        }

        /*
         * 39. CJK Compatibility Ideographs Supplement U+2F800 (194560) to
         * U+2FA1F (195103) Yes
         */
        if ((codePoint >= 0x2f800) && (codePoint <= 0x2fa1f)) {
            return true;
        }

        /*
         * The code point is not known to be a CJK
         */
        return false;
    }

    /**
     * Interpret a Unicode code point as the hyphen '-' character
     * 
     * @param codePoint
     *            The Unicode code point to be evaluated
     * 
     * @return yes if the code point is '-', else no
     */
    private static boolean isHyphen(int codePoint) {

        if (codePoint == 0x2D) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Interpret a Unicode code point as the asterisk '*' character
     * 
     * @param codePoint
     *            The Unicode code point to be evaluated
     * 
     * @return yes if the code point is '*', else no
     */
    private static boolean isAsterisk(int codePoint) {

        if (codePoint == 0x2A) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Interpret a Unicode code point as a word separator, that is, any code
     * point other than a letter, a digit or the underscore '_'.
     * 
     * @param codePoint
     *            The Unicode code point to be evaluated
     * 
     * @return yes if the code point is a word separator, else no
     */
    private static boolean isSeparator(int codePoint) {

        // The underscore is treated as part of a word, so "foo_bar" stays one word.
        if (codePoint == 0x5F) {
            return false;
        }

        // Letters and digits are part of a word
        if (Character.isLetterOrDigit(codePoint)) {
            return false;
        }

        // All other characters, including punctuation, will be treated as
        // word separators
        return true;
    }
}

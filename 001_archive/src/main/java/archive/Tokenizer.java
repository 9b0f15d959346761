package archive;

import java.util.Set;

/**
 * Splits the input into words.
 *
 */

public class Tokenizer {

    /**
     * Breaks a string into words and passes them to the visitor.
     */

    public static void split(String text, WordVisitor visitor,
                             TokenizerOptions options) {
        // Covers the whole string; a null text throws.
        split(text, visitor, 0, text.length(), options);
    }

    /**
     * Breaks the part of a string between start and length (an end
     * position) into words and passes them to the visitor.
     */

    public static void split(String txt, WordVisitor out,
                             int start, int length,
                             TokenizerOptions options) {
        // length is an end index, clamped to the text: split("abc", v, 1, 10, o) scans positions 1
        // and 2.
        if ( length > txt.length() )
            length = txt.length();
        int wordStart = start;
        // Steps by code point so surrogate pairs stay together; wordStart marks where the pending
        // word began.
        for (int i=start; i<length; /**/) {
            int codePoint = txt.codePointAt(i);
            int delta = Character.charCount(codePoint);
            boolean found = false;
            // check if it is a CJK ideogram. These are easy to tokenize;
            // just send one character at a time.
            if ( isCjk(codePoint) ) {
                found = true;
                // Any word in progress is flushed before the ideogram itself is sent as a
                // one-character word.
                if ( wordStart < i ) {
                    String word = txt.substring(wordStart, i);
                    if ( !emitWord(word, out, wordStart, options) )
                        return;
                }
                String word = txt.substring(i, i+delta);
                // A false return from the visitor stops splitting at once.
                if ( !emitWord(word, out, i, options) )
                    return;
            }
            // check if it is an intra-word hyphen
            else if ( options.splitOnHyphen && isHyphen(codePoint) ) {
                // A hyphen at the start of a word is dropped.
                if ( wordStart == i )
                    found = true;
                else {
                    // this is not the first character in the word,
                    // the next character must be a separator for this
                    // character to be a valid inter-word separator...
                    int nextPos = i+delta;
                    // A hyphen followed by a word character stays inside the word: "e-mail" is one
                    // word, while "well- known" gives "well" and "known".
                    if ( nextPos == txt.length() ) {
                        found = true;
                        // a hyphen at the very end of the text ends the word;
                        // the word is only emitted when keepTrailingHyphen is set.
                        if ( options.keepTrailingHyphen ) {
                            String word = txt.substring(wordStart, i);
                            if ( !emitWord(word, out, wordStart, options) )
                                return;
                        }
                    }
                    else {
                        int nextCodePoint = txt.codePointAt(nextPos);
                        if ( isSeparator(nextCodePoint) ) {
                            found = true;
                            if ( wordStart < i ) {
                                String word = txt.substring(wordStart, i);
                                if ( !emitWord(word, out, wordStart, options) )
                                    return;
                            }
                        }
                    }
                }
            }
            else if ( options.keepAsterisk && isAsterisk(codePoint) ) {
                // With keepAsterisk, "foo*" stays one word; otherwise the asterisk acts as a
                // separator.
                found = false;
            }
            else if ( isSeparator(codePoint) ) {
                found = true;
                if ( wordStart < i ) {
                    String word = txt.substring(wordStart, i);
                    if ( !emitWord(word, out, wordStart, options) )
                        return;
                }
            }
            i += delta;
            if ( found )
                wordStart = i;
         }
        // The final word is emitted; its visitor result is ignored since scanning is over.
        if (wordStart < length) {
            String tail = txt.substring(wordStart, length);
            emitWord(tail, out, wordStart, options);
        }
    }

    private static boolean emitWord(String word, WordVisitor out, int position,
                                    TokenizerOptions options) {
        // Numeric words are skipped unless keepNumeric, yet count as accepted so splitting goes
        // on; kept words are lowercased.
        if ( !options.keepNumeric && isNumeric(word) ) return true;
        else return out.accept(word.toLowerCase(), position);
    }

    /**
     * True for all digits with an optional x or X second: "12" and "0x1" qualify, "0xff" does not;
     * an empty string counts as numeric.
     */
    public static boolean isNumeric(String word) {
        for (int i = 0; i < word.length(); i++) {
            int ch = word.codePointAt(i);
            if ( !Character.isDigit(ch) ) {
                if (i == 1) {
                    char c = word.charAt(i);
                    if (c == 'x' || c == 'X')
                        continue;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Splits text into words, discarding duplicates and punctuation.
     */

    public static Set tokenize(String text) {
        // No length limits: from 0 to Integer.MAX_VALUE.
        return tokenize(text, 0, Integer.MAX_VALUE);
    }

    /**
     * Splits text into words, discarding duplicates and punctuation
     * while discarding words outside the given length-range.
     */

    public static Set tokenize(String input, int minLength, int maxLength) {
        return tokenize(input, minLength, maxLength, defaultOptions);
    }

    /**
     * Splits text into words, discarding duplicates and punctuation while
     * discarding words outside the given length-range.
     */

    public static Set tokenize(String input,
                               int minLength,
                               int maxLength,
                               TokenizerOptions options) {
        WordCollector dest = new WordCollector(minLength, maxLength);
        split(input, dest, options);
        // Null, not an empty set, when no word was kept.
        return dest.getWords();
    }

    /**
     * CJK symbols and punctuation are included, so they come out as one-character words rather
     * than acting as separators.
     */
    private static boolean isCjk(int ch) {
        if ((ch>=0x1100) && (ch<=0x11FF)) return true;  // Hangul Jamo
        if (ch < 0x2E80) return false;
        if ((ch>=0x2E80) && (ch<=0x2EFF)) return true;  // CJK Radicals Sup.
        if ((ch>=0x2F00) && (ch<=0x2FDF)) return true;  // Ideographic Desc. Chars
        if ((ch>=0x2FF0) && (ch<=0x2FFF)) return true;  // Ideographic Desc. Chars
        if ((ch>=0x3000) && (ch<=0x303F)) return true;  // CJK Sym. & Punct.
        if ((ch>=0x3040) && (ch<=0x309F)) return true;  // Hiragana
        if ((ch>=0x30A0) && (ch<=0x30FF)) return true;  // Katakana
        if ((ch>=0x3100) && (ch<=0x312F)) return true;  // Bopomofo
        if ((ch>=0x3130) && (ch<=0x318F)) return true;  // Hangul Compat. Jamo
        if ((ch>=0x3190) && (ch<=0x319F)) return true;  // Kanbun
        if ((ch>=0x31A0) && (ch<=0x31BF)) return true;  // Bopomofo ext.
        if ((ch>=0x31C0) && (ch<=0x31EF)) return true;  // CJK Strokes
        if ((ch>=0x31F0) && (ch<=0x31FF)) return true;  // Katakana Phonetic Ext.
        if ((ch>=0x3200) && (ch<=0x32FF)) return true;  // Enclosed CJK
        if ((ch>=0x3300) && (ch<=0x33FF)) return true;  // CJK Compatability
        if ((ch>=0x3400) && (ch<=0x4DFF)) return true;  // CJK Ideographs Ext. A
        if ((ch>=0x4000) && (ch<=0xA48F)) return true;  // Yi
        if ((ch>=0x4E00) && (ch<=0x9FFF)) return true;  // CJK Ideographs
        if ((ch>=0xAC00) && (ch<=0xD7AF)) return true;  // Hangul Syllables
        if ((ch>=0xA490) && (ch<=0xA4CF)) return true;  // Yi Radicals
        if ((ch>=0xF900) && (ch<=0xFAFF)) return true;  // CJK Compat. Ideographs
        if ((ch>=0xFE30) && (ch<=0xFE4F)) return true;  // CJK Compat. Forms
        if ((ch>=0x20000) && (ch<=0x2A6DF)) return true;  // CJK Ideogram Ext. B
        if ((ch>=0x2F800) && (ch<=0x2FA1F)) return true;  // CJK Ideograms Sup.
        return false;
    }

    private static boolean isHyphen(int ch) {
        if ( ch == '-'  ) return true;
        return false;
    }

    private static boolean isAsterisk(int ch) {
        if ( ch == '*' ) return true;
        return false;
    }

    private static boolean isSeparator(int ch) {
        // Underscore counts as a word character: "foo_bar" is one word.
        if ( ch == '_') return false;
        if (Character.isLetterOrDigit(ch))
            return false;
        else
            return true;
    }

    /**
     * All options off.
     */
    public static final TokenizerOptions defaultOptions = new TokenizerOptions();

}

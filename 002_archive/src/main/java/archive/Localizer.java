/*
 * Returns the input unchanged when no translator is set or when the translator returns null.
 */
package archive;

public class Localizer {
    private static Translator translator = null;

    public static String translate (String s) {
        if (translator == null)
            return s;
        String translated = translator.translate(s);
        if (translated == null)
            return s;
        return translated;
    }
}

/*
 * Maps a string; when it returns null, Localizer keeps the original.
 */
package archive;

public interface Translator {
    public String translate (String s);
}

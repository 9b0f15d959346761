/*
 * Maps a string to its translation; Translations.translate keeps the original whenever this
 * returns null.
 */
package archive;

public interface Translator {
	public String translate(String value);
}

package archive;

/**
 * This class translates strings using an optional translator
 */
public class Translations {
	/**
	 * Stays null unless it is set, so by default translate returns its input unchanged.
	 */
	private static Translator translator = null;

	/**
	 * Look in the translator for a replacement and return that.  Otherwise just continue...
	 */
	public static String translate(String value) {
		if (translator == null) {
			return value;
		}
		// A translator signals no replacement by returning null.
		String tvalue = translator.translate(value);
		//if tvalue is null, then do not do any translation
		if (tvalue == null) {
			return value;
		}
		return tvalue;
	}
}

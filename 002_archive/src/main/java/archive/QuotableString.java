/*
 * Text plus a flag; toString wraps the text in double quotes when flagged, without escaping quotes
 * inside it.
 */
package archive;

public class QuotableString {
	private String text;
	private boolean quoted;
	
	public QuotableString(String text, boolean quoted) {
		this.text = text;
		this.quoted = quoted;
	}
	
	public boolean isQuoted() {
		return quoted;
	}
	
	public String getText() {
		return text;
	}

	public String toString() {
		return quoted ? "\"" + text + "\"" : text;
	}
}

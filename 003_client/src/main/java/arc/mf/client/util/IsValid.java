/*
 * A Validity that always passes with no reason; share INSTANCE.
 */
package arc.mf.client.util;

public class IsValid implements Validity {

	public static final IsValid INSTANCE = new IsValid();

	public boolean valid() {
		return true;
	}

	public String reasonForIssue() {
		return null;
	}
}

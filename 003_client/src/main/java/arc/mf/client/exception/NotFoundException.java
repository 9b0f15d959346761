/*
 * Tells whether a throwable is an ExServiceError that is, or was caused by, the not-found error
 * type named in TYPE.
 */
package arc.mf.client.exception;

import arc.mf.client.ExServiceError;

public class NotFoundException {

	public static final String TYPE = "arc.exception.NotFoundException";

	public static boolean is(Throwable t) {
		if (t instanceof ExServiceError) {
			ExServiceError ese = (ExServiceError) t;
			if (ese.isOrCausedBy(NotFoundException.TYPE)) {
				return true;
			}
		}
		return false;
	}
}

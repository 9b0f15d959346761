package archive;

/**
 * A predicate over arbitrary objects.
 */
public abstract class ObjectMatcher {

	public abstract boolean matches(Object target);

	/**
	 * Calls matches, throwing whatever Exceptions.wrap makes of any failure.
	 */
	public boolean matchesSafely(Object target) {
		try {
			return matches(target);
		} catch (Throwable t) {
			throw Exceptions.wrap(t);
		}
	}
}

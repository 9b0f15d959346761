package arc.mf.client.util;

/**
 * A function that evaluates to a boolean value.
 * 
 * @param <I>
 */
public abstract class Predicate<I> {

	public Predicate() {
	}

	/**
	 * Evaluate the predicate.
	 * 
	 * @param i Value of function domain, e.g. month number that ranges from January=1 to December=12.
	 * @return Evaluation of the predicate, e.g. true=summer.
	 */
	public boolean eval(I i) {
		// Any Throwable from doEval is rethrown unchecked, so eval declares none.
		try {
			return doEval(i);
		} catch (Throwable t) {
			throw ThrowableUtil.rethrowAsUnchecked(t);
		}
	}
	
	protected abstract boolean doEval(I i) throws Throwable;
}

package arc.mf.client.future;

import arc.mf.client.util.ClassUtil;
import arc.mf.client.util.UnhandledException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base of the asynchronous unit of work. A future runs once, moving from FUTURE to GOING and
 * ending in ARRIVED, ERROR or ABORTED. Futures can be chained through a single past future, and a
 * chain is always started from its root, the epoch.
 */
public abstract class Future<T> implements HasFuture<T> {

	// -------------------------------------------------------------
	// Exceptions
	// -------------------------------------------------------------
	public static class ExNotArrivedAtFuture extends Throwable {
		public ExNotArrivedAtFuture() {
			super("The future has not completed its work");
		}
	}

	public static class ExAlreadyArrivedAtFuture extends RuntimeException {
		public ExAlreadyArrivedAtFuture() {
			super("The future has already arrived");
		}
	}

	public static class ExAborted extends Throwable {
		// A singleton
		public static final ExAborted INSTANCE= new ExAborted();

		public ExAborted() {
			super("The future was explicitly aborted");
		}
	}

	// -------------------------------------------------------------
	// State machine
	// -------------------------------------------------------------
	public enum State {
		FUTURE,         // The future has not started
		GOING,          // The future is being serviced
		ARRIVED,        // The future has succeeded and the result is available (no error)
		ERROR,          // An error was detected but it is not an abort and the future has finished
		ABORT_PENDING,  // In the process of aborting
		ABORTED         // The future has aborted
	};

	// -------------------------------------------------------------
	// Debug support
	// -------------------------------------------------------------
	private static boolean DEBUG_ALL = false;

	// -------------------------------------------------------------
	// Fields
	// -------------------------------------------------------------
	
	// The parent or past future in a chain.
	private Future _pf;         // Non-null if this future has a past future

	private State _state = State.FUTURE;
	
	private T _r;               // The result or a cache of it

	private Throwable _e;       // An error or a cache of one

	private List<FutureResult<T>> _rs;     // The listeners

	
	private String _name;
	
	private boolean _debug = DEBUG_ALL;

	// -------------------------------------------------------------
	// Public client interface
	// -------------------------------------------------------------

	/**
	 * Programmatically starts the future.
	 * Not to be used by consuming code. It will be called automatically once 
	 * the future is ready to begin its work.   Subclasses are free to override 
	 * this method and it is perfectly acceptable for this method to simply
	 * trigger an aysnchronous activity and return - unlike with doFutureWork().
	 * Is a noop if the future is already in the GOING, ARRIVED, ERROR or ABORT states.
	 */
	public Future<T> go() {
		// Only ever start process with epoch. Eg. In a chain A->B->C, call method on C will begin with A
		// (the epoch)
		Future epoch = epoch();   // This could be me 
		// Starting from the epoch means calling go() on the last future of a chain runs the chain
		// in order rather than skipping its predecessors.
		return epoch.selfGo();
	}

	public Future<T> selfGo() {
		if (_debug) { System.out.println(this + ".go() in state " + _state); }
		switch (_state) {
		case GOING:
		case ARRIVED:
		case ERROR:
		case ABORT_PENDING:
		case ABORTED:
			return this;
		case FUTURE:
			try {
				// The state is set to GOING before the work starts, so a re-entrant go() from
				// inside doFutureWork is a no-op and the work cannot start twice.
				_state = State.GOING;
				doFutureWork();             // Subclasses start operation, assuming not already started
			} catch (Throwable t) {
				// A throw from doFutureWork ends the future in ERROR and is reported through the
				// listeners, never to the caller of go().
				setError(t);
			}
			break;
		}
		return this;
	}

	/**
	 * Set the state
	 * @param s
	 */
	protected void setState(State s) {
		if (_debug) { System.out.println(this +".setState("+s+")"); }
		_state = s;
	}

	public Future<T> future() {
		return this;
	}

	/**
	 * Subclasses implement asynchronous activity that will lead
	 * to the future being fulfilled.  They may NOT throw an exception, 
	 * otherwise the future is directly transitioned into the ERROR
	 * state - the future is essentially a unit of work and if any part of
	 * that work fails, it's over.
	 * Related methods are protected and not meant to be used outside of the context
	 * of doFutureWork(). Do not start asynchronous activity in constructors!
	 * @throws Throwable
	 */
	protected abstract void doFutureWork() throws Throwable;

	/**
	 * Check whether the future has arrived.
	 * 
	 * @return true if the future has succeeded with a result.
	 */
	public boolean hasArrived() {
		return _state.equals(State.ARRIVED);
	}

	protected boolean isGoing() {
		return _state == State.GOING;
	}

	/**
	 * Provides a signal to resource reservation chaining mechanism.
	 * Defaults to true.  Note that 
	 * returning true only indicates that the future and its sub-futures should
	 * _not_ be multiplexed, not that temporal separation or exclusive use has 
	 * been guaranteed.
	 * 
	 * Most people should _not_ override this method!
	 * 
	 * @return Whether this future(chain) should be exclusive
	 */
	public boolean isExclusive() {
		return true;
	}

	/**
	 * Interleavable resources will not call this method and may
	 * safely ignore it. Those that do reserve a resource will have
	 * to be smart enough, or specialized enough, to give up that
	 * reservation here.  Implemented here for Future chain convenience.
	 */
	public void leave() {}

	public T result() throws Throwable {
		// The error is checked before the state, so an aborted future throws ExAborted here rather
		// than ExNotArrivedAtFuture.
		if(_e != null) {
			throw _e;
		}
		if (!_state.equals(State.ARRIVED)) {
			if(_debug) { System.out.println(this +" throw NotArrived"); }
			throw new ExNotArrivedAtFuture();
		}
		return _r;
	}

	/**
	 * Get a handle to the error associated with this future, if any.  
	 * @return  The error (as a concrete Throwable subtype) of the
	 *          future, null if there was none.
	 *          
	 */
	public Throwable error() {
		return _e;
	}

	/**
	 * 
	 * @return Whether future has been explicitly aborted
	 */
	public boolean aborted() {
		return _state.equals(State.ABORT_PENDING)  ||  _state.equals(State.ABORTED);
	}

	// -------------------------------------------------------------
	// Abort support
	// -------------------------------------------------------------
	/**
	 * Attempt to abort the future - best efforts.
	 */
	public void abort() {
		abort(null);
	}

	/**
	 * Attempt to abort and discard the result of the future - best efforts.
	 */
	public void discard() {

	}
	
	public void abort(FutureAbortListener al) {
		// Construct a list of this future and all its past futures
		// and abort them together.
		List<Future> fs = new ArrayList();
		// The list runs from this future back to the epoch, so the whole upstream chain is aborted
		// with it.
		currentAndPastFutures(fs);
		CombinedFuture.abortAll(fs, al);
	}

	/**
	 * Collect an ordered (from the client future to the initial) list of futures
	 * @param fs
	 */
	protected void currentAndPastFutures(List<Future> fs) {
		fs.add(this);
		if (_pf != null) _pf.currentAndPastFutures(fs);
	}

	/**
	 * Attempt to abort the future.  The future can 'fail' to abort if other services have
	 * finished in the meantime.
	 * 
	 * @param al2
	 */
	protected void doAbort(final FutureAbortListener al2) {
		switch (_state) {
		case FUTURE:
			// Future was not started, just ditch it
			_state = State.ABORTED;
			break;
		case GOING:
			// Set well-defined state to continue processing in later on.
			final Future f = this;
			// ABORT_PENDING marks the abort as in progress until the abortable work calls back.
			_state = State.ABORT_PENDING;
			if (this instanceof AbortableFuture) {
				AbortableFuture af = (AbortableFuture)this;
				af.doAbortFutureWork(new FutureAbortListener() { 
					public void aborted(Outcome outcome, Throwable ae){
						// setErrorDontReport leaves the state at ERROR, so ABORTED must be set
						// after it. Listeners still receive ExAborted, but it is never reported as
						// unhandled.
						f.setErrorDontReport(Future.ExAborted.INSTANCE);
						f._state = State.ABORTED;
						al2.aborted(outcome, ae);
					}});
			} else {
				setErrorDontReport(Future.ExAborted.INSTANCE);
				_state = State.ABORTED;
			}
			break;
		default:
		}
	}

	protected void setResult(T r) {
		if (_debug) { System.out.println(this +".setResult("+r+")"); }
		// A second arrival is rejected and a result after an abort is ignored. A result set in any
		// other state overwrites that state with ARRIVED.
		if (_state == State.ARRIVED) {
			throw new ExAlreadyArrivedAtFuture();
		}
		if (_state == State.ABORTED) {
			return;
		}
		_r = r;
		_state = State.ARRIVED;
		notifyOfResult(r);
	}

	protected void setError(Throwable e) {
		setError("future operation", e);
	}

	protected void setError(Throwable e, boolean reportUnhandled) {
		setError("future operation", e, reportUnhandled);
	} 

	protected void setError(String ctx, Throwable e) {
		setError(ctx, e, true);
	}

	/**
	 * Listeners are notified first. The error is reported globally only if none of them handled it
	 * and reportUnhandled is true. An error after an abort is ignored, as a result is in setResult.
	 */
	protected void setError(String ctx, Throwable e, boolean reportUnhandled) {
		if (_debug) {
			System.err.println(this +".setError("+e.getMessage()+")"); 
			e.printStackTrace();
		} 
		if (_state == State.ABORTED) {
			return;
		}
		_e = e;
		_state = State.ERROR;
		// Report the error if not caught by any of the listeners
		if (!notifyOfError(e)&&reportUnhandled) {
			UnhandledException.report(ctx, e);
		}
	}

	protected boolean setErrorDontReport(Throwable e) {
		if (_debug) { 
			System.err.println(this +".setError("+e.getMessage()+")"); 
			e.printStackTrace();
		} 
		_e = e;
		_state = State.ERROR;
		// Returns true if at least one listener handled the error, leaving the reporting decision
		// to the caller.
		return notifyOfError(e);
	}

	protected boolean hasError() {
		return _state.equals(State.ERROR);
	}

	protected void setAborted() {
		_state = State.ABORTED;
	}

	// -------------------------------------------------------------
	// Namespace support
	// -------------------------------------------------------------

	protected boolean epochIsSelf() {
		if (_pf == null) {
			return true;
		}
		return false;
	}

	/**
	 * Return the epoch i.e. the root future that has no past chain. This should be the first future in the application sequence.
	 * @return The root future.
	 */
	protected Future epoch() {
		if (_pf == null) {
			return this;
		}
		return _pf.epoch();
	}

	// -------------------------------------------------------------
	// Listener support
	// -------------------------------------------------------------

	protected void setPastFuture(Future f) {
		// A chain is a single line back to its epoch, so a second past future would make epoch()
		// ambiguous.
		if (_pf != null) {
			throw new AssertionError("A future can only have one past");
		}
		_pf = f;
	}

	/**
	 * Register a downstream future on this future. When this future has completed its work the
	 * downstream chain is kicked off from its epoch. The return type of the result is the type of the downstream future.
	 * They don't have to be the same.
	 * If the downstream has already been started it still works but it won't be kicked off.
	 * @param ff The future to chain downstream on.
	 * @return The downstream future.
	 */
	public <TT> Future<? extends TT>then(HasFuture<? extends TT> ff) {
		return then(ff.future());
	}

	/**
	 * Register a downstream future on this future. If the downstream is not yet started it will be kicked off 
	 * sometime in the future.
	 * @param ff The future to chain downstream on.
	 * @return The downstream future.
	 */

	public <TT>Future<TT>then(final Future<TT>ff) {
		// The past future is attached to ff's epoch, not to ff itself, so chaining onto an
		// existing chain prepends this future to all of it.
		final Future epoch = ff.epoch();
		epoch.setPastFuture(this);
		if (epoch instanceof DerivativeFuture) {
			((DerivativeFuture)epoch).setPast(this);
		}
		thenNoGo(new FutureResultOrError<T>() {
			public void result(T r) {
				// Kick off any of the chain from the epoch
				try {
					// The downstream starts only when this future arrives. If it has already
					// started, selfGo does nothing.
					epoch.selfGo();
				} catch(Throwable t) {
					// Notify our listeners of the error, or else the downstream.
					if (!Future.this.notifyOfError(t)) {
						// A failure to start the downstream goes first to this future's listeners,
						// and falls back to the downstream's only when none of them handles it.
						ff.notifyOfError(t);
					}
				}
			}

			public boolean error(Throwable e) {
				// Upstream errors are forwarded to the downstream's listeners, and their verdict
				// becomes this listener's verdict.
				return ff.notifyOfError(e);
			}
		});
		return ff;
	}

	/**
	 * Register a listener for the future. Can be called any time up till the result has been delivered,
	 * and in which case is kicked off immediately.
	 * @param r The listener for epoch or the upstream of a sub.
	 * @return Notifier. This.
	 */
	public Future<T>then(FutureResult<T>r) {
		// Registering a plain listener also starts the chain, unlike thenNoGo.
		go();
		return thenNoGo(r);
	}

	/**
	 * Register the given future to be completed when this future completes
	 * @param f
	 * @return
	 */
	public Future<T> thenComplete(final Future<T> f) {
		class ThenComplete implements FutureResultOrError<T> {
			public void result(T r) throws Throwable {
				f.setResult(r);
			}
			public boolean error(Throwable e) {
				f.setError(e);
				// The error is reported as handled, since it has been passed on to f, which does
				// its own reporting.
				return true;
			}	
		}
		return then(new ThenComplete());
	}

	/**
	 * Do not call this method directly from outside code
	 * @param r
	 * @return
	 */
	protected Future<T>thenNoGo(FutureResult<T>r) {
		// This may already have an error in which case subsequent chained stuff must be notified at once
		if (hasError()) {
			// On a future already in error, the listener is notified at once and never registered,
			// so it cannot be notified twice.
			notifyOfError(r, _e);
			return this;
		}
		// Already arrived?
		if (hasArrived()) {
			try {
				// An already arrived result is delivered at once, and the listener is still
				// registered below. If it throws, this future moves to ERROR.
				r.result(_r);
			} catch (Throwable t) {
				setError(t);
			}
		}
		if (_rs == null) {
			_rs = new ArrayList<FutureResult<T>>();
		}
		_rs.add(r);
		return this;
	}

	/**
	 * Combine this future with a list of others
	 * @param fs
	 * @return A future combining this and all other futures in list.
	 */
	public CombinedFuture combine(Future... fs) {
		// Build a list with this first
		List<Future<T>> list = new ArrayList<Future<T>>(fs.length+1);
		list.add(this);
		// Add others
		for (Future f: fs) {
			list.add(f);
		}		
		return new CombinedFuture<T>(list);
	}

	/*
	 * Combine a list of futures into one
	 */
	public static CombinedFuture rendezvous(Future... fs) {
		return new CombinedFuture(fs);
	}

	public static <T>CombinedFuture<T> rendezvous(List<Future<T>> fs) {
		return new CombinedFuture<T>(fs);
	}

	public static <T>CombinedFuture<T> rendezvous(Collection<? extends HasFuture<T>> fs) {
		List<Future<T>> ffs = new ArrayList(fs.size());
		for (HasFuture f:fs) {
			ffs.add(f.future());
		}
		return new CombinedFuture<T>(ffs);
	}
	
	/*
	 * Explicit permutations of rendezvous-es, given the known
	 * use pattern, can lead to a somewhat more palatable api (currently)
	 */
	public static <T>CombinedFuture<T> rendezvous(HasFuture<T>... fs) {
		List<Future<T>> ffs = new ArrayList(fs.length);
		for (HasFuture f:fs) {
			ffs.add(f.future());
		}
		return new CombinedFuture<T>(ffs);
	}

	/**
	 * Create a sequence of futures that run one after another.
	 * @param fs
	 * @return
	 */
	public static <T>SequencedFuture<T> sequence(List<Future> fs) {
		return new SequencedFuture(fs);
	}

	public static <T>SequencedFuture<T> sequence(Future... fs) {
		return new SequencedFuture<T>(fs);
	}
	
	public static <T>SequencedFuture<T> sequence(Collection<? extends HasFuture<T>> fs) {
		List<Future> ffs = new ArrayList(fs.size());
		for (HasFuture f:fs) {
			ffs.add(f.future());
		}
		return new SequencedFuture(ffs);
	}
	
	public static <T>SequencedFuture<T> sequence(HasFuture<T>... fs) {
		List<Future> ffs = new ArrayList(fs.length);
		for (HasFuture f:fs) {
			ffs.add(f.future());
		}
		return new SequencedFuture(ffs);
	}
	
	// -------------------------------------------------------------
	// Internal
	// -------------------------------------------------------------

	@SuppressWarnings("unchecked")
	private void notifyOfResult(T r) {
		if (_rs!=null) {
			// Iterating over a copy lets listeners register further listeners during notification
			// without changing the list being walked.
			FutureResult[] array = _rs.<FutureResult<T>>toArray(new FutureResult[_rs.size()]);
			for (FutureResult rr : array) {
				try {
					rr.result(r);
				} catch (Throwable t) {
					// Join the error notification to the error - don't propagate an exception
					if (!notifyOfError(t)) {
						UnhandledException.report("future result", t);
					}
					// The first listener that throws stops delivery, so the listeners after it
					// never see the result.
					return;
				}
			}
		}
	}

	private boolean notifyOfError(Throwable e) {
		
		if (_debug) {
			System.out.println(this +".notifyOfError("+e+")");
			e.printStackTrace();
		}
		if (_rs == null) {
			return false;
		}
		boolean noe = false;
		// Every listener is notified even after one has handled the error. Only listeners that
		// also implement FutureError take part.
		for (FutureResult<T> rr : _rs) {
			if (notifyOfError(rr, e)) {
				noe = true;
			}
		}
		return noe;
	}

	private boolean notifyOfError(FutureResult<T> r, Throwable t) {		
		if (r instanceof FutureError){
			return ((FutureError)r).error(t);
		} 
		return false;
	}

	// -------------------------------------------------------------
	// Miscellaneous support
	// -------------------------------------------------------------

	/**
	 * Set a name for this future. Useful in debugging.
	 * @param name
	 * @return
	 */
	public Future<T>setName(Object name) {
		StringBuffer sb = new StringBuffer();
		toStringAppend(sb, name);
		// The given name is prefixed to the default identity, for example "load" becomes
		// "load:Future@1b6d3586". A null name leaves only the identity.
		toStringAppend(sb, ClassUtil.stripPackage(super.toString()));
		_name = sb.toString();
		return this;
	}

	public String toString() {
		return _name!=null ? _name : ClassUtil.stripPackage(super.toString());
	}

	public String name() {
		return _name;
	}

	/**
	 * Set name of a future at creation time. Useful in debugging.
	 */
	protected void setInternalName(String name) {
		_name  = name;
	}

	protected void toStringAppend(StringBuffer sb, Object o) {
		if (o!=null) {
			if (sb.length()>0) {
				sb.append(":");
			}
			sb.append(o);
		}
	}

	/**
	 * Debugging, this future.
	 */
	public Future<T> debug() {
		return setDebug(true);
	}

	/**
	 * Turn debugging on or off, this future.
	 */
	public Future<T> setDebug(boolean b) {
		_debug = b;
		return this;
	}

	/**
	 * Debugging, all futures.
	 */
	public static void debugAll() {
		setDebugAll(true);
	}

	/**
	 * Turn debugging on or off, all futures.
	 */
	public static void setDebugAll(boolean b) {
		DEBUG_ALL = b;
	}
}

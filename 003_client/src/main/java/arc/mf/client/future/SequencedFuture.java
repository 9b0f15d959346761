/*
 * Runs a list of futures one at a time, starting each only after the previous one arrives, and
 * arrives with itself as the result after the last. The first element error becomes this future's
 * error and no later element starts. An abort is forwarded to the element currently running.
 */
package arc.mf.client.future;

import arc.mf.client.util.ListUtil;

import java.util.List;

/**
 * Represents a sequence of futures.  Each future iterates in turn.
 * Note if one fails, the sequence fails and terminates early.
 */
public class SequencedFuture<T> extends AbortableFuture<SequencedFuture<T>> {

	private List<Future<T>> _fs;

	private Future<T> _current;
	/**
	 * Counts arrived elements and indexes the next one to run.
	 */
	private int _nb;
	private boolean _aborted;

	public SequencedFuture(Future<T>... fs) {
		this(ListUtil.<Future<T>>list(fs));
	}

	public SequencedFuture(List<Future<T>> fs) {
		_fs = fs;
	}

	public List<Future<T>> sequence() {
		return _fs;
	}

	protected void doAbortFutureWork(FutureAbortListener l) {
		// A repeated abort starts nothing new and reports COMPLETED only if every element had
		// arrived.
		if (_aborted) {
			if (_nb == _fs.size()) {
				l.aborted(FutureAbortListener.Outcome.COMPLETED, null);
			} else {
				l.aborted(FutureAbortListener.Outcome.ABORTED, null);
			}
			return;
		}
		_aborted = true;
		if (_current==null) {
			l.aborted(FutureAbortListener.Outcome.ABORTED, null);
		} else {
			_current.abort(l);
		}
	}

	protected void doFutureWork() throws Throwable {
		// Sequence them
		if (_fs.isEmpty()) {
			// An empty list arrives at once with null, not with itself.
			setResult(null);
			return;
		}
		iterate();
	}

	private void iterate(){
		final SequencedFuture<T> me = this;
		// then() starts the element from its epoch and listens; with three elements, arrivals
		// raise _nb to 1, 2, 3, and the third calls setResult.
		_current = _fs.get(_nb);
		_current.then(new FutureResultOrError<T>(){
			public void result(T r) throws Throwable {
				// A result after an abort is dropped so no further element starts.
				if (_aborted) return;
				_nb ++;
				if (_nb==_fs.size()) {
					setResult(me);
				} else {
					me.iterate();
				}
			}
			public boolean error(Throwable e) {
				me.setError(e);
				return true;
			}}
		);
	}
}

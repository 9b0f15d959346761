package arc.mf.client.util;

import java.util.List;

/**
 * A collection of Preconditions to be evaluated sequentially.  If any of them fails we stop.
 */
public class PreconditionSet {

	private List<Precondition> _pcs;
	private int _idx;
	private PreconditionListener _l;

	public PreconditionSet(List<Precondition> pcs, PreconditionListener l) {
		_pcs = pcs;
		_idx = 0;
		_l = l;
	}
	
	/**
	 * Each pass advances the index and checks the next precondition. The first fail is reported
	 * and stops the run. A null or fully passed list passes. The index is not reset, so a second
	 * check resumes from where it stopped.
	 */
	public void check() {
		if (_pcs == null || _idx == _pcs.size()) {
			_l.pass();
		} else {
			_pcs.get(_idx).check(new PreconditionListener(){
				public void fail(String reason) {
					_l.fail(reason);
				}
				public void pass() {
					_idx++;
					check();
				}
			});
		}
	}
}

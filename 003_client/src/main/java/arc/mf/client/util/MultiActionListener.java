/*
 * Waits for nb results, then tells the wrapped listener once, passing false if any call failed.
 */
package arc.mf.client.util;

public class MultiActionListener implements ActionListener {

	private int _nb;
	private boolean _succeeded = true;
	private ActionListener _l;
	private int _nbe;

	public MultiActionListener(int nb, ActionListener l) {
		_nb = nb;
		_l = l;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void executed(boolean succeeded) {
		if (!succeeded)
			_succeeded = false;
		if (++_nbe == _nb)
			_l.executed(_succeeded);
	}

}

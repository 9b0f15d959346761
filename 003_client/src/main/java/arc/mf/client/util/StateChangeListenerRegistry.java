/*
 * Broadcasts a change signal with no payload: changed() sends null, and doSend calls
 * notifyOfChangeInState on the listener.
 */
package arc.mf.client.util;

public class StateChangeListenerRegistry extends ListenerRegistry<StateChangeListener, Void> {

    public void changed() {

        super.send(null);
    }

    @Override
    protected void doSend(StateChangeListener l, Void e) {

        l.notifyOfChangeInState();
    }
}

/*
 * Combines a group of futures into one whose result is the combination itself. Each member gets a
 * callback that counts arrivals, and when the last arrives the combination succeeds or fails with
 * the first error seen. Running it starts every member's epoch, and an empty group succeeds at
 * once. Abort fans out to all members. thenReturn chains a future that yields the members' results
 * as a list.
 */
package arc.mf.client.future;

import arc.mf.client.util.ListUtil;
import arc.mf.client.util.Transform;
import arc.mf.client.util.Transformer;

import java.util.Collection;
import java.util.List;

/**
 * Combination the responses of 1..n futures into one. This waits for all futures to complete, or 
 * fail, before subsequent futures in the thenList are potentially executed.
 * 
 * <p>
 * Future past is not meaningful for CombinedFuture.
 *
 *
 * @param <T>
 */
public class CombinedFuture<T> extends AbortableFuture<CombinedFuture<T>> {
    
    private Collection<Future<T>> _fs;
    /**
     * _nbr counts members that have arrived by success or error, while _e keeps only the first
     * error.
     */
    private int _nbr;
    private Throwable _e;
    
    
    public CombinedFuture(Future<T>...fs) {
        this(ListUtil.list(fs));
    }
    
    
    public CombinedFuture(Collection<Future<T>> fs) {
        _fs = fs;
            
        // Preload the future with a callback so that they can
        // race to the finishing line with the combiner at the
        // end of the track
        try {
            // Callbacks are only registered here; the members are started separately in
            // doFutureWork.
            for (Future<T> f : fs) {
                f.thenNoGo(new FutureResultOrError<T>() {
        
                    public boolean error(Throwable e) {
                        // Only the first error is kept, but later errors still count as arrivals
                        // so the combination still settles.
                        if (_e == null) {
                            _e = e;
                        }
                        futureHasArrived();
                        return false;
                    }            
                    public void result(T r) {
                        futureHasArrived();
                    }
                });
            }
        } catch (Throwable t) {
            // If registering any callback throws, the whole combination fails with that throwable.
            setError(t);
        }

    }
    
    
    private void futureHasArrived() {
        // Settles only when the count reaches the group size: with three members the third arrival
        // decides it, whatever the order.
        if (++_nbr != _fs.size()) {
            // not last one so nothing to do
            return;
        }
        if (_e == null) {
            // everything is a success 
            setResult(this);
        } else {
            setError(_e);
        }
    }


    
    public Collection<? extends Future<T>> futures() {
        return _fs;
    }
    
    
    public List<T> results() {
        // Maps each member to its own result, in the collection's iteration order.
        return Transform.transform(_fs, new Transformer<Future<T>,T>(){
        
            @Override
            protected T doTransform(Future<T> f) throws Throwable {
                return f.result();
            }
        });
    }
    

    @Override
    protected void doFutureWork() throws Throwable {
        // An empty group has no callbacks, so futureHasArrived would never fire; it is settled
        // here instead.
        if (_fs.isEmpty()) {
            setResult(this);
            return;
        }
        for (Future<T> f : _fs) {
            f.epoch().go();
        }
    }
    
    
    /**
     * Asks every future to abort and counts the replies, with ABORTED and COMPLETED both counting.
     * Once all have replied, the listener hears COMPLETED if every one had already completed, else
     * ABORTED. FAILED and ABORT_NOT_SUPPORTED are passed straight to the listener and are not
     * counted.
     */
    private static class AbortAll implements FutureAbortListener {
        
        private Collection<? extends Future> _fs;
        private int _nb = 0;
        private int _nbCompleted = 0;
        private FutureAbortListener _l;
        
        public AbortAll(Collection<? extends Future> fs, FutureAbortListener l) {
            _fs = fs;
            _l = l;
        }
        
        public void abort() {
            for (Future f : _fs) {
                f.doAbort(this);
            }
        }


        public void aborted(Outcome outcome, Throwable ae) {
            switch (outcome) {
            case ABORTED:
                _nb++;
                break;
            case COMPLETED:
                _nb++;
                _nbCompleted++;
                break;
            case FAILED:
                if (_l != null) _l.aborted(outcome, ae);
                break;
            case ABORT_NOT_SUPPORTED:
                if (_l != null) _l.aborted(outcome, ae);
                break;
            }
            // With two futures, one COMPLETED and one ABORTED, _nb reaches 2 with _nbCompleted 1,
            // so the listener gets ABORTED.
            if (_nb == _fs.size()) {
                if (_nbCompleted == _nb) {
                    // yep, they all finished
                    if (_l != null) _l.aborted(Outcome.COMPLETED, null);
                } else {
                    if (_l != null) _l.aborted(Outcome.ABORTED, null);
                }
            }
        }
    }

    @Override
    protected void doAbortFutureWork(FutureAbortListener l) {
        abortAll(_fs, l);
    }
    
    
    protected static void abortAll(Collection<? extends Future> fs, FutureAbortListener l) {
        new AbortAll(fs, l).abort();
    }
    
    
    /**
     * Builds an internal name listing every member after the given name, in the form "name
     * [combines: ...]".
     */
    public Future<CombinedFuture<T>> setName(Object name, Object creator) {
        super.setName(name);
        StringBuffer sb = new StringBuffer(name());
        sb.append(" [combines: ");
        for (Future f : futures()) {
            toStringAppend(sb,f);
        }
        sb.append("]");
        setInternalName(sb.toString());
        return this;
    }
    
    
    public Future<List<T>> thenReturn() {
        // The derivative runs after this future and, through past(), turns it into the list from
        // results().
        return this.then(new DerivativeFuture<CombinedFuture<T>, List<T>>() {

            @Override
            protected void doFutureWork() throws Throwable {
                setResult(past().result().results());
                
            }});
    }
}

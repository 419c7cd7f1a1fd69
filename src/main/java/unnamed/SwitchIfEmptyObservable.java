/*
 * Relays the source observable's items, errors and completion to the downstream observer. If the
 * source completes without emitting any item, it subscribes the same inner observer to the
 * fallback source and relays that source instead. Every upstream onSubscribe, from the source and
 * then from the fallback, passes its disposable to the arbiter that downstream was given.
 */
package unnamed;

public final class SwitchIfEmptyObservable extends AbstractObservable {

    public final ObservableSource fallback;

    public SwitchIfEmptyObservable(ObservableSource source, ObservableSource fallback) {
        super(source);
        this.fallback = fallback;
    }

    @Override
    public void subscribeActual(Observer downstream) {
        SwitchIfEmptySubscriber parent = new SwitchIfEmptySubscriber(downstream, this.fallback);
        // Downstream receives onSubscribe once, with the arbiter, before any upstream is
        // subscribed; upstream onSubscribe calls go to the arbiter, not downstream.
        downstream.onSubscribe(parent.arbiter);
        source.subscribe(parent);
    }

    public static final class SwitchIfEmptySubscriber implements Observer {

        public final Observer downstream;
        public final ObservableSource fallback;
        public boolean empty;
        public final ArbiterDisposable arbiter;

        public SwitchIfEmptySubscriber(Observer downstream, ObservableSource fallback) {
            this.downstream = downstream;
            this.fallback = fallback;
            this.empty = true;
            this.arbiter = new ArbiterDisposable();
        }

        @Override
        public void onError(Throwable th) {
            // An error from either source goes straight downstream and never triggers the
            // fallback.
            downstream.onError(th);
        }

        @Override
        public void onSubscribe(Disposable disposable) {
            arbiter.setDisposable(disposable);
        }

        @Override
        public void onNext(Object obj) {
            // Cleared on the first item, so a later completion passes through instead of
            // switching.
            if (empty) {
                empty = false;
            }
            downstream.onNext(obj);
        }

        @Override
        public void onComplete() {
            if (empty) {
                // Clearing the flag before subscribing means the fallback's own completion goes
                // downstream even if the fallback is empty too, so there is never a second switch.
                empty = false;
                // Nothing was emitted: continue with the fallback source
                fallback.subscribe(this);
            } else {
                downstream.onComplete();
            }
        }
    }

}

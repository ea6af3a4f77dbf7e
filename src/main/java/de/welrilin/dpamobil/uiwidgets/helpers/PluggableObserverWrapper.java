/*
 * Relays notifications from a swappable Observable to a wrapped Observer, always through
 * DispatchMain. Unlike PluggableObserver, it accepts null as the new observable. clearObservable
 * goes through setObservable(null), which then notifies the wrapped observer with a null
 * observable.
 */
package de.welrilin.dpamobil.uiwidgets.helpers;

import de.welrilin.dpamobil.util.DispatchMain;

import java.util.Observable;
import java.util.Observer;

public class PluggableObserverWrapper<T extends Observable> implements Observer {
    protected T observable;
    protected Observer observer;

    public PluggableObserverWrapper(T observable, Observer observer) {
        this.observable = observable;
        observable.addObserver( this );
        this.observer = observer;
    }

    public T getObservable() {
        return this.observable;
    }

    public Observer getObserver() {
        return this.observer;
    }

    public void setObservable(T newObservable) {
        if( this.hasObservable( ) ) {
            this.getObservable( ).deleteObserver( this );
        }

        this.observable = newObservable;

        if( this.hasObservable( ) ) {
            this.getObservable( ).addObserver( this );
        }

        // Every swap, including a swap to null, sends one update so the wrapped observer can
        // refresh or clear its state.
        update( this.getObservable( ), null );
    }

    public void clearObservable() {
        if( this.hasObservable( ) ) {
            this.setObservable( null );
        }
    }

    public boolean hasObservable() {
        return ( null != getObservable( ) );
    }

    @Override
    public void update(Observable observable, Object o) {
        // The check runs inside the dispatched task, so it compares against the observable that is
        // current when the task executes. A notification from a source replaced in the meantime
        // reaches the wrapped observer with null as the observable.
        DispatchMain.run( ( ) -> {
            if (hasObservable( ) && getObservable( ).equals(observable)) {
                getObserver( ).update( observable, o );
            } else {
                getObserver( ).update( null, o );
            }
        } );
    }
}

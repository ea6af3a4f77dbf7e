/*
 * An Observer that can be attached to, and moved between, java.util.Observable instances. It runs
 * a fixed Runnable through DispatchMain whenever its current observable reports a change.
 * setObservable unregisters from the old observable, registers with the new one and triggers an
 * immediate update.
 */
package de.welrilin.dpamobil.uiwidgets.helpers;

import de.welrilin.dpamobil.util.DispatchMain;

import java.util.Observable;
import java.util.Observer;

public class PluggableObserver<T extends Observable> implements Observer {
    protected final Runnable updateRunnable;
    protected T observable;

    public PluggableObserver( Runnable updateRunnable ) {
        this.updateRunnable = updateRunnable;
    }

    public PluggableObserver(T observable, Runnable updateRunnable) {
        this.observable = observable;
        observable.addObserver( this );
        this.updateRunnable = updateRunnable;
    }

    public T getObservable() {
        return this.observable;
    }

    /**
     * newObservable must not be null because addObserver is called on it unconditionally. Use
     * clearObservable to detach.
     */
    public void setObservable(T newObservable) {
        if( null != this.observable ) {
            this.observable.deleteObserver( this );
        }

        this.observable = newObservable;
        this.observable.addObserver( this );

        // The immediate update runs the Runnable once, so the bound UI reflects the new source
        // without waiting for its first change.
        update( this.observable, null );
    }

    public void clearObservable() {
        if( null != this.observable ) {
            this.observable.deleteObserver( this );
            this.observable = null;
        }
    }

    public boolean hasObservable() {
        return ( null != getObservable( ) );
    }

    @Override
    public void update(Observable observable, Object o) {
        // Notifications from any observable other than the current one, such as one detached
        // earlier, are ignored.
        if( observable.equals( getObservable( ) ) ) {
            DispatchMain.run( updateRunnable );
        }
    }
}

/*
 * Process-wide single Observable through which referrer values reach registered observers.
 */
package com.lorranix.android.receivers;

import java.util.Observable;

public class ReferrerObservable extends Observable {
    private static ReferrerObservable instance = new ReferrerObservable();

    private ReferrerObservable() {
    }

    public static ReferrerObservable getInstance() {
        return instance;
    }

    /**
     * setChanged must precede notifyObservers or observers are skipped; both run under one lock.
     */
    public void notifyReferrer(Object arg) {
        synchronized (this) {
            setChanged();
            notifyObservers(arg);
        }
    }
}

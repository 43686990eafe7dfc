package com.velnenor.home.util;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A list of observer objects, each optionally bound to a Handler.
 * {@link DispatchRunnable} is a type safe to use call to notify all the observer of any events.
 *
 * @param <Type>
 *            The type of object to observe.
 */
public class ObserverList<Type> {

    /**
     * Holds ObserverData entries; the list is raw, so each method casts.
     */
    private final List mObserverList = new ArrayList();
    /**
     * A fair lock. Only the write lock is ever taken, so notifying, registering and unregistering
     * all exclude each other.
     */
    private final ReadWriteLock mObserverListLock = new ReentrantReadWriteLock(true);

    /**
     * Invokes a call on every observer, synchronously on the caller thread or posted to the
     * observer's Handler if one was given.
     *
     * @param observerCallDispatch
     *            An instance of DispatchRunnable used to invoke methods on all observers.
     */
    public void notifyObservers(final DispatchRunnable<Type> observerCallDispatch) {
        // Synchronous observers run with the lock held. They must not register or unregister on
        // this list during the call: the lock is reentrant, so the change would go through and
        // break the loop with ConcurrentModificationException. Other threads block until dispatch
        // ends.
        mObserverListLock.writeLock().lock();
        try {
            for (final ObserverData observer : (List<ObserverData>) mObserverList) {
                final Object observerItem = observer.observerRef;
                if (observerItem != null) {
                    Handler handler = observer.handler;
                    if (handler == null) {
                        observerCallDispatch.run((Type) observerItem);
                    } else {
                        // The posted call runs later on the handler's thread, after the lock is
                        // released; an observer unregistered in between still receives it.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                observerCallDispatch.run((Type) observerItem);
                            }
                        });
                    }
                }
            }
        } finally {
            mObserverListLock.writeLock().unlock();
        }
    }

    /**
     * Registers an observer with this object.
     *
     * @param observer
     *            The observer to register
     * @param handler
     *            The Handler to execute the calls with. If null is supplied the calls will be
     *            made synchronously from caller thread doing the notification.
     * @throws IllegalArgumentException
     *             If null is given as observer or an observer is being registered multiple
     *             times.
     */
    public void registerObserver(Type observer, Handler handler) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null");
        }
        mObserverListLock.writeLock().lock();
        try {
            for (ObserverData ref : (List<ObserverData>) mObserverList) {
                // Compares by identity, so two distinct but equal observers can both be
                // registered.
                if (ref.observerRef == observer) {
                    throw new IllegalArgumentException("The observer is already registered");
                }
            }
            mObserverList.add(new ObserverData(observer, handler));
        } finally {
            mObserverListLock.writeLock().unlock();
        }
    }

    /**
     * Unregister all observers.
     */
    public void unregisterAll() {
        mObserverListLock.writeLock().lock();
        try {
            // Calls already posted to handlers are not cancelled.
            mObserverList.clear();
        } finally {
            mObserverListLock.writeLock().unlock();
        }
    }

    /**
     * Unregisters an observer from this object.
     *
     * @param observer
     *            The observer to unregister. If null is given or the observer is not registered
     *            this call is a no-op
     */
    public void unregisterObserver(Type observer) {
        mObserverListLock.writeLock().lock();
        try {
            final Iterator iter = mObserverList.iterator();
            while (iter.hasNext()) {
                final ObserverData observerData = (ObserverData) iter.next();
                // Compares by identity and removes at most one entry. Null matches nothing, since
                // null is never stored.
                if (observerData.observerRef == observer) {
                    iter.remove();
                    break;
                }
            }
        } finally {
            mObserverListLock.writeLock().unlock();
        }
    }

    /**
     * Class that allows for type safe calls of observers.
     *
     * @param <Type>
     *            The type of the object being observed
     */
    public static abstract class DispatchRunnable<Type> {

        /**
         * This method will be called with the observer object as parameter so an observed call
         * can be invoked.
         *
         * @param observer
         *            The observer, non null.
         */
        public abstract void run(Type observer);

    }

    /**
     * Not static, so it can use the outer Type parameter.
     */
    private class ObserverData {
        public final Type observerRef;
        public final Handler handler;

        public ObserverData(Type observerRef, Handler handler) {
            this.observerRef = observerRef;
            this.handler = handler;
        }
    }
}

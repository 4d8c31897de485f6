/*
 * Wraps the bus stream of one event type. A caller gets a stream on a chosen scheduler from
 * `observe`, then subscribes it with an `EventObserver` created from the same subscriber. Each
 * `EventObserver` records its Disposable in the shared `disposables`, so `dispose` can end all of
 * them at once.
 */
package com.dalsaria.flames.provider.support.bus;

import com.dalsaria.flames.provider.dal.util.LogUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * 某一类型事件的订阅，EventBus.unregister时结束其所有EventObserver的订阅
 */
public class EventSubscriber<T> {
    private static final String TAG = EventSubscriber.class.getSimpleName();

    private final Observable<T> events;
    private final CompositeDisposable disposables = new CompositeDisposable();

    EventSubscriber(Observable<T> events) {
        this.events = events;
    }

    /**
     * Each call returns a new Observable; nothing is received until it is subscribed.
     */
    public Observable<T> observe(Scheduler scheduler) {
        return events.observeOn(scheduler);
    }

    void dispose() {
        // `clear` disposes every recorded subscription but keeps the container usable, so
        // observers added later are still tracked.
        disposables.clear();
    }

    /**
     * This is an inner class so that `onSubscribe` can add to the outer subscriber's
     * `disposables`; it must be created through an `EventSubscriber` instance.
     */
    public abstract class EventObserver<E> implements Observer<E> {
        /**
         * `code` only labels this observer in the error log.
         */
        private final int code;

        public EventObserver(int code) {
            this.code = code;
        }

        @Override
        public void onSubscribe(Disposable d) {
            disposables.add(d);
        }

        @Override
        public void onNext(E e) {
            onEvent(e);
        }

        @Override
        public void onError(Throwable e) {
            // After an error, Rx ends this subscription, so later posts no longer reach this
            // observer.
            LogUtils.d(TAG, "observer " + code + " error " + e);
        }

        @Override
        public void onComplete() {
        }

        public abstract void onEvent(Object o);
    }
}

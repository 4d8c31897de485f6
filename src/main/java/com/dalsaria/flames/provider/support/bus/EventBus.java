/*
 * Process-wide event bus built on a single `PublishSubject`. `post` pushes an event to every
 * current subscription. `register` returns an `EventSubscriber` limited to one event type, and
 * `unregister` disposes the observers attached through it. Only subscriptions that exist at the
 * time of a post receive it; earlier events are not replayed.
 */
package com.dalsaria.flames.provider.support.bus;

import com.dalsaria.flames.provider.dal.util.LogUtils;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * 事件总线，基于RxJava的Subject。post的事件按类型分发给register返回的EventSubscriber。
 */
public class EventBus {
    private static final String TAG = EventBus.class.getSimpleName();

    /**
     * `volatile` together with the double check in `getInstance` lets other threads see the
     * instance only after it is fully built.
     */
    private static volatile EventBus instance;

    /**
     * `toSerialized` lets `post` be called from several threads at once without overlapping
     * `onNext` calls.
     */
    private final Subject<Object> bus = PublishSubject.create().toSerialized();
    private boolean debug;

    private EventBus() {
    }

    /**
     * debug为true时打印每个post的事件
     */
    public static void init(boolean debug) {
        // Creates the singleton if it does not exist yet, so `init` can be called before any other
        // use.
        getInstance().debug = debug;
    }

    public static EventBus getInstance() {
        if (instance == null) {
            synchronized (EventBus.class) {
                if (instance == null) {
                    instance = new EventBus();
                }
            }
        }
        return instance;
    }

    public void post(Object event) {
        if (debug) {
            LogUtils.d(TAG, "post " + event);
        }
        bus.onNext(event);
    }

    public <T> EventSubscriber<T> register(Class<T> eventType) {
        // `ofType` passes events that are instances of `eventType`, so subclasses of it are
        // delivered as well.
        return new EventSubscriber<>(bus.ofType(eventType));
    }

    /**
     * The `eventType` argument is not used: all observers of `subscriber` are disposed, and a null
     * subscriber is ignored.
     */
    public void unregister(Class<?> eventType, EventSubscriber<?> subscriber) {
        if (subscriber != null) {
            subscriber.dispose();
        }
    }
}

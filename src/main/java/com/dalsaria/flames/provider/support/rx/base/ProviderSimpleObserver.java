/*
 * Adapts RxJava's Observer to four handleXxx hooks: each on* callback forwards to its hook
 * unchanged, so a subclass overrides only the events it needs.
 */
package com.dalsaria.flames.provider.support.rx.base;

import com.dalsaria.flames.provider.dal.util.LogUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * 把Observer的回调转给handleXxx方法，每个都可选择覆盖
 */
public abstract class ProviderSimpleObserver<T> implements Observer<T> {
    private static final String TAG = ProviderSimpleObserver.class.getSimpleName();

    public void handleSubscribe(Disposable d) {
    }

    public void handleNext(T value) {
    }

    /**
     * By default an error is only logged at debug level and otherwise dropped, so an unhandled
     * failure ends the stream silently.
     */
    public void handleError(Throwable e) {
        LogUtils.d(TAG, "handleError " + e);
    }

    public void handleComplete() {
    }

    @Override
    public void onSubscribe(Disposable d) {
        handleSubscribe(d);
    }

    @Override
    public void onNext(T value) {
        handleNext(value);
    }

    @Override
    public void onError(Throwable e) {
        handleError(e);
    }

    @Override
    public void onComplete() {
        handleComplete();
    }
}

package com.dalsaria.flames.provider.support.rx.base;

import com.dalsaria.flames.provider.dal.util.LogUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * 把Observer的回调转给handleXxx方法，子类处理订阅和数据
 */
public abstract class ProviderObserver implements Observer<Object> {
    private static final String TAG = ProviderObserver.class.getSimpleName();

    public abstract void handleSubscribe(Disposable d);

    public abstract void handleNext(Object value);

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
    public void onNext(Object value) {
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

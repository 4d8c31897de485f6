/*
 * Base observer that drops every value and only logs errors, leaving onSubscribe and onComplete
 * for subclasses to implement.
 */
package com.dalsaria.flames.provider.support.rx.common;

import com.dalsaria.flames.provider.dal.util.LogUtils;

import io.reactivex.Observer;

/**
 * 只关心订阅和完成的订阅者，数据忽略，错误只记录日志
 */
public abstract class RxSubscriber<T> implements Observer<T> {
    private static final String TAG = RxSubscriber.class.getSimpleName();

    @Override
    public void onNext(T t) {
    }

    @Override
    public void onError(Throwable e) {
        LogUtils.d(TAG, "onError " + e);
    }
}

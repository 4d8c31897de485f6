/*
 * Base observer for message results that ends quietly on completion and only logs errors, so
 * subclasses must implement onSubscribe and onNext themselves.
 */
package com.dalsaria.flames.provider.support.rx.subscriber;

import com.dalsaria.flames.provider.dal.util.LogUtils;

import io.reactivex.Observer;

/**
 * 消息结果订阅者，子类处理onSubscribe和onNext，错误只记录日志
 */
public abstract class MessageSubscriber implements Observer<Object> {
    private static final String TAG = MessageSubscriber.class.getSimpleName();

    @Override
    public void onError(Throwable e) {
        LogUtils.d(TAG, "onError " + e);
    }

    @Override
    public void onComplete() {
    }
}

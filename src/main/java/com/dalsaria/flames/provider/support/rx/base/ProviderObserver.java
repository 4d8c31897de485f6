/*
 * Narrows ProviderSimpleObserver to Object values and makes handleSubscribe and handleNext
 * abstract, so every subclass must supply both.
 */
package com.dalsaria.flames.provider.support.rx.base;

import io.reactivex.disposables.Disposable;

/**
 * 同ProviderSimpleObserver，但子类必须处理订阅和数据
 */
public abstract class ProviderObserver extends ProviderSimpleObserver<Object> {

    @Override
    public abstract void handleSubscribe(Disposable d);

    @Override
    public abstract void handleNext(Object value);
}

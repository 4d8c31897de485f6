/*
 * Names the scheduler that result callbacks are observed on; observeScheduler always returns the
 * Android main-thread scheduler.
 */
package com.dalsaria.flames.provider.support.rx.base;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * 结果回调所在的调度器
 */
public final class ProviderSchedulers {

    private ProviderSchedulers() {
    }

    public static Scheduler observeScheduler() {
        return AndroidSchedulers.mainThread();
    }
}

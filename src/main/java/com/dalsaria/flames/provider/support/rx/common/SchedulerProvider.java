/*
 * Gathers the scheduler pairs screens use: data work runs on the ServiceRegistry network scheduler
 * and event work on computation, and both deliver to the main thread.
 */
package com.dalsaria.flames.provider.support.rx.common;

import com.dalsaria.flames.provider.bll.application.config.scheduler.ServiceRegistry;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 界面使用的调度器：上游在后台，下游在主线程
 */
public final class SchedulerProvider {

    private SchedulerProvider() {
    }

    public static Scheduler upstream() {
        return ServiceRegistry.getNetworkService();
    }

    public static Scheduler downstream() {
        return AndroidSchedulers.mainThread();
    }

    /**
     * Computation suits CPU-bound event work, not blocking calls.
     */
    public static Scheduler eventUpstream() {
        return Schedulers.computation();
    }

    public static Scheduler eventDownstream() {
        return AndroidSchedulers.mainThread();
    }
}

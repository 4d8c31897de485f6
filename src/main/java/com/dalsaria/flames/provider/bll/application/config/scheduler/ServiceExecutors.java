/*
 * Holds two shared thread pools, one for downloads and one for network work. Each task reuses an
 * idle thread or starts a new one, with no upper limit on the thread count.
 */
package com.dalsaria.flames.provider.bll.application.config.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 各服务使用的线程池，空闲线程会被回收
 */
public final class ServiceExecutors {

    public static final ExecutorService downloadExecutor = Executors.newCachedThreadPool();

    public static final ExecutorService networkExecutor = Executors.newCachedThreadPool();

    private ServiceExecutors() {
    }
}

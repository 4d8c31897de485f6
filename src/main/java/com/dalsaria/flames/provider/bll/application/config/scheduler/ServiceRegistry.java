/*
 * Registers two RxJava Schedulers in the shared ServiceLocator under integer keys, each supplied
 * through a Provider. One is built on the download executor of ServiceExecutors and one on its
 * network executor, and callers can fetch the network one by its key. registerServices must run
 * before getNetworkService, because the getter only reads the key 4997 registered there.
 */
package com.dalsaria.flames.provider.bll.application.config.scheduler;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import com.dalsaria.flames.provider.support.locator.core.registry.holder.ServiceLocator;

/**
 * 服务注册表
 */
public final class ServiceRegistry {

    public static Scheduler getNetworkService() {
        return ServiceLocator.getInstance().get(4997);
    }

    public static void registerServices() {
        ServiceLocator serviceLocator = ServiceLocator.getInstance();
        // 注册下载服务
        serviceLocator.register(34617, new ServiceLocator.Provider() {
            @Override
            public Object provide() {
                return Schedulers.from(ServiceExecutors.downloadExecutor);
            }
        });
        // 注册网络请求服务
        serviceLocator.register(4997, new ServiceLocator.Provider() {
            @Override
            public Object provide() {
                return Schedulers.from(ServiceExecutors.networkExecutor);
            }
        });
    }
}

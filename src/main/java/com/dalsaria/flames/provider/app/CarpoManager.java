/*
 * Process-wide entry point holding the app context, channel and app key given to init. init
 * registers services on the calling thread. A background thread then sets up the screen helper,
 * the AppInstaller download pipeline with a DownloadEventListener, the package-change receiver and
 * the event bus. The getters return null until init has run.
 */
package com.dalsaria.flames.provider.app;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dalsaria.flames.phrike.core.AppInstaller;
import com.dalsaria.flames.provider.internal.carpo.PackageChangeReceiver;
import com.dalsaria.flames.provider.internal.download.DownloadEventListener;
import com.dalsaria.flames.provider.bll.application.config.scheduler.ServiceRegistry;
import com.dalsaria.flames.provider.support.bus.EventBus;
import com.dalsaria.flames.ui.util.ScreenUtil;

public class CarpoManager {

    private static final String TAG = CarpoManager.class.getSimpleName();

    //初始化标记
    private boolean initialized;
    private Context appContext;
    private String channel;
    private String appKey;

    public Context getAppContext() {
        return appContext;
    }

    public String getChannel() {
        return channel;
    }

    public String getAppKey() {
        return appKey;
    }

    //静态内部类的单例
    private static class SingletonHolder {
        /**
         * The holder class is loaded on the first getInstance call, so the JVM creates the
         * instance once and lazily, without locking.
         */
        @SuppressLint("StaticFieldLeak")
        private static CarpoManager INSTANCE = new CarpoManager();
    }

    private CarpoManager() {
    }

    public static CarpoManager getInstance() {
        return SingletonHolder.INSTANCE;
    }


    /**
     * Nothing guards repeated calls: each call stores the new values, starts another thread and
     * registers another receiver. AppInstaller gets the application context, while the receiver is
     * registered on the passed context itself.
     */
    public void init(final Context context, String channel, String appKey) {
        appContext = context;
        this.channel = channel;
        this.appKey = appKey;
        //注册各Service层服务
        ServiceRegistry.registerServices();

        //在后台线程执行初始化
        new Thread(new Runnable() {
            @Override
            public void run() {
                //初始化屏幕
                ScreenUtil.init();
                //初始化下载监听器
                AppInstaller.getInstance().init(new DownloadEventListener(), context.getApplicationContext());
                //初始化PackageChangeReceiver，主要用于捕获应用安装、替换、卸载等事件
                PackageChangeReceiver packageChangeReceiver = new PackageChangeReceiver();
                //根据PackageChangeReceiver提供的过滤器注册广播
                context.registerReceiver(packageChangeReceiver, packageChangeReceiver.getFilter());
                //初始化事件总线
                EventBus.init(false);
                setInitialized(false);
            }
        }).start();
    }


    public CarpoManager setInitialized(boolean initialized) {
        this.initialized = initialized;
        return this;
    }

}

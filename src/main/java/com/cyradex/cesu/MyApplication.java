/*
 * Starts the analytics, ad and other SDKs only after the user agreement has been accepted.
 * Otherwise it records that setup is still pending so that initSdks can be run later. It also
 * keeps a static reference to itself that getInstance returns.
 */
package com.cyradex.cesu;

import android.app.Application;

import com.channel.lib.util.ChannelUtil;
import com.dalsaria.agreement.ui.AgreementManager;
import com.dalsaria.euthenia.manager.DalsariaAdManager;
import com.dalsaria.edeviceid.DeviceIdProvider;
import com.dalsaria.flames.FlamesClient;
import com.dalsaria.flames.provider.dal.util.AppUtil;
import com.flurry.android.b_2;
import com.tendcloud.tenddata.TCAgent;
import com.cyradex.cesu.util.ConfigInit;
import com.cyradex.cesu.sdk.AnalyticsInit;
import com.umeng.analytics.MobclickAgent;

public class MyApplication extends Application {

    /**
     * Assigned first in onCreate, so getInstance returns null only before the Application has been
     * created.
     */
    private static MyApplication instance;
    /**
     * Set to true only when onCreate finds the agreement not yet accepted; initSdks never resets
     * it.
     */
    public boolean pendingAgreement = false;
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (AgreementManager.getInstance().isHaveAgreed(this)) {
            initSdks();
        } else {
            pendingAgreement = true;
        }
    }
    public void initSdks(){
        AnalyticsInit.init(this,"YOUR_APP_KEY");
        //初始化Flurry统计
        new b_2.a_2()
                .a(false)
                .a(this, "YOUR_FLURRY_API_KEY");
        //初始化友盟分析
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_ANALYTICS_OEM);
        //初始化当贝广告
        DalsariaAdManager.init(this, "YOUR_DALSARIA_APP_KEY", "YOUR_DALSARIA_APP_SECRET", ChannelUtil.getChannel(this, "znds"));
        ConfigInit.init();
        TCAgent.init(this);
        // The Flames client is set up only in the UI process, while the SDKs above start in every
        // process whose onCreate finds the agreement accepted.
        if(AppUtil.isUIProcess(this)) {
            FlamesClient.getInstance()
                    .setContext(this)
                    .setAppKey(AnalyticsInit.getAppKey(this))
                    .setChannel(DeviceIdProvider.getEid(this))
                    .init();
        }
    }
    public static MyApplication getInstance(){
        return instance;
    }
}

/*
 * Fetches a recommended-app list from a remote endpoint and hands a filtered list back to a
 * LoadCallback. loadRecommendApps sends device and app details as request parameters. A successful
 * response goes through dispatchResult, which checks the display flag, keeps at most ten apps and
 * passes them to filterApps. Any message, error or unusable response ends in onEmpty instead. Both
 * callbacks are posted through a Handler, so they run on the looper of the thread that created the
 * loader, whichever thread HttpHelper answers on.
 */
package com.dalsaria.recommend.dal;

import android.content.Context;
import android.os.Handler;

import com.dalsaria.recommend.device.DeviceInfo;
import com.dalsaria.recommend.device.AppUtils;
import com.dalsaria.recommend.device.LogUtil;
import com.dalsaria.recommend.dal.http.HttpHelper;
import com.dalsaria.recommend.dal.http.bean.RecommendAppBean;
import com.dalsaria.recommend.ui.view.config.RecommendConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 推荐app数据加载器
 */
public class RecommendAppLoader {

    private LoadCallback callback;
    /**
     * new Handler() binds to the creating thread's Looper, so the loader must be built on a thread
     * that has one.
     */
    private Handler handler = new Handler();

    public RecommendAppLoader(LoadCallback listener) {
        callback = listener;
    }

    public void loadRecommendApps(final Context ctx, String channel) {
        // 请求参数
        Map<String, String> params = new HashMap<>();
        params.put("model", DeviceInfo.getModel());
        params.put("trans", "0");
        params.put("chanel", channel);
        // vcode is sent as -1 when the package lookup fails, since DeviceInfo.getVersionCode
        // returns that on error.
        params.put("vcode", "" + DeviceInfo.getVersionCode(ctx, ctx.getPackageName()));
        params.put("sdkinfo", "" + DeviceInfo.getSdkVersion());
        params.put("vname", DeviceInfo.getVersionName(ctx));
        params.put("packagename", ctx.getPackageName());

        HttpHelper.request("http://down.example/apinew/tjyy_tools.php", params, new HttpHelper.ResponseCallback<RecommendAppBean>() {
            @Override
            public void onSuccess(RecommendAppBean info) {
                dispatchResult(ctx, info);
            }

            @Override
            public void onMessage(String msg) {
                LogUtil.log("rec_log", "msg:" + msg);
                notifyEmpty();
            }

            @Override
            public void onError(String err) {
                LogUtil.log("rec_log", "err:" + err);
                notifyEmpty();
            }

            @Override
            public void onResponse(String json) {
                LogUtil.log("rec_log", "response:" + json);
            }

            @Override
            public void onComplete() {

            }
        }, RecommendAppBean.class);
    }

    private void dispatchResult(final Context ctx, RecommendAppBean info) {
        // The list is shown only when isdisplay is exactly 1; a null body or any other flag
        // reports empty.
        if (info == null || info.getIsdisplay() != 1) {
            notifyEmpty();
            return;
        }

        if (info.getApplist() == null || info.getApplist().size() == 0) {
            notifyEmpty();
            return;
        }

        List<RecommendAppBean.ApplistBean> applist = info.getApplist();

        // 最多取前10个
        if (applist.size() >= 10) {
            applist = applist.subList(0, 10);
        }

        final List<RecommendAppBean.ApplistBean> filtered = filterApps(ctx, applist);

        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onLoaded(filtered);
            }
        });

    }

    private void notifyEmpty() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onEmpty();
            }
        });
    }

    /**
     * Drops the host app itself, splits the rest by whether their package is installed as a user
     * app, and sets each bean's install flag. Uninstalled apps come first and are never trimmed.
     * Installed apps are appended only to fill up to RecommendConfig.maxAppCount. For example,
     * with a limit of 6, 4 uninstalled and 5 installed apps, missingCount is 2, so the first two
     * installed apps follow and 6 items are returned. With 8 uninstalled apps, no installed app is
     * added and all 8 are returned.
     */
    private List<RecommendAppBean.ApplistBean> filterApps(Context ctx, List<RecommendAppBean.ApplistBean> applist) {

        List<RecommendAppBean.ApplistBean> uninstallList = new ArrayList<>();
        List<RecommendAppBean.ApplistBean> installList = new ArrayList<>();
        List<String> installPackages = AppUtils.getInstalledPackageNames(ctx);

        String packageName = ctx.getPackageName();
        for (RecommendAppBean.ApplistBean bean : applist) {
            if (packageName != null && packageName.equals(bean.getPackname())) {
                continue;
            } else {
                if (installPackages.contains(bean.getPackname())) {
                    bean.setInstall(true);
                    installList.add(bean);
                } else {
                    bean.setInstall(false);
                    uninstallList.add(bean);
                    LogUtil.log("rec_log", "add:" + bean.getPackname());

                }
            }
        }
        //未安装的软件个数
        int uninstallCount = uninstallList.size();
        //已安装软件个数
        int installCount = installList.size();
        //缺少的个数
        int missingCount = RecommendConfig.maxAppCount - uninstallCount;

        LogUtil.log("rec_log", "未安装：" + uninstallCount + "   已安装：" +
                installCount + "  缺少：" + missingCount);

        if (missingCount > 0) {
            // Caps the number appended at the number available, so get(i) never runs past the end
            // of installList.
            installCount = installCount >= missingCount ? missingCount : installCount;
            for (int i = 0; i < installCount; i++) {
                uninstallList.add(installList.get(i));
                LogUtil.log("rec_log", "add installList:" + installList.get(i).getPackname());
            }
        }
        return uninstallList;
    }


    public interface LoadCallback {
        void onLoaded(List<RecommendAppBean.ApplistBean> apps);

        void onEmpty();
    }
}

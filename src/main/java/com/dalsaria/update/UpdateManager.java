/*
 * Runs one update check for the host app. The public constructor stores the application, a weak
 * activity reference and the app key, sets up helper SDKs, reads the channel and starts a
 * background ping. checkUpdate reads the installed version code and sends encrypted parameters
 * with a token, and UpdateInfoParser turns the reply into an UpdateInfo. handleUpdate compares the
 * reply with currentVersion and the skip preference, then either launches UpdateDialog or reports
 * false through the static callback. Because application, currentVersion and forceUpdate are
 * shared fields, the public constructor must run before checkUpdate.
 */
package com.dalsaria.update;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalsaria.edeviceid.DeviceIdProvider;
import com.dalsaria.update.model.UpdateInfo;
import com.dalsaria.update.net.HttpClient;
import com.dalsaria.update.parser.UpdateInfoParser;
import com.dalsaria.update.util.AppUtils;
import com.dalsaria.update.util.Config;
import com.dalsaria.update.util.Crypto;
import com.dalsaria.update.util.Logger;
import com.dalsaria.update.util.SdkInitializer;
import com.dalsaria.update.util.TokenGenerator;
import com.dalsaria.update.util.UpdateStorage;
import com.dalsaria.update.view.UpdateDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sdk.base.core.ServiceClient;

public class UpdateManager {

    /**
     * Every public constructor call overwrites this, so getInstance returns the most recently
     * constructed manager.
     */
    private static UpdateManager instance;

    public interface VisibilityListener {
        void show();

        void hide();
    }


    private VisibilityListener visibilityListener;

    /**
     * Starts at 9999 and is replaced in checkUpdate before the request is sent, because
     * handleUpdate only offers a server code that is greater than this value.
     */
    private int currentVersion = 9999;
    /**
     * appkey，与渠道号一样需要从调用SDK的业务方获取
     */
    private String appKey = "";

    /**
     * When true, the second branch of handleUpdate shows the dialog even if the skip preference
     * already contains the offered code.
     */
    private boolean forceUpdate = false;
    /**
     * Forwarded to UpdateDialog under the key IS_SYSTEM_APP.
     */
    private boolean systemApp;

    public String channel = "";
    public String model = Build.MODEL;

    /**
     * Held weakly so the manager does not keep the launching activity alive, which means
     * getActivity and the device id lookup can see null once it is gone.
     */
    public WeakReference<Activity> activityRef;
    public Application application;

    /**
     * A cached pool runs the ping command and then, as a separate task, the reader of its output,
     * so neither blocks the caller.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Stays "empty" until the reader task stores the first non-empty line of ping output. It is
     * static and is written from a pool thread.
     */
    public static String pingResult = "empty";

    public interface Callback {
        void onStart();

        void onResult(boolean isUpdate);

        void onFinish();
    }

    /**
     * Shared by all managers because it is static. It receives onResult(true) when the dialog is
     * launched, and onResult(false) on null data, onError, onFailure or when no update is
     * eligible.
     */
    public static Callback callback;

    /**
     * Only this constructor sets application, which checkUpdate and handleUpdate both dereference.
     * It also replaces the static instance.
     */
    public UpdateManager(Activity activity, String appKey) {
        instance = this;
        application = activity.getApplication();
        this.appKey = appKey;

        activityRef = new WeakReference<>(activity);
        // 自动更新初始化
        SdkInitializer.init(application);
        ServiceClient.with(application).configure(Config.SERVICE_CONFIG);
        // 获取渠道号
        channel = AppUtils.getChannel(application);

        // Only queues the ping, so the constructor returns at once and pingResult is filled later.
        ping("update.vendor.example");


    }

    /**
     * If no public constructor has run yet, this creates a manager through the private
     * constructor, whose application and activityRef remain unset.
     */
    public static UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    private UpdateManager() {
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /**
     * The version code must be stored in currentVersion before requestUpdate runs, because the
     * reply is compared against it. Example: installed code 12, server code "13", update "Yes" and
     * no skip value stored means the dialog opens.
     */
    public void checkUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
        AppUtils.checkChannel(application);
        currentVersion = AppUtils.getVersionCode(application, application.getPackageName());
        requestUpdate(appKey, String.valueOf(currentVersion), channel);
        Logger.debug("SDK_INT:" + Build.VERSION.SDK_INT);
        Logger.debug("targetSdkVersion:" + application.getApplicationInfo().targetSdkVersion);
    }


    public Activity getActivity() {
        return activityRef.get() != null ? activityRef.get() : null;
    }

    public void ping(final String host) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // -c 1 sends a single echo request and -w 2 limits the command to two seconds,
                    // so the reader task finishes within about that time.
                    final Process process = Runtime.getRuntime().exec("ping -c 1 -w 2 " + host);
                    readPingOutput(process);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取渠道号
     *
     * @return 当前应用的渠道名字
     */
    public String getChannel() {
        // Re-reads the channel from the application whenever the stored value is empty, for
        // example after setChannel was given an empty string.
        if (TextUtils.isEmpty(channel)) {
            channel = AppUtils.getChannel(application);
        }
        return channel;
    }

    /**
     * 获取设备型号
     */
    public String getModel() {
        return model;
    }

    public void exit() {
        if (getActivity() != null) {
            getActivity().finish();
        }
        // finish only requests closing the activity. System.exit(0) then ends the whole process
        // right away, so later lifecycle callbacks are not guaranteed to run.
        System.exit(0);
    }

    public void notifyShow() {
        if (visibilityListener != null) {
            visibilityListener.show();
        }
    }

    public void notifyHide() {
        if (visibilityListener != null) {
            visibilityListener.hide();
        }
    }

    private void requestUpdate(String appkey, String versionCode, String channel) {
        Map<String, String> params = new HashMap<>();

        // Each value is encrypted on its own. If one call throws, the puts after it in this block
        // are skipped, but the request is still sent with whatever was added.
        try {
            params.put("appkey", Crypto.encrypt(appkey));
            params.put("code", Crypto.encrypt(versionCode));
            params.put("channel", Crypto.encrypt(channel));
            params.put("sdkversion", Crypto.encrypt("2.2.3"));
        } catch (Exception e) {
            Logger.debug(e.getMessage());
        }
        try {
            // Uses the weakly held activity. An exception here only drops deviceEid and model from
            // the request.
            String ccode = DeviceIdProvider.getEid(activityRef.get());
            params.put("deviceEid", Crypto.encrypt(ccode));
            params.put("model", Crypto.encrypt(getModel()));
        } catch (Exception e) {
            Logger.debug(e.getMessage());
        }
        // The token is built from the plain, unencrypted values joined in order. For example,
        // appkey "k", code "12" and channel "ch" give the input "k12ch".
        params.put("token", TokenGenerator.generate(appkey + versionCode + channel));

        HttpClient.request("https://update.vendor.example/api/updatea", params, new HttpClient.ResponseCallback() {
            @Override
            public <T> void onSuccess(T data) {
                // A successful reply with no parsed data is reported the same way as having no
                // update.
                if (data == null) {
                    if (callback != null) {
                        callback.onResult(false);
                    }
                    Logger.debug("更新信息为空");
                } else {
                    // The cast depends on UpdateInfoParser being the parser passed as the last
                    // argument of this request.
                    handleUpdate((UpdateInfo) data);
                }
            }

            @Override
            public void onError(String errorInfo) {
                Logger.debug("获取更新信息 err:" + errorInfo);
                if (callback != null) {
                    callback.onResult(false);
                }
            }

            @Override
            public void onResponse(String response) {
                // Only logs the raw reply. The result itself is reported from onSuccess, onError
                // or onFailure.
                Logger.debug("获取更新信息 response:" + response);
            }

            @Override
            public void onFailure(String err) {
                if (callback != null) {
                    callback.onResult(false);
                }
            }
        }, new UpdateInfoParser());
    }

    private void handleUpdate(UpdateInfo updateInfo) {
        // The reply is saved before any check, so it is stored even when no dialog is shown.
        UpdateStorage.save(application, updateInfo, 0, false);
        SharedPreferences preferences;
        preferences = application.getSharedPreferences("isSkip", Context.MODE_PRIVATE);
        // Returns an empty string when nothing has been stored yet, which selects the first branch
        // below.
        String skip = preferences.getString("skip", "");
        Logger.info("onClick", "toUpadteDialog" + skip);
        // The code is parsed as an int and compared numerically, so a non-numeric code makes
        // parseInt throw. The "Yes" match is exact and case-sensitive.
        if (Integer.parseInt(updateInfo.getCode()) > currentVersion
                && updateInfo.getUpdate().equals("Yes")
                && skip.length() == 0) {
            Intent shurumiaoshu = new Intent(application, UpdateDialog.class);
            // The new-task flag is needed because the dialog is started from the application
            // context rather than from an activity.
            shurumiaoshu.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle bundle = new Bundle();
            bundle.putSerializable("apkMessage", updateInfo);
            bundle.putBoolean("IS_SYSTEM_APP", systemApp);
            shurumiaoshu.putExtras(bundle);
            application.startActivity(shurumiaoshu);
            if (callback != null) {
                callback.onResult(true);
            }
        } else if (Integer.parseInt(updateInfo.getCode()) > currentVersion
                && updateInfo.getUpdate().equals("Yes")
                && (!skip.contains(String.valueOf(updateInfo.getCode())) || forceUpdate)) {
            Intent shurumiaoshu = new Intent(application, UpdateDialog.class);
            shurumiaoshu.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle bundle = new Bundle();
            bundle.putSerializable("apkMessage", updateInfo);
            bundle.putBoolean("IS_SYSTEM_APP", systemApp);
            shurumiaoshu.putExtras(bundle);
            application.startActivity(shurumiaoshu);
            if (callback != null) {
                callback.onResult(true);
            }
        } else if (callback != null) {
            callback.onResult(false);
        }
    }

    /**
     * Runs as a second pool task so that reading the process streams does not block the task that
     * started the process.
     */
    private void readPingOutput(final Process p) {
        if (executor != null)
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        StringBuilder strbuilder = new StringBuilder();
                        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                        BufferedReader err = new BufferedReader(new InputStreamReader(p.getErrorStream()));
                        String temp;

                        // 记录第一条非空输出
                        while ((temp = in.readLine()) != null) {
                            if (TextUtils.isEmpty(temp)) {
                                strbuilder.append(temp);
                                continue;
                            }
                            pingResult = temp;
                            break;

                        }
                        // Standard error is read to its end into the builder.
                        while ((temp = err.readLine()) != null) {
                            strbuilder.append(temp);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs whether reading succeeded or threw, so the ping process is always
                        // destroyed.
                        p.destroy();
                    }
                }
            });
    }
}

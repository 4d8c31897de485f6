/*
 * Holds parsed push messages in memory for later install handling: save parses the raw string with
 * Gson and appends a bean that names a package, and getPending exposes the same live list, so
 * removals made through it change the cache.
 */
package com.dalsaria.msg.push.message;

import android.content.Context;
import android.text.TextUtils;

import com.dalsaria.msg.push.net.api.response.bean.PushBean;
import com.dalsaria.msg.push.util.PushLog;
import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Push messages whose app is not installed or removed yet; DBAppReceiver reports and removes them.
 */
public class PushMessageCache {
    private static final String TAG = "PushMessageCache";
    private static final PushMessageCache instance = new PushMessageCache();
    /**
     * Copy-on-write, so a reader can iterate a snapshot while new messages are added from another
     * thread.
     */
    private final List<PushBean> pending = new CopyOnWriteArrayList<>();

    public static PushMessageCache getInstance() {
        return instance;
    }

    /** Keeps a message {"id":..,"packageName":..}; anything else is dropped. */
    public void save(Context context, String message, String source) {
        PushBean bean = null;
        try {
            bean = new Gson().fromJson(message, PushBean.class);
        } catch (Exception e) {
            // not json
        }
        // A null, empty or unparseable message leaves bean null; duplicates are never checked, so
        // a repeated message is stored twice.
        if (bean == null || TextUtils.isEmpty(bean.getPackageName())) {
            PushLog.info(TAG, "dropped " + source + " message: " + message);
            return;
        }
        pending.add(bean);
    }

    public List<PushBean> getPending() {
        return pending;
    }
}

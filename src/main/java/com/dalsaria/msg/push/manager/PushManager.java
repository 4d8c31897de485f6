/*
 * Turns AgreementJumpBean jumps into intents: jump either opens the target at once or defers to a
 * callback, jumpDirect later opens the redirect, and both end in jumpTo, which parses the url and
 * starts a service or an activity.
 */
package com.dalsaria.msg.push.manager;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dalsaria.msg.push.jump.PushJumpManager;
import com.dalsaria.msg.push.net.api.response.bean.AgreementJumpBean;
import com.dalsaria.msg.push.util.PushLog;

public class PushManager {
    /** Jump type: the url starts a service; any other type starts an activity. */
    public static final int TYPE_SERVICE = 1;
    private static final String TAG = "PushManager";
    private static final PushManager instance = new PushManager();

    public static PushManager getInstance() {
        return instance;
    }

    /** Without a redirect the jump goes to the target; with one the callback decides. */
    public void jump(Context context, AgreementJumpBean bean, PushJumpManager.JumpCallback callback) {
        // bean must be non-null. A null callback opens the target even when a redirect exists.
        if (callback == null || TextUtils.isEmpty(bean.getRedirectUrl())) {
            jumpTo(context, bean.getTargetUrl(), bean.getType(), true);
        } else {
            callback.onJump(bean);
        }
    }

    /** Goes to the redirect, once the bean's app is installed. */
    public void jumpDirect(Context context, AgreementJumpBean bean) {
        jumpTo(context, bean.getRedirectUrl(), bean.getType(), true);
    }

    /** url: a plain uri (opened with ACTION_VIEW) or an intent: uri. */
    public void jumpTo(Context context, String url, int type, boolean newTask) {
        try {
            // URI_INTENT_SCHEME accepts intent: uris with their extras and component; any other
            // uri becomes an ACTION_VIEW intent on that data.
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            if (type == TYPE_SERVICE) {
                // newTask has no effect for services, since the flag is added only on the activity
                // path.
                context.startService(intent);
                return;
            }
            if (newTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            // Any failure, from a malformed url to no matching activity or a refused service
            // start, is only logged.
            PushLog.info(TAG, "jump failed: " + url + ", " + e);
        }
    }
}

/*
 * Takes an AgreementJumpBean from the "bean" extra and has PushManager perform its jump. Without a
 * redirect URL the jump runs with no callback. Otherwise the callback checks the bean's
 * comma-separated packages: if any is installed it jumps straight in. If none is, it saves the
 * bean as JSON under "agreement_jump_bean" and opens the target URL, so DBAppReceiver can finish
 * the jump after a listed package installs.
 */
package com.dalsaria.msg.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dalsaria.msg.push.jump.PushJumpManager;
import com.dalsaria.msg.push.manager.PushManager;
import com.dalsaria.msg.push.net.api.response.bean.AgreementJumpBean;
import com.dalsaria.msg.push.util.PackageUtils;
import com.dalsaria.msg.push.util.SpHelper;

public class AgreementJumpReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        try {
            final AgreementJumpBean agreementJumpBean = (AgreementJumpBean) intent.getSerializableExtra("bean");
            if (TextUtils.isEmpty(agreementJumpBean.getRedirectUrl())) {
                PushManager.getInstance().jump(context, agreementJumpBean, null);
            } else {
                PushManager.getInstance().jump(context, agreementJumpBean, new PushJumpManager.JumpCallback() {
                    @Override public void onJump(Object object) {
                        AgreementJumpBean jumpBean = (AgreementJumpBean) object;
                        String[] packageNames = jumpBean.getPackageNames().split(",");
                        if (PackageUtils.isInstalled(context, packageNames)) {
                            PushManager.getInstance().jumpDirect(context, jumpBean);
                        } else {
                            // commit() writes synchronously, so the bean is stored before the
                            // target URL is opened.
                            SpHelper.getEditor(context)
                                    .putString("agreement_jump_bean", jumpBean.toJson())
                                    .commit();
                            PushManager.getInstance()
                                    .jumpTo(context.getApplicationContext(),
                                            jumpBean.getTargetUrl(),
                                            jumpBean.getType(),
                                            true);
                        }
                    }
                });
            }
            // abortBroadcast has effect only for ordered broadcasts. Any exception, such as a
            // missing bean, is printed and also skips the abort.
            abortBroadcast();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

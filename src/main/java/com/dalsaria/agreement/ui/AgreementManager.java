/*
 * Records acceptance of the user agreement in private shared preferences and shows the dialog that
 * asks for it. The agree button writes the flag before it runs the caller's callback, so
 * isHaveAgreed already returns true inside that callback. Declining finishes the activity and
 * writes nothing, so the prompt appears again next time. getInstance lazily creates one shared
 * instance.
 */
package com.dalsaria.agreement.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.cyradex.cesu.R;

/**
 * The user agreement: whether it was accepted, and the prompt that asks for it.
 */
public class AgreementManager {

    private static final String PREFS = "agreement";
    private static final String KEY_AGREED = "agreed";
    private static AgreementManager instance;

    public static synchronized AgreementManager getInstance() {
        if (instance == null) {
            instance = new AgreementManager();
        }
        return instance;
    }

    public boolean isHaveAgreed(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_AGREED, false);
    }

    /**
     * Asks for the agreement. Agreeing records it and runs onAgreed; declining closes the activity.
     */
    public void showAgreement(final Activity activity, final Runnable onAgreed) {
        // The dialog is not cancelable, so back or a touch outside cannot dismiss it without a
        // choice.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.agreement_title)
                .setMessage(R.string.agreement_message)
                .setCancelable(false)
                .setPositiveButton(R.string.agreement_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // commit writes synchronously, so the flag is on disk before onAgreed
                        // runs.
                        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                                .putBoolean(KEY_AGREED, true).commit();
                        onAgreed.run();
                    }
                })
                .setNegativeButton(R.string.agreement_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }
}

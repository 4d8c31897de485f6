/*
 * Carries one agreement jump that Gson fills from and writes to JSON; it is Serializable with a
 * fixed serialVersionUID, so it can travel in intents and stay readable while its fields keep
 * matching.
 */
package com.dalsaria.msg.push.net.api.response.bean;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * An agreement jump: targetUrl opens at once; with a redirectUrl one of packageNames (comma separated)
 * must be installed first, then redirectUrl opens.
 */
public class AgreementJumpBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String redirectUrl;
    private String packageNames;
    private String targetUrl;
    /**
     * Defaults to 0 when the JSON omits it, which PushManager treats as an activity jump.
     */
    private int type;

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getPackageNames() {
        return packageNames;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public int getType() {
        return type;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    /** null when the json is not a bean. */
    public static AgreementJumpBean fromJson(String json) {
        try {
            // Gson also returns null for a null or empty string.
            return new Gson().fromJson(json, AgreementJumpBean.class);
        } catch (Exception e) {
            return null;
        }
    }
}

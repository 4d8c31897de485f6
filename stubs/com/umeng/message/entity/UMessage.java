package com.umeng.message.entity;

import org.json.JSONObject;

/**
 * Stand-in for Umeng push's message (not served): holds the "custom" text of the message's json.
 */
public class UMessage {
    public String custom;

    public UMessage(JSONObject json) {
        custom = json.optString("custom");
    }
}

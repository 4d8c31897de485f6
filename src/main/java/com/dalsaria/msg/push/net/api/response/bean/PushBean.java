/*
 * Gson fills both fields by name from the JSON keys id and packageName; there are no setters.
 */
package com.dalsaria.msg.push.net.api.response.bean;

/**
 * A push message: the push id and the package name of the app it promotes.
 */
public class PushBean {
    private String id;
    private String packageName;

    public String getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }
}

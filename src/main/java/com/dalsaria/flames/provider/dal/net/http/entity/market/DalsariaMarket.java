/*
 * Gson fills this plain data holder by field name from the message list response. It has getters
 * only, so its values come from deserialization alone. Every field is a String, including
 * `content_length`, so callers must parse numbers themselves.
 */
package com.dalsaria.flames.provider.dal.net.http.entity.market;

import java.io.Serializable;

/**
 * 市场应用的下载信息，由Gson从消息列表接口读出
 */
public class DalsariaMarket implements Serializable {

    /**
     * These field names must match the JSON keys exactly, because no annotations rename them for
     * Gson.
     */
    private String appid;
    private String baoming;
    private String downurl;
    private String reurl;
    private String reurl2;
    private String content_length;
    private String md5v;

    public String getAppid() {
        return appid;
    }

    public String getBaoming() {
        return baoming;
    }

    public String getDownurl() {
        return downurl;
    }

    public String getReurl() {
        return reurl;
    }

    public String getReurl2() {
        return reurl2;
    }

    public String getContent_length() {
        return content_length;
    }

    public String getMd5v() {
        return md5v;
    }
}

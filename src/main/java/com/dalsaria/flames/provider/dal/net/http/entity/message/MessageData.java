/*
 * Gson fills one message from the message list response. The getters with a default value turn
 * missing or bad fields into a fallback the caller chooses. `isRead` can be set later with
 * `setIsRead`, and `getIsSave` reads it back as a boolean.
 */
package com.dalsaria.flames.provider.dal.net.http.entity.message;

import com.dalsaria.flames.provider.dal.util.TextUtil;

import java.io.Serializable;

/**
 * 一条消息，由Gson从消息列表接口读出
 */
public class MessageData implements Serializable {

    private String openid;
    private String type;
    private String typeId;
    private String title;
    private String details;
    private String pic;
    private String litpic;
    private String appid;
    private String appcode;
    private String baoming;
    private String download_url;
    private String download_reurl;
    private String download_reurl2;
    private String content_length;
    private String md5v;
    /**
     * "read_yes" / "read_no"
     */
    private String isRead;

    public String getOpenid() {
        return openid;
    }

    public String getType() {
        return type;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getTitle() {
        return title;
    }

    public String getDetails() {
        return details;
    }

    public String getPic() {
        return pic;
    }

    public String getLitpic() {
        return litpic;
    }

    /**
     * appid为空时返回defaultValue
     */
    public String getAppid(String defaultValue) {
        // An empty string counts as missing, the same as null, because `TextUtil.isEmpty` checks
        // both.
        return TextUtil.isEmpty(appid) ? defaultValue : appid;
    }

    /**
     * appcode为空或不是数字时返回defaultValue
     */
    public int getAppcode(int defaultValue) {
        // `parseInt` also throws `NumberFormatException` for null, so a missing appcode gives the
        // default too. For example, "12" returns 12, and "v2" or null returns `defaultValue`.
        try {
            return Integer.parseInt(appcode);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String getBaoming() {
        return baoming;
    }

    public String getDownload_url() {
        return download_url;
    }

    public String getDownload_reurl() {
        return download_reurl;
    }

    public String getDownload_reurl2() {
        return download_reurl2;
    }

    public String getContent_length() {
        return content_length;
    }

    public String getMd5v() {
        return md5v;
    }

    /**
     * The caller sets this to mark a message once its history has been saved; `getIsSave` only
     * recognises the exact text "read_yes".
     */
    public void setIsRead(String isRead) {
        this.isRead = isRead;
    }

    /**
     * 已读（已保存操作记录）的消息为true
     */
    public boolean getIsSave() {
        // A null `isRead` gives false, because `isEquals` only matches two nulls. "read_no" and
        // any other text also give false.
        return TextUtil.isEquals(isRead, "read_yes");
    }
}

/*
 * Turns an encrypted reply body into an UpdateInfo. It decrypts the whole string with Crypto,
 * parses the result as a JSON object, and copies known top-level keys into UpdateInfo and the
 * nested market object's keys into a MarketInfo. UpdateManager passes it to HttpClient.request,
 * and its success callback casts the result to UpdateInfo. Decryption and JSON errors propagate as
 * checked exceptions rather than producing a partly filled object.
 */
package com.dalsaria.update.parser;

import com.dalsaria.update.model.UpdateInfo;
import com.dalsaria.update.util.Crypto;
import com.dalsaria.update.util.Logger;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新信息解析
 */

public class UpdateInfoParser extends ResponseParser<UpdateInfo> {

    @Override
    public UpdateInfo parse(String rawJson) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {

        Logger.debug("rawJson:" + rawJson);
        // Must come first because the body is not JSON until decrypted. A bad key or padding
        // throws here, before any field is read.
        String ret = Crypto.decrypt(rawJson);
        Logger.debug("ret:" + ret);
        UpdateInfo updateinfo = new UpdateInfo();
        UpdateInfo.MarketInfo marketinfo = new UpdateInfo.MarketInfo();


        // Throws JSONException if the decrypted text is not a JSON object.
        JSONObject jsonObj = new JSONObject(ret);

        // optString renders a nested object as its JSON text and falls back to "{}" when the key
        // is missing, so the second parse succeeds in both cases. A non-object value such as a
        // number would throw JSONException on the next line.
        String marketstring = jsonObj.optString("dangbeimarket", "{}");
        JSONObject dangbeimarket = new JSONObject(marketstring);
        updateinfo.setAppKey(jsonObj.optString("appkey"));
        // optString never returns null, so every setter receives a string even for keys missing
        // from the reply.
        updateinfo.setCode(jsonObj.optString("code"));
        updateinfo.setChannel(jsonObj.optString("channel"));
        updateinfo.setUpdate(jsonObj.optString("update"));

        updateinfo.setDbscDownurl(jsonObj.optString("dbsc_downurl"));
        updateinfo.setDetailUrl(jsonObj.optString("detail_url"));
        updateinfo.setAppName(jsonObj.optString("app_name"));
        updateinfo.setNewVersion(jsonObj.optString("new_version"));
        updateinfo.setApkUrl(jsonObj.optString("apk_url"));
        updateinfo.setSize(jsonObj.optString("size"));
        updateinfo.setUpdateLog(jsonObj.optString("update_log"));
        updateinfo.setUpdateMdl(jsonObj.optString("update_mdl"));
        updateinfo.setIsMktUpt(jsonObj.optString("is_mkt_upt"));
        updateinfo.setFromdb(jsonObj.optString("fromdb"));
        updateinfo.setUpdateTime(jsonObj.optString("update_time"));
        updateinfo.setAppid(jsonObj.optString("appid"));
        updateinfo.setReurl(jsonObj.optString("reurl"));
        updateinfo.setReurl2(jsonObj.optString("reurl2"));
        updateinfo.setMd5v(jsonObj.optString("md5v"));
        updateinfo.setAppico(jsonObj.optString("appico"));
        // optInt gives 0 when content_length is missing or not numeric.
        updateinfo.setContentLength(jsonObj.optInt("content_length"));
        marketinfo.setDbscDownurl(dangbeimarket.optString("dbsc_downurl"));
        marketinfo.setAppid(dangbeimarket.optString("appid"));
        marketinfo.setReurl(dangbeimarket.optString("reurl"));
        marketinfo.setReurl2(dangbeimarket.optString("reurl2"));
        marketinfo.setContentLength(dangbeimarket.optInt("content_length"));
        marketinfo.setMd5v(dangbeimarket.optString("md5v"));
        // May be empty; MarketInfo.fillDbpackage can later substitute a package name.
        marketinfo.setDbpackage(dangbeimarket.optString("dbpackage"));
        // The market record is attached in every case, so getMarket on a parsed object never
        // returns null.
        updateinfo.setMarket(marketinfo);

        return updateinfo;
    }


}

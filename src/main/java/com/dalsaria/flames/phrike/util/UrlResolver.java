/*
 * Hands a download address to `com.dalsaria.phrike.storage.UrlResolver.resolveUrl` and returns its
 * result unchanged, so this package and that library resolve addresses in one shared place.
 */
package com.dalsaria.flames.phrike.util;

/**
 * 解析下载地址：返回请求最终到达的地址，与com.dalsaria.phrike的下载库同一实现
 */
public class UrlResolver {

    public static String resolve(String url) {
        return com.dalsaria.phrike.storage.UrlResolver.resolveUrl(url);
    }
}

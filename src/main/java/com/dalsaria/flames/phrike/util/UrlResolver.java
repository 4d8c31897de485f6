package com.dalsaria.flames.phrike.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 解析下载地址：手动跟随重定向，返回请求最终到达的地址；网络出错时原样返回
 */
public class UrlResolver {

    private static final int MAX_REDIRECTS = 5;

    public static String resolve(String url) {
        String current = url;
        try {
            for (int i = 0; i < MAX_REDIRECTS; i++) {
                HttpURLConnection conn = (HttpURLConnection) new URL(current).openConnection();
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                int code = conn.getResponseCode();
                String location = conn.getHeaderField("Location");
                conn.disconnect();
                if (code < 300 || code >= 400 || location == null) {
                    break;
                }
                current = new URL(new URL(current), location).toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return current;
    }
}

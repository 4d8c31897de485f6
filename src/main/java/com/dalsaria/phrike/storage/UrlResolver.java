/*
 * Follows HTTP redirects one hop at a time, sending a GET per hop, for at most MAX_REDIRECTS hops,
 * and returns the last address reached. A relative Location is resolved against the current
 * address. The loop stops on any non-3xx code or on a 3xx without Location. After five hops the
 * fifth target is returned unchecked, and an IOException returns the address reached so far.
 */
package com.dalsaria.phrike.storage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 解析下载地址: follows the redirects of an address by hand and gives the one a request finally
 * lands on. On a network error the address is given back as it is.
 */
public class UrlResolver {

    private static final int MAX_REDIRECTS = 5;

    public static String resolveUrl(String url) {
        String current = url;
        try {
            for (int i = 0; i < MAX_REDIRECTS; i++) {
                HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(5 * 1000);
                connection.setReadTimeout(5 * 1000);
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                connection.disconnect();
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

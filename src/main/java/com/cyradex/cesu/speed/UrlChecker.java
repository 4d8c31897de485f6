/*
 * Probes one URL on a new thread with a GET and reports whether it answered 200 with a known,
 * positive content length. The callback runs on that probe thread with the length as size, and the
 * connection is closed afterwards.
 */
package com.cyradex.cesu.speed;

import java.net.HttpURLConnection;
import java.net.URL;

public class UrlChecker {

    /**
     * 检测url可用性
     *
     * @param url
     * @param callback
     */
    public void checkUrl(final String url, final ProbeCallback callback) {
        // A null URL starts nothing and never calls back.
        if (url != null) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    int length = 0;
                    // Stops a callback exception thrown after an answer from causing a second,
                    // failed report in the catch.
                    boolean answered = false;
                    HttpURLConnection conn = null;
                    try {
                        conn = (HttpURLConnection) new URL(url).openConnection();
                        conn.setConnectTimeout(4000);// 设置超时的时间，并访问网络.
                        conn.setReadTimeout(4000);// 读数据超时.
                        conn.setRequestMethod("GET");
                        conn.connect();
                        if (conn.getResponseCode() == 200) {
                            // getContentLength gives -1 when the server sends no length, which
                            // counts as unavailable.
                            length = conn.getContentLength();
                            if (callback != null) {
                                answered = true;
                                callback.onProbeResult(length > 0, url, length);
                            }
                        } else if (callback != null) {
                            answered = true;
                            callback.onProbeResult(false, url, 0);
                        }
                    } catch (Exception e) {
                        if (callback != null && !answered) {
                            callback.onProbeResult(false, url, length);
                        }
                    } finally {
                        if (conn != null) {
                            conn.disconnect();// 连接关闭
                        }
                    }
                }
            }).start();
        }

    }

    public interface ProbeCallback {

        public void onProbeResult(boolean isAvailable, String url, int size);
    }

}

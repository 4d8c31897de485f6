/*
 * Builds form-encoded HTTP requests on `HttpURLConnection` and wraps each one in an RxJava
 * Observable. Callers may first add the shared app and device fields with `addCommonParams`, then
 * call `get` or `post`. The request runs only when someone subscribes, on the subscriber's thread:
 * `encode` builds the query, `execute` sends it and reads the body, and Gson turns the body into
 * `cls`. Any `IOException` or parse error thrown inside `subscribe` reaches the subscriber as
 * `onError`.
 */
package com.dalsaria.flames.provider.request;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

/**
 * 网络请求：参数以表单编码发送，应答的JSON由Gson解析为指定类型
 */
public final class HttpClient {

    private HttpClient() {
    }

    /**
     * 公共参数：渠道、包名、版本、机型、系统版本
     */
    public static void addCommonParams(Context context, String channel, Map<String, String> params) {
        // A null channel is sent as an empty value rather than being left out.
        params.put("channel", channel == null ? "" : channel);
        params.put("packagename", context.getPackageName());
        // If the package lookup fails, `vcode` and `vname` are left out, but the fields before and
        // after are still added.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            params.put("vcode", String.valueOf(info.versionCode));
            params.put("vname", info.versionName == null ? "" : info.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put("model", Build.MODEL);
        params.put("sdkinfo", String.valueOf(Build.VERSION.SDK_INT));
    }

    public static <T> Observable<T> get(String url, Map<String, String> params, Class<T> cls) {
        return request("GET", url, params, cls);
    }

    public static <T> Observable<T> post(String url, Map<String, String> params, Class<T> cls) {
        return request("POST", url, params, cls);
    }

    /**
     * 应答为空时只完成，不发出数据
     */
    private static <T> Observable<T> request(final String method, final String url, final Map<String, String> params, final Class<T> cls) {
        // Nothing is sent until subscription, and every new subscription sends the request again.
        return Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(ObservableEmitter<T> emitter) throws Exception {
                // Gson returns null for an empty body, which is the case where only `onComplete`
                // is emitted.
                T result = new Gson().fromJson(execute(method, url, encode(params)), cls);
                if (result != null) {
                    emitter.onNext(result);
                }
                emitter.onComplete();
            }
        });
    }

    private static String encode(Map<String, String> params) throws IOException {
        // Each pair is URL-encoded as UTF-8 and the pairs are joined with '&'. For example, {a="x
        // y", b=null} gives "a=x+y&b=". The order follows the iteration order of the given map.
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return query.toString();
    }

    private static String execute(String method, String url, String query) throws IOException {
        boolean post = "POST".equals(method);
        // For GET, a non-empty query is added after '?'. For POST, the URL is used as it is and
        // the query becomes the body.
        HttpURLConnection conn = (HttpURLConnection) new URL(post || query.isEmpty() ? url : url + "?" + query).openConnection();
        try {
            conn.setRequestMethod(method);
            // Both connecting and reading time out after 10000 ms, each raising an `IOException`.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (post) {
                // `setDoOutput` has to be called before `getOutputStream`, and the body has to be
                // written before `getResponseCode` sends the request.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(query.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            // Any status other than 200 fails, including other 2xx codes such as 204. The error
            // message carries the code and the URL.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("http " + code + " " + url);
            }
            InputStream in = conn.getInputStream();
            // The body is read fully into memory in 4096-byte chunks and decoded as UTF-8.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // `finally` makes the connection close on every path, including the error thrown for a
            // non-200 status.
            conn.disconnect();
        }
    }
}

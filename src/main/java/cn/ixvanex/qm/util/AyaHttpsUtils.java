/*
 * Sends a JSON POST and returns the response text, either blocking the caller or on a new thread
 * whose result is handed to the main looper. init must run before postJson, because the shared
 * mainHandler it sets delivers every result; postJsonSync does not need it. Failures are logged
 * and become null, and postJson then drops them without calling back.
 */
package cn.ixvanex.qm.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 以JSON请求体POST到服务器
 */
public class AyaHttpsUtils {
    /**
     * Set by init and shared by all postJson calls; null until init runs.
     */
    private static Handler mainHandler;

    public static void init(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * 在后台线程请求，在主线程回调
     */
    public static void postJson(final AyaHttpParams params, final AyaHttpCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = postJsonSync(params);
                if (result != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 同步请求，返回服务器的应答，失败时返回null
     */
    public static String postJsonSync(AyaHttpParams params) {
        try {
            // An error status of 400 or above makes getInputStream throw, so the catch below turns
            // it into null.
            HttpURLConnection conn = (HttpURLConnection) new URL(params.url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                // The whole map is written as one UTF-8 JSON object, matching the charset in the
                // header; an empty map sends {}.
                out.write(JSONObject.toJSONString(params.body).getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1; ) {
                    bytes.write(buf, 0, n);
                }
                // Decoded as UTF-8 whatever charset the server declares.
                return bytes.toString("UTF-8");
            } finally {
                // Runs whether reading finished or threw.
                conn.disconnect();
            }
        } catch (IOException e) {
            Log.e("AyaHttpsUtils", params.url, e);
            return null;
        }
    }
}

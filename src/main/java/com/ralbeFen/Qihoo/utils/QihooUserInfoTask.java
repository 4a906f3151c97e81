/*
 * Fetches the 360 user info for an access token from the app server and hands it to a listener on
 * the main thread. requestUserInfo runs fetch on a background thread and posts the result to the
 * main looper. There, the shared field running decides whether the answer still counts, so cancel
 * or a newer request silently drops older answers. fetch turns every failure into null, and the
 * listener then receives that null.
 */
package com.ralbeFen.Qihoo.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * 通过应用服务器，用access token获取360用户信息
 */
public class QihooUserInfoTask {
    private static QihooUserInfoTask instance = null;
    private Thread running = null; // 当前请求，取消后为null

    public static QihooUserInfoTask getInstance() {
        if (instance == null) {
            instance = new QihooUserInfoTask();
        }
        return instance;
    }

    public void requestUserInfo(Context context, final String accessToken,
            final String appKey, final QihooUserInfoListener listener) {
        // 应用服务器地址，可用系统属性qihoo.appserver指定
        final String server = System.getProperty("qihoo.appserver",
                "http://ad.example:8998");
        final Handler handler = new Handler(Looper.getMainLooper());
        running = new Thread() {
            @Override
            public void run() {
                final QihooUserInfo userInfo = fetch(server, accessToken, appKey);
                // The posted check compares this thread with running, so once cancel() has cleared
                // it or a second request has replaced it, the answer is dropped.
                final Thread self = this;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (running == self) { // 未被取消
                            running = null;
                            listener.onUserInfo(userInfo);
                        }
                    }
                });
            }
        };
        running.start();
    }

    public void cancel() {
        running = null;
    }

    private static QihooUserInfo fetch(String server, String accessToken,
            String appKey) {
        try {
            // Both values are URL-encoded, so a token containing & or = cannot split the query; a
            // null argument throws and ends as null in the catch below.
            URL url = new URL(server + "/UserInfo?access_token="
                    + URLEncoder.encode(accessToken, "UTF-8") + "&app_key="
                    + URLEncoder.encode(appKey, "UTF-8"));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                // The \A delimiter makes next() return the whole body at once; an empty body
                // throws instead, and the catch turns that into null too.
                String body = new Scanner(conn.getInputStream(), "UTF-8")
                        .useDelimiter("\\A").next();
                return new QihooUserInfo(new JSONObject(body));
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            Log.d("QihooUserInfoTask", "request user info failed: " + e);
            return null;
        }
    }
}

/*
 * Wraps the app server's JSON answer and keeps only its id; a missing id becomes empty, which
 * makes the info invalid.
 */
package com.ralbeFen.Qihoo.utils;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 应用服务器返回的360用户信息
 */
public class QihooUserInfo {
    private String id;

    QihooUserInfo(JSONObject json) {
        id = json.optString("id");
    }

    public String getId() {
        return id;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(id);
    }
}

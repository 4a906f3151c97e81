/*
 * Receives the result of one user-info request, delivered on the main thread.
 */
package com.ralbeFen.Qihoo.utils;

public interface QihooUserInfoListener {
    // 获取失败时为null
    void onUserInfo(QihooUserInfo userInfo);
}

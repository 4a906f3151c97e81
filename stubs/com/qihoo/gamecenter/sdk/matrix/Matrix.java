// Stand-in for the 360 SDK's entry point; the game brings the real SDK.
// It starts the 360 screens (ContainerActivity) and keeps the callback that the screen answers.
package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.protocols.CPCallBackMgr;

public class Matrix {
    private static IDispatcherCallback pending; // 当前界面的回调

    // 替身不需要回调：它的界面不会主动通知游戏
    public static void init(Activity activity, CPCallBackMgr.MatrixCallBack callBack) {
    }

    // 替身的AppKey即应用包名
    public static String getAppKey(Context context) {
        return context.getPackageName();
    }

    public static void execute(Activity activity, Intent intent, IDispatcherCallback callback) {
        invokeActivity(activity, intent, callback);
    }

    public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
        pending = callback;
        context.startActivity(intent);
    }

    // 界面结束时取回回调
    public static IDispatcherCallback takeCallback() {
        IDispatcherCallback callback = pending;
        pending = null;
        return callback;
    }
}

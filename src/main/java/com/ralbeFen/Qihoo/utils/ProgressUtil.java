/*
 * Opens an indeterminate progress dialog that the user may cancel, and returns it so the caller
 * can dismiss it.
 */
package com.ralbeFen.Qihoo.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressUtil {
    /**
     * 显示可取消的进度框
     */
    public static ProgressDialog show(Context context, String title,
            String message) {
        return ProgressDialog.show(context, title, message, true, true);
    }
}

/*
 * Reuses one static Toast, so later messages update the text of the same toast.
 */
package com.galmevik.duanzi.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    private static Toast toast;

    /**
     * Only the first call's context and duration are used to create the toast. Later calls change
     * just the text, so their duration argument has no effect.
     */
    public static void showToast(Context context, String msg, int duration) {
        if (toast != null) {
            toast.setText(msg);
        } else {
            toast = Toast.makeText(context, msg, duration);
        }
        toast.show();
    }

    public static void showToast(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_SHORT);
    }
}

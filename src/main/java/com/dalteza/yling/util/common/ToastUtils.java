package com.dalteza.yling.util.common;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示气泡工具类
 */
public class ToastUtils {

    /**
     * One shared Toast, created with the application context of the first caller. Later showToast
     * calls only change its text.
     */
    private static Toast toast;

    public static void showToast(Context cx,CharSequence msg){
        if (toast == null) {
            toast = Toast.makeText(cx.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        }
        else {
            toast.setText(msg);
        }
        toast.show();
    }

    public static void showToastWithDuration(Context cx, String msg, int duration) {
        // Replaces the shared Toast, so later showToast calls reuse this duration.
        toast = Toast.makeText(cx.getApplicationContext(), null, duration);
        toast.setText(msg);
        toast.show();
    }
}

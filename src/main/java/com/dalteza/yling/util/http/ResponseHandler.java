/*
 * Turns messages from JsonHttpClient into callbacks on the handler's thread: arg1 0 calls
 * onSuccess, 1 calls onFailure, each with obj as text. Subclasses override either.
 */
package com.dalteza.yling.util.http;

import android.os.Handler;
import android.os.Message;

/**
 * 请求结果捕获
 */
public class ResponseHandler extends Handler {

    public void onSuccess(String result) {
    }

    public void onFailure(String result) {
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.arg1 == 0) {
            onSuccess((String) msg.obj);
        } else if (msg.arg1 == 1) {
            onFailure((String) msg.obj);
        }
    }
}

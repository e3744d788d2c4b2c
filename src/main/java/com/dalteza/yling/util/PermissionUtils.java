/*
 * Runtime permissions for the six permissions in PERMISSIONS. requestPermissions calls the
 * callback only when every one is already granted. Otherwise it asks the system for just the
 * missing ones and returns without calling the callback; the answer then goes to the activity's
 * onRequestPermissionsResult. hasAllPermissions checks against the application instance, and
 * startAppPermissionSettings opens the system's app details page.
 */
package com.dalteza.yling.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.dalteza.yling.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限工具类。
 */
public class PermissionUtils {

    /** 应用需要的权限：录音、打电话、通讯录、定位、电话状态 */
    public static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE};

    public interface PermissionCallback {
        void onGranted();
    }

    /**
     * 权限都已允许时回调onGranted，否则向系统申请缺少的权限。callback可为null。
     */
    public static void requestPermissions(FragmentActivity activity, PermissionCallback callback) {
        // Only permissions not yet granted are collected, so the system dialog never asks again
        // for granted ones.
        List<String> missing = new ArrayList<String>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (callback != null) {
                callback.onGranted();
            }
        } else {
            // The request code is always 0.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), 0);
        }
    }

    /**
     * 列出的权限是否都已允许。
     *
     * @param requestCode 调用方的请求码，只用于区分调用
     */
    public static boolean hasAllPermissions(String[] permissions, int requestCode) {
        // The check uses MyApplication.instance, so this must run after Application.onCreate. An
        // empty array returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(MyApplication.instance, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 打开系统中本应用的设置页面。
     */
    public static void startAppPermissionSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // NEW_TASK lets a context that is not an Activity, such as the application, start the
        // settings page.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

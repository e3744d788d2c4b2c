/*
 * Handles the result of the auto-update SDK's check. A null result ends at once. Otherwise it
 * shows a two-button dialog over MyApplication.currentActivity with the new version name and
 * change log. The update button dismisses the dialog and opens the market page for this app's own
 * package; the other button only dismisses it.
 */
package com.dalteza.yling.activity;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.baidu.autoupdatesdk.AppUpdateInfo;
import com.baidu.autoupdatesdk.AppUpdateInfoForInstall;
import com.baidu.autoupdatesdk.CPCheckUpdateCallback;
import com.dalteza.yling.MyApplication;
import com.dalteza.yling.util.AppUtils;
import com.dalteza.yling.util.common.DialogUtils;

/**
 * 检查更新的回调：有新版本时在当前界面弹出更新对话框，确认后打开应用市场。
 */
public class AppUpdateChecker implements CPCheckUpdateCallback {

    private Dialog dialog;

    @Override
    public void onCheckUpdateCallback(AppUpdateInfo appInfo, AppUpdateInfoForInstall infoForInstall) {
        // null 表示没有更新的版本
        if (appInfo == null) {
            return;
        }
        // Captured once, so both buttons act on the activity that was current when the check
        // returned, even if currentActivity changes before the click.
        final Activity activity = MyApplication.currentActivity;
        // The listeners read the dialog field when clicked, which is after this assignment, so
        // each button dismisses the dialog created by the same callback.
        dialog = DialogUtils.showAutoUpdateDialog(activity, "发现新版本 " + appInfo.getAppVersionName(),
                appInfo.getAppChangeLog(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        AppUtils.openMarket(activity, activity.getPackageName(), null);
                    }
                }, "立即更新", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                }, "以后再说");
    }
}

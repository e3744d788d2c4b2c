// Stand-in for the Baidu update service. It knows no release until a run publishes one; a
// check compares that release with the installed versionCode and answers on the main looper.
package com.baidu.autoupdatesdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public class BDAutoUpdateSDK {
    private static volatile AppUpdateInfo newest;

    private BDAutoUpdateSDK() {
    }

    /** Hand-off: the service now offers this release as the newest. */
    public static void publish(int versionCode, String versionName, String changeLog) {
        newest = new AppUpdateInfo(versionCode, versionName, changeLog);
    }

    public static void cpUpdateCheck(Context context, CPCheckUpdateCallback callback) {
        int installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            installed = 0;
        }
        AppUpdateInfo release = newest;
        AppUpdateInfo info = release != null && release.getAppVersionCode() > installed ? release : null;
        new Handler(Looper.getMainLooper()).post(() -> callback.onCheckUpdateCallback(info, null));
    }
}

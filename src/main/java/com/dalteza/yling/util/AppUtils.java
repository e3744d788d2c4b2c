/*
 * Static helpers used across the app: dp conversion, package and version queries, broadcasts sent
 * through the application instance, foreground and screen-wake handling, opening the market or a
 * URL, choosing an installed navigation app, and fetching a user id from the server. Most take a
 * Context and query a system service or the package manager on each call, with no state kept
 * between calls. launchMainActivity builds on isAppInForeground and wakeUpScreen, and
 * getNavigationApp builds on isPackageInstalled and a stored preference. requestUserId posts the
 * Android ID to the server and stores the returned user id in preferences.
 */
package com.dalteza.yling.util;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.iflytek.cloud.SpeechUtility;
import com.dalteza.yling.MyApplication;
import com.dalteza.yling.R;
import com.dalteza.yling.constants.ApiConfig;
import com.dalteza.yling.util.http.JsonHttpClient;
import com.dalteza.yling.util.http.ResponseHandler;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App工具类。
 *
 */
public class AppUtils {

    private static final String TAG = "MethodUtils";

    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive values to the nearest integer: 10 dp at
        // density 2.75 is 27.5 + 0.5 = 28.0, giving 28 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 获得应用程序版本信息。
     *
     * @param context 上下文。
     * @param type 0 = versionName，其他 = versionCode。
     * @return　应用程序版本名。
     */
    public static String getVersion(Context context, int type) {
        String version;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Any type other than 0 returns the versionCode as a string.
            if (type == 0) {
                version = pi.versionName;
            } else {
                version = String.valueOf(pi.versionCode);
            }
            // An empty result, or any exception (a null versionName failing on isEmpty included),
            // yields the fixed fallback string instead.
            if (version.isEmpty()) {
                version = "32202";
            }
        } catch (Exception e) {
            version = "32202";
        }
        return version;
    }

    /**
     * 设置列表动画。
     *
     * @param context 上下文
     * @param listView 列表视图
     * @param type 动画类型
     */
    public static void setListAnimation(Context context, ListView listView, int type) {
        // Any type other than 0 keeps this first animation.
        int animId = R.animator.listview_animation1;
        switch (type) {
        case 0:
            animId = R.animator.listview_animation0;
            break;
        default:
            break;
        }
        Animation animation = AnimationUtils.loadAnimation(context, animId);
        // The delay of 1 is a fraction of the animation duration, so each list child starts as the
        // previous one finishes.
        LayoutAnimationController lac = new LayoutAnimationController(animation, 1);
        listView.setLayoutAnimation(lac);
    }

    /**
     * 发送类型广播。
     *
     * @param action　广播动作
     * @param type 广播类型
     */
    public static void sendTypedBroadcast(String action, String type) {
        Intent intent = new Intent(action);
        intent.putExtra("type", type);
        // Sent through the application instance, so callers need no Context;
        // MyApplication.instance must be set before the first call.
        MyApplication.instance.sendBroadcast(intent);
    }

    /**
     * 判断APP是否位于前台。
     *
     * @param context 上下文
     * @return APP当前是否处于前台运行
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();

        // A null process list is treated as not in the foreground.
        if (appProcesses == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only the process named exactly after the package counts, so another process whose
            // name adds a suffix to the package name never marks the app as in front.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断软件是否安装。
     *
     * @param context 上下文
     * @param packageName 包名
     * @return 是否已安装
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        // A linear scan over every installed package that stops at the first match.
        List<PackageInfo> pInfos = context.getPackageManager().getInstalledPackages(0);
        boolean isInstall = false;
        for (int i = 0; i < pInfos.size(); i++) {
            if (pInfos.get(i).packageName.equals(packageName)) {
                isInstall = true;
                break;
            }
        }
        return isInstall;
    }

    /**
     * 跳转软件市场。
     *
     * @param context 上下文
     * @param packageName 要查看的应用包名
     * @param marketPackage 指定的市场包名，可为null
     * @return 是否成功跳转
     */
    public static boolean openMarket(Context context, String packageName, String marketPackage) {
        Uri marketUri = Uri.parse("market://details?id=" + packageName);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        // FLAG_ACTIVITY_NEW_TASK lets this be started from a context that isn't an Activity.
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With null, the system picks which market app handles the link.
        if (marketPackage != null) {
            marketIntent.setPackage(marketPackage);
        }
        // Any failure to start, such as no app handling market links, makes the method return
        // false.
        try {
            context.startActivity(marketIntent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /*
     * 获取用户的AndroidId
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 点亮屏幕。
     *
     * @param context 上下文
     */
    public static void wakeUpScreen(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is acquired. The lock is released
        // right away, so after that the screen follows its normal timeout.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK,
                "bright");
        wl.acquire();
        wl.release();
    }

    /**
     * 调用浏览器下载URL。
     *
     * @param context 上下文
     * @param url 下载地址
     * @param name 文件名
     * @return 总是true
     */
    private static boolean openUrl(Context context, String url, String name) {
        // The URL goes to whichever app handles ACTION_VIEW for it; any exception from
        // startActivity reaches the caller.
        Uri uri = Uri.parse(url);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(it);
        return true;
    }

    /**
     * 启动MainActivity。
     *
     * @param context 上下文
     */
    public static void launchMainActivity(Context context) {
        // Does nothing when the app is already in the foreground. Otherwise it wakes the screen
        // and starts the launcher activity, whose class name comes from the package name: package
        // com.dalteza.yling gives com.dalteza.yling.activity.MainActivity.
        if (!isAppInForeground(context)) {
            wakeUpScreen(context);
            ComponentName cn = new ComponentName(context.getPackageName(), context.getPackageName() + ".activity.MainActivity");
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(cn);
            // Without FLAG_ACTIVITY_NEW_TASK, starting an activity from a non-activity context
            // fails.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * 显示语记下载提示框。
     *
     * @param context 上下文
     */
    public static void showDownloadDialog(final Context context) {
        // Showing an AlertDialog needs a context that can show a window, such as an Activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("检测到您未安装语记！\n是否前往下载语记？");
        builder.setTitle("下载提示");
        builder.setPositiveButton("确认前往", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The download URL is read from the speech SDK's utility when the button is
                // clicked.
                String url = SpeechUtility.getUtility().getComponentUrl();
                AppUtils.openUrl(context, url, "SpeechService.apk");
            }
        });
        builder.setNegativeButton("残忍拒绝", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 获取可用导航APP类型。
     *
     * @param context 上下文
     * @return　-1 无任何导航APP
     *         1 可用高德导航
     *         0 可用百度导航
     */
    public static int getNavigationApp(Context context) {
        // Worked cases: both apps installed with preference 0 gives 0 (Baidu); both installed with
        // preference 1 gives 1 (Amap); only Amap installed gives 1 whatever the preference; only
        // Baidu installed gives 0 even with preference 1.
        boolean isBaiduAvailable = AppUtils.isPackageInstalled(context, "com.baidu.BaiduMap");
        boolean isAmapAvailable = AppUtils.isPackageInstalled(context, "com.autonavi.minimap");

        // The preference defaults to 0 when unset, and only 1 selects Amap.
        int preferNavi = (int) PreferenceUtils.getPreference(context, PreferenceUtils.NAVIGATION_APP, 0, PreferenceUtils.CONFIG_NAME);

        // 无任何导航APP
        if (!isBaiduAvailable && !isAmapAvailable) {
            return -1;
        }

        // 有高德，且首选高德
        if (isAmapAvailable && preferNavi == 1) {
            return 1;
        }

        // 有百度，且无明确首选高德
        if (isBaiduAvailable) {
            return 0;
        }

        // Reached only when Amap is installed and Baidu is not.
        return 1;
    }

    /**
     * 判断是否有可用导航APP。
     *
     * @param context 上下文
     * @return true 有可用导航APP，false 无可用导航APP
     */
    public static boolean hasNavigationApp(Context context) {
        return getNavigationApp(context) != -1;
    }

    /**
     * 检查地理位置是否打开。
     * @param context 上下文
     * @return GPS与网络定位是否都已打开
     */
    public static final boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGPS = locationManager.isProviderEnabled(
                LocationManager.GPS_PROVIDER);
        boolean isNetWork = locationManager.isProviderEnabled(
                LocationManager.NETWORK_PROVIDER);
        return isGPS && isNetWork;
    }

    /**
     * 获取用户ID。
     */
    public static void requestUserId(final Context context) {
        Log.i(TAG, "getUserid");
        // Request body: appkey and a millisecond timestamp at the top level, with the Android ID
        // as uuid inside requestData.
        JSONObject jsonObject = new JSONObject();
        JSONObject requestDataObject = new JSONObject();
        String requestContent;
        try {
            jsonObject.put("appkey", ApiConfig.appKey);
            jsonObject.put("timestamp", String.valueOf(System.currentTimeMillis()));
            requestDataObject.put("uuid", getAndroidId(context));
            jsonObject.put("requestData", requestDataObject);
            requestContent = jsonObject.toString();
        } catch (JSONException e) {
            // If the request JSON can't be built, no request is sent.
            e.printStackTrace();
            return;
        }
        JsonHttpClient httpClient = new JsonHttpClient();
        httpClient.postJson(ApiConfig.USER_ID_URL, requestContent, new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                Log.i("getUserId", "success: " + response);
                // Only a non-empty response whose ret is 0 stores the userid in preferences. Any
                // other ret, or a failed request, leaves the stored value unchanged.
                if (!TextUtils.isEmpty(response)) {
                    JsonObject obj = new JsonParser().parse(response).getAsJsonObject();
                    int ret = obj.get("ret").getAsInt();
                    if (ret == 0) {
                        String userId = obj.get("userid").getAsString();
                        PreferenceUtils.putPreference(context, PreferenceUtils.USER_ID, userId, PreferenceUtils.CONFIG_NAME);
                    }
                }
            }

            @Override
            public void onFailure(String error) {

            }
        });
    }
}

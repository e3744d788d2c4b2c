/*
 * Keeps static handles to the application and to the latest created or resumed activity, so other
 * code can reach a context or the foreground screen without being passed one. onCreate stores the
 * instance and registers this object for lifecycle callbacks. From then on, creating or resuming
 * an activity writes it into both activity fields. The other callbacks do nothing, so a paused or
 * destroyed activity stays referenced until another one is created or resumed.
 */
package com.dalteza.yling;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 应用入口：保存应用实例以及当前的Activity。
 */
public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Set in onCreate, so it is null for any code that runs before Application.onCreate.
     */
    public static MyApplication instance;

    /** 最近创建或恢复的Activity，用于读取屏幕尺寸 */
    public static Activity activity;

    /** 当前显示的Activity，退出时结束它 */
    public static Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Registration happens here so the activity fields are filled from the first activity on.
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity created, Bundle savedInstanceState) {
        activity = created;
        currentActivity = created;
    }

    @Override
    public void onActivityResumed(Activity resumed) {
        activity = resumed;
        currentActivity = resumed;
    }

    @Override
    public void onActivityStarted(Activity started) {
    }

    @Override
    public void onActivityPaused(Activity paused) {
    }

    @Override
    public void onActivityStopped(Activity stopped) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity saved, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity destroyed) {
    }
}

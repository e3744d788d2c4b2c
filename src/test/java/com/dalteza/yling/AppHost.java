package com.dalteza.yling;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.dalteza.yling.activity.MainActivity;
import com.dalteza.yling.constants.ApiConfig;
import com.dalteza.yling.fragment.AboutFragment;
import com.dalteza.yling.fragment.ChatFragment;
import com.dalteza.yling.fragment.ListFragment;
import com.dalteza.yling.fragment.MainFragment;
import com.dalteza.yling.fragment.NaviSettingFragment;
import com.dalteza.yling.fragment.SettingFragment;
import com.dalteza.yling.service.MusicService;
import com.dalteza.yling.service.VoiceService;
import com.dalteza.yling.util.common.DialogUtils;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import standin.StandInServer;

/**
 * The host's part of a run under Robolectric: the stand-in server and SDKs in their first state,
 * the manifest's install-time permissions, the device's id, the two services as the system creates
 * and binds them, the catalog's tracks as media the player can open, and MainActivity as the
 * manifest starts it (MyApplication is already created by then).
 */
public class AppHost {
    public final StandInServer server;
    public final VoiceService voiceService;
    public final MusicService musicService;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public AppHost() throws Exception {
        server = StandInServer.start();
        server.clearReported();
        SpeechUtility.setComponentInstalled(true);
        BDAutoUpdateSDK.publish(0, null, null);
        Application app = RuntimeEnvironment.getApplication();
        // the install-time permissions of the manifest, which the system grants on install
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.INTERNET,
                Manifest.permission.WAKE_LOCK, Manifest.permission.RECEIVE_BOOT_COMPLETED);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        voiceService = Robolectric.buildService(VoiceService.class).create().get();
        musicService = Robolectric.buildService(MusicService.class).create().get();
        bind(app, VoiceService.class, voiceService.onBind(null));
        bind(app, MusicService.class, musicService.onBind(null));
        for (int i = 0; i < 8; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ApiConfig.BASE_URL + "/music/" + i + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(180000, 0));
        }
        // MainActivity keeps its pages in static fields, and DialogUtils its latest dialog, which outlive a
        // test in this JVM while the activity holding them is never destroyed: each host starts with new
        // pages and no dialog, as a new process does
        MainActivity.mainFragment = new MainFragment();
        MainActivity.listFragment = new ListFragment();
        MainActivity.settingFragment = new SettingFragment();
        MainActivity.naviSettingFragment = new NaviSettingFragment();
        MainActivity.aboutFragment = new AboutFragment();
        MainActivity.chatFragment = new ChatFragment();
        MainActivity.tagFragment = null;
        MainActivity.isShowPlayer = false;
        ReflectionHelpers.setStaticField(DialogUtils.class, "currentDialog", null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void bind(Application app, Class<?> service, android.os.IBinder binder) {
        ComponentName name = new ComponentName(app, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), name, binder);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the app's threads and the server work, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        idle();
    }

    /** The user says text at a tap on the mic: the recognizer stand-in hears it. */
    public void say(String text) {
        SpeechRecognizer.hear(text);
        activity.findViewById(R.id.iv_voice).performClick();
    }

    /** An app installed on the device, such as a map app. */
    public static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Location on or off, with a WGS-84 fix near Tiananmen. */
    public static void locate(boolean on) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9073);
        fix.setLongitude(116.3912);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** What the synthesizer stand-in has been asked to say, in order. */
    public static List<String> spoken() {
        List<String> texts = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SpeechSynthesizer")) {
            texts.add(item.msg.substring(item.msg.indexOf("): ") + 3));
        }
        return texts;
    }

    /**
     * Robolectric's toast reads the text in makeText, where the framework allows null and takes the
     * text from setText (ToastUtils.showToastWithDuration); registered in robolectric.properties.
     */
    @Implements(Toast.class)
    public static class TextlessToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            return ShadowToast.makeText(context, text == null ? "" : text, duration);
        }
    }

    /**
     * Robolectric's activity only finishes on back; the platform's first pops the back stack of the
     * app's pages (android.app.Fragment). Registered in robolectric.properties.
     */
    @Implements(Activity.class)
    public static class BackActivity extends ShadowActivity {
        @RealObject
        private Activity real;

        @Implementation
        @Override
        protected void onBackPressed() {
            reflector(ActivityReflector.class, real).onBackPressed();
        }

        @ForType(Activity.class)
        interface ActivityReflector {
            @Direct
            void onBackPressed();
        }
    }
}

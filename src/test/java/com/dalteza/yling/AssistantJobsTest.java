/*
 * Drives the assistant end to end under Robolectric. Each test builds a fresh AppHost, grants the
 * app's permissions and waits until a user id is stored in the config preferences. It then feeds
 * speech, a wake word, an intent, broadcasts or a click, and checks what the app did: spoken
 * lines, saved preferences, server reports, started services or started activities. Most checks
 * sit inside AppHost.waitFor rather than after one idle, because the app's results only appear
 * once its work has finished. The config() and spokenEnds() helpers read the shared state the app
 * writes.
 */
package com.dalteza.yling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import com.baidu.speech.EventManagerFactory;
import com.dalteza.yling.constants.BroadcastActions;
import com.dalteza.yling.receiver.MediaButtonReceiver;
import com.dalteza.yling.service.VoiceService;
import com.dalteza.yling.util.PermissionUtils;
import com.dalteza.yling.util.PreferenceUtils;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/** Jobs 9, 10, 13, 14, 15 and 16 of JOBS.md, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class AssistantJobsTest {
    /**
     * Replies are matched with endsWith on this text, so only the tail of a reply has to be fixed.
     */
    private static final String GREETING_END = "有什么可以帮您？";
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Because of the empty-string default, a missing USER_ID key counts as not ready. Every
        // test therefore starts only once the app has written a non-empty id.
        shadowOf(app).grantPermissions(PermissionUtils.PERMISSIONS);
        AppHost.waitFor(() -> !config().getString(PreferenceUtils.USER_ID, "").isEmpty());
    }

    private SharedPreferences config() {
        // Mode 0 is Context.MODE_PRIVATE. The name is the same one PreferenceUtils uses, so this
        // reads what the app stored.
        return app.getSharedPreferences(PreferenceUtils.CONFIG_NAME, 0);
    }

    private static boolean spokenEnds(String end) {
        // Looks at every line AppHost.spoken() has recorded, not only the latest one.
        return AppHost.spoken().stream().anyMatch(s -> s.endsWith(end));
    }

    @Test
    public void playModeByVoiceSetsModeIconAndIsReported() throws Exception {
        host.say("单曲循环");
        // With the default 2, the wait continues until mode 1 is stored. The report list must also
        // be non-empty so that get(0) below has an element.
        AppHost.waitFor(() -> config().getInt(PreferenceUtils.MUSIC_PLAY_MODE, 2) == 1
                && !host.server.reported().isEmpty());
        View icon = host.activity.findViewById(R.id.iv_one);
        // The icon is identified by the drawable resource its background was created from, which
        // Robolectric's drawable shadow records.
        assertEquals(R.drawable.player_repeat, shadowOf(icon.getBackground()).getCreatedFromResId());
        assertTrue(host.server.reported().get(0).contains("\"data\":\"单曲循环\""));
    }

    /** Threads other than this one that run a looper. */
    private static long loopingThreads() {
        // A thread is counted when any frame of its stack is Looper.loop, whatever the thread is
        // named. The calling test thread is left out.
        return Thread.getAllStackTraces().entrySet().stream().filter(e -> e.getKey() != Thread.currentThread()
                && Arrays.stream(e.getValue()).anyMatch(f -> "android.os.Looper".equals(f.getClassName())
                        && "loop".equals(f.getMethodName()))).count();
    }

    @Test
    public void otherTextIsAnsweredByTheServerSpokenAndSaved() throws Exception {
        // Taken before the first text, so the later comparison counts only the looping threads
        // this test adds.
        long loopers = loopingThreads();
        host.say("你好");
        // Both must hold: the greeting was spoken, and the chat record in VOICE_CHAT already
        // contains it.
        AppHost.waitFor(() -> spokenEnds(GREETING_END)
                && app.getSharedPreferences(PreferenceUtils.VOICE_CHAT, 0).getString("chatData", "").contains(GREETING_END));
        String reply = AppHost.spoken().get(AppHost.spoken().size() - 1);
        assertTrue(reply, reply.startsWith("你好，"));
        assertTrue(app.getSharedPreferences(PreferenceUtils.VOICE_CHAT, 0).getString("chatData", "").contains(reply));
        // each text is handled on the one text thread, however many are said
        host.say("你好");
        // Counting two matches, instead of using anyMatch, waits for the second reply rather than
        // passing on the first.
        AppHost.waitFor(() -> AppHost.spoken().stream().filter(s -> s.endsWith(GREETING_END)).count() == 2);
        // At most one more looping thread after two texts shows that the second text reused the
        // thread the first one brought up.
        assertTrue(loopingThreads() <= loopers + 1);
    }

    @Test
    public void wakeWordStartsListeningOnlyWithTheToggleOn() throws Exception {
        // The wake-up preference is still unset here, so the wake word must lead to nothing
        // spoken.
        EventManagerFactory.hearWakeWord("小依小依");
        AppHost.idle();
        assertTrue(AppHost.spoken().isEmpty());
        PreferenceUtils.putPreference(app, PreferenceUtils.AWAKEN, true, PreferenceUtils.CONFIG_NAME);
        // After storing the toggle, the activity is paused and resumed so that it acts on the new
        // value. The recognizer is given text first so the listening that follows hears something.
        host.controller.pause().resume();
        SpeechRecognizer.hear("你好");
        try {
            EventManagerFactory.hearWakeWord("小依小依");
            AppHost.waitFor(() -> spokenEnds(GREETING_END));
        } finally {
            // Stopped in finally so wake-up does not carry into later tests, even when the wait
            // fails.
            host.voiceService.stopWakeup();
        }
    }

    @Test
    public void voiceCommandIntentStartsListening() throws Exception {
        SpeechRecognizer.hear("你好");
        // newIntent delivers the action to the running activity rather than building a new one.
        host.controller.newIntent(new Intent(BroadcastActions.ACTION_VOICE_COMMAND));
        AppHost.waitFor(() -> spokenEnds(GREETING_END));
    }

    @Test
    public void receiversStartTheServiceReadPhoneStateAndGetMediaButtons() throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_USER_PRESENT,
                AudioManager.RINGER_MODE_CHANGED_ACTION}) {
            // Cleared before each broadcast, so getNextStartedService can only return the service
            // this action started.
            shadowApp.clearStartedServices();
            app.sendBroadcast(new Intent(action));
            AppHost.idle();
            assertEquals(action, VoiceService.class.getName(),
                    shadowApp.getNextStartedService().getComponent().getClassName());
        }
        shadowApp.clearStartedServices();
        // Phone-state and outgoing-call broadcasts must start no service at all.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        AppHost.idle();
        assertNull(shadowApp.getNextStartedService());

        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(app, MediaButtonReceiver.class));
        // FLAG_NO_CREATE returns only an existing matching PendingIntent, so this finds the
        // media-button one the app already created.
        PendingIntent sessionReceiver = PendingIntent.getBroadcast(app, 0, button, PendingIntent.FLAG_NO_CREATE);
        sessionReceiver.send(app, 0, new Intent().putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        AppHost.idle();
        // The receiver's handling is seen through its log line, which carries the key code it
        // received.
        assertTrue(ShadowLog.getLogsForTag("MediaButtonReceiver").stream()
                .anyMatch(l -> l.msg.contains("keyCode: " + KeyEvent.KEYCODE_HEADSETHOOK)));
    }

    @Test
    public void missingSpeechComponentOffersItsDownload() throws Exception {
        // With the speech component reported missing, tapping the voice button must raise a dialog
        // offering the download.
        SpeechUtility.setComponentInstalled(false);
        host.activity.findViewById(R.id.iv_voice).performClick();
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "检测到您未安装语记！\n是否前往下载语记？".equals(
                        String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        Intent started;
        // Skips activities started earlier until the first ACTION_VIEW, whose data must be the
        // component's download address.
        do {
            started = shadowOf(app).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(started.getAction()));
        assertEquals(SpeechUtility.COMPONENT_URL, started.getDataString());
    }
}

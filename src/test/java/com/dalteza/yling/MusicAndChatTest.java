/*
 * Exercises music playback and the chat page through the running app. Each test grants
 * permissions, builds an AppHost and waits for the stored user id. It then speaks requests, taps
 * player views and advances the main looper's clock with idleFor, which moves progress labels and
 * end-of-track handling forward. play() is the common start for the music tests. The chat checks
 * build row views straight from the lv_chat adapter, so they see the bound data whether or not a
 * row is laid out.
 */
package com.dalteza.yling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalteza.yling.util.PermissionUtils;
import com.dalteza.yling.util.PreferenceUtils;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MusicAndChatTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;

    @Before
    public void start() throws Exception {
        shadowOf(app).grantPermissions(PermissionUtils.PERMISSIONS);
        host = new AppHost();
        // Tests start only once the user id preference is non-empty.
        AppHost.waitFor(() -> !"".equals(PreferenceUtils.getPreference(app, PreferenceUtils.USER_ID, "",
                PreferenceUtils.CONFIG_NAME)));
    }

    private <T extends View> T view(int id) {
        return host.activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static void idleFor(int seconds) {
        // Advances the main looper's clock by whole seconds, running every main-thread task that
        // falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private int rows() {
        ListView list = view(R.id.lv_chat);
        // Returns -1 while the list or its adapter is absent, so a wait for a row count cannot
        // match before the chat page exists.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    private View row(int position) {
        ListView list = view(R.id.lv_chat);
        // Builds a new row view from the adapter with no convert view, so the result does not
        // depend on which rows the list has laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void play(String request) throws Exception {
        host.say(request);
        // Waits for two things: the service is playing, and a reply with the play prefix has been
        // spoken. The extra second lets the main-thread updates that follow the start run.
        AppHost.waitFor(() -> host.musicService.isPlaying() && AppHost.spoken().stream().anyMatch(s -> s.startsWith("为您播放")));
        idleFor(1);
    }

    @Test
    public void voiceRequestPlaysTrackWithProgressAndNotificationUntilClosed() throws Exception {
        play("我想听晴天");
        // The player panel counts as open when its translationX is negative. The close checks
        // below expect 0.
        assertTrue(view(R.id.rl_player).getTranslationX() < 0);
        assertEquals("晴天 - 周杰伦", text(R.id.tv_song_info));
        assertTrue(AppHost.spoken().contains("为您播放周杰伦的晴天"));
        idleFor(4);
        // After about four seconds, the elapsed part must lie between 00:01 and 00:59. 03:00 is
        // the track's full length.
        assertTrue(text(R.id.tv_song_time), text(R.id.tv_song_time).matches("00:(0[1-9]|[1-5]\\d) / 03:00"));
        // the label rests while the page is away and moves again when it is back
        host.controller.pause();
        String time = text(R.id.tv_song_time);
        idleFor(3);
        assertEquals(time, text(R.id.tv_song_time));
        host.controller.resume();
        idleFor(4);
        assertFalse(time.equals(text(R.id.tv_song_time)));
        assertEquals(1, notifications().size());
        // contentView is a RemoteViews; apply inflates it under a throwaway parent so that its
        // text can be read.
        View content = notifications().get(0).contentView.apply(app, new FrameLayout(app));
        assertEquals("晴天", ((TextView) content.findViewById(R.id.tvn_song)).getText().toString());

        host.say("退出");
        // The exit request must release the player. The panel position and the notification are
        // checked one idle second later.
        AppHost.waitFor(() -> !host.musicService.hasPlayer());
        idleFor(1);
        assertEquals(0f, view(R.id.rl_player).getTranslationX(), 0f);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void voiceAndButtonsPauseContinueCycleModeSeekAndClose() throws Exception {
        play("我想听稻香");
        host.say("暂停");
        AppHost.waitFor(() -> host.musicService.isLooping() && !host.musicService.isPlaying());
        host.say("继续播放");
        AppHost.waitFor(() -> host.musicService.isPlaying());

        // Each click on the play button toggles playback straight away, so no idle is needed
        // between the click and the check.
        view(R.id.iv_play).performClick();
        assertFalse(host.musicService.isPlaying());
        view(R.id.iv_play).performClick();
        assertTrue(host.musicService.isPlaying());

        // The mode button cycles the stored mode. From the default 2, one click stores 0 with the
        // player_one icon; a second click gives player_repeat, the icon that goes with mode 1 in
        // the play-mode test.
        view(R.id.iv_one).performClick();
        assertEquals(0, PreferenceUtils.getPreference(app, PreferenceUtils.MUSIC_PLAY_MODE, 2, PreferenceUtils.CONFIG_NAME));
        assertEquals(R.drawable.player_one, shadowOf(view(R.id.iv_one).getBackground()).getCreatedFromResId());
        view(R.id.iv_one).performClick();
        assertEquals(R.drawable.player_repeat, shadowOf(view(R.id.iv_one).getBackground()).getCreatedFromResId());

        SeekBar bar = view(R.id.sb_bar);
        idleFor(3);
        bar.setProgress(90000);
        // Setting progress alone does not seek. onStopTrackingTouch is called by hand, as a finger
        // lift would call it, and the position must then be exactly 90000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        AppHost.idle();
        assertEquals(90000, host.musicService.getCurrentPosition());

        // Closing from the button must release the player and return the panel to 0.
        view(R.id.iv_close).performClick();
        idleFor(1);
        assertFalse(host.musicService.hasPlayer());
        assertEquals(0f, view(R.id.rl_player).getTranslationX(), 0f);
    }

    @Test
    public void endOfTrackFetchesAnotherReplaysOrClosesByMode() throws Exception {
        play("我想听后来");
        long replies = AppHost.spoken().stream().filter(t -> t.startsWith("为您播放")).count();
        // The track lasts 180 s, so 181 idle seconds pass its end. In the default mode 2, a new
        // play reply must follow, counted against the replies seen before.
        idleFor(181);
        AppHost.waitFor(() -> AppHost.spoken().stream().filter(t -> t.startsWith("为您播放")).count() > replies
                && host.musicService.isPlaying());
        String reply = AppHost.spoken().get(AppHost.spoken().size() - 1);
        // tv_song_info reads "title - artist". The regex turns it into artist, 的, title, which is
        // the spoken form after the play prefix.
        assertEquals(reply, "为您播放" + text(R.id.tv_song_info).replaceAll("(.*) - (.*)", "$2的$1"));

        view(R.id.iv_one).performClick();
        view(R.id.iv_one).performClick();
        // Two clicks take mode 2 through 0 to 1. Idling to just past the 181 s mark must restart
        // the same track, so playback continues with a position under 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(181000 - host.musicService.getCurrentPosition()));
        assertTrue(host.musicService.isPlaying());
        assertTrue(host.musicService.getCurrentPosition() < 2000);

        // Two more clicks take mode 1 through 2 to 0. At the end of the track, mode 0 closes the
        // player and removes its notification.
        view(R.id.iv_one).performClick();
        view(R.id.iv_one).performClick();
        idleFor(181);
        assertFalse(host.musicService.hasPlayer());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void speechPausesMusicAndResumesItUnlessTheUserPaused() throws Exception {
        // speech before the player's service has connected has no music to pause
        host.activity.mMusicService = null;
        // With no music service set, speaking must still complete without touching music.
        host.voiceService.speak("你好");
        AppHost.idle();
        // Restored before play, so the rest of the test has the service.
        host.activity.mMusicService = host.musicService;
        play("我想听童话");
        host.voiceService.speak("好的");
        // Runs main tasks one at a time, at most 20, and stops as soon as music pauses. The check
        // below therefore sees the pause before a full idle lets music resume.
        for (int i = 0; i < 20 && host.musicService.isPlaying(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertFalse(host.musicService.isPlaying());
        assertEquals("好的", AppHost.spoken().get(AppHost.spoken().size() - 1));
        // A full idle lets the speech finish, and music that speech paused must play again.
        AppHost.idle();
        assertTrue(host.musicService.isPlaying());

        // After the user has paused with the play button, speech must leave the music paused.
        view(R.id.iv_play).performClick();
        host.voiceService.speak("再见");
        AppHost.idle();
        assertEquals("再见", AppHost.spoken().get(AppHost.spoken().size() - 1));
        assertFalse(host.musicService.isPlaying());
        view(R.id.iv_close).performClick();
    }

    @Test
    public void routeNumberTakesItsTextsWidthApartFromTheName() throws Exception {
        AppHost.install("com.baidu.BaiduMap");
        // Route results need an installed map app and a location; both are prepared through
        // AppHost.
        AppHost.locate(true);
        host.say("导航去麦当劳");
        // Two rows: the spoken request and its route list.
        AppHost.waitFor(() -> rows() == 2);
        ListView routes = row(1).findViewById(R.id.lv_route);
        View item = routes.getAdapter().getView(0, null, routes);
        // Measured at an exact 720 px width with unbounded height and then laid out, so getWidth
        // and getLeft carry real values.
        item.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        item.layout(0, 0, item.getMeasuredWidth(), item.getMeasuredHeight());
        TextView num = item.findViewById(R.id.tv_num);
        // the number takes its text's width, so that it doesn't break, and a gap parts it from the name
        assertEquals(num.getPaint().measureText(num.getText().toString()), num.getWidth(), 1);
        assertTrue(item.findViewById(R.id.tv_name).getLeft() > num.getRight());
    }

    @Test
    public void chatPageShowsRowsByTypeNavigatesRevealsRiddleAndClearsOnClose() throws Exception {
        AppHost.install("com.baidu.BaiduMap");
        AppHost.locate(true);

        host.say("导航去麦当劳");
        AppHost.waitFor(() -> AppHost.spoken().stream().anyMatch(t -> t.startsWith("为您找到")));
        host.say("你好");
        AppHost.waitFor(() -> AppHost.spoken().stream().anyMatch(t -> t.startsWith("你好，")));
        host.voiceService.saveChatRecord("riddle", "[\"什么东西越洗越脏\",\"水\"]", false);
        host.voiceService.saveChatRecord("alarm", "明天7点叫我起床", false);
        AppHost.idle();

        // Six rows: the route request and its route list, the greeting request and its reply, then
        // the riddle and alarm records saved directly.
        assertEquals(6, rows());
        View people = row(0).findViewById(R.id.tv_chat);
        assertEquals("导航去麦当劳", text(row(0), R.id.tv_chat));
        // User text sits at the right and replies at the left, read from each row's FrameLayout
        // gravity.
        assertEquals(Gravity.RIGHT, ((FrameLayout.LayoutParams) people.getLayoutParams()).gravity);
        ListView routes = row(1).findViewById(R.id.lv_route);
        // The route row holds its own ListView of three results, numbered from 1 in tv_num.
        assertEquals(3, routes.getAdapter().getCount());
        View second = routes.getAdapter().getView(1, null, routes);
        assertEquals("第2个", text(second, R.id.tv_num));
        String title = text(second, R.id.tv_name);
        assertTrue(title, title.startsWith("麦当劳("));
        View voice = row(3).findViewById(R.id.tv_chat);
        assertTrue(text(row(3), R.id.tv_chat).startsWith("你好，"));
        assertEquals(Gravity.LEFT, ((FrameLayout.LayoutParams) voice.getLayoutParams()).gravity);
        View riddle = row(4);
        assertEquals("什么东西越洗越脏", text(riddle, R.id.tv_chat));
        // The riddle shows the first element of the saved JSON array. Its answer, the second
        // element, stays hidden until the row's select view is tapped, and is also spoken then.
        assertEquals(View.GONE, riddle.findViewById(R.id.tv_answer).getVisibility());
        assertEquals("明天7点叫我起床", text(row(5), R.id.tv_chat));
        assertEquals("选择时间", text(row(5), R.id.tv_select));

        riddle.findViewById(R.id.tv_select).performClick();
        AppHost.idle();
        assertEquals(View.VISIBLE, riddle.findViewById(R.id.tv_answer).getVisibility());
        assertEquals("水", text(riddle, R.id.tv_answer));
        assertEquals("水", AppHost.spoken().get(AppHost.spoken().size() - 1));

        host.say("导航去公园");
        AppHost.waitFor(() -> rows() == 8);
        row(7);  // the lower route list is bound last, as the page draws it
        // Clicks the second entry of the first route list, held from before the new rows arrived.
        // The spoken line and a baidumap navigation intent show that the route was taken.
        routes.performItemClick(second, 1, 0);
        AppHost.idle();
        assertEquals("即将前往" + title, AppHost.spoken().get(AppHost.spoken().size() - 1));
        Intent started = shadowOf(app).getNextStartedActivity();
        // Skips earlier started activities until one whose data starts with the navigation scheme.
        while (started != null && !String.valueOf(started.getData()).startsWith("baidumap://map/navi")) {
            started = shadowOf(app).getNextStartedActivity();
        }
        assertTrue(started != null);

        // Back from the chat page must empty the stored chat, so the next request starts a list of
        // two rows.
        host.activity.onBackPressed();
        idleFor(1);
        assertEquals("", PreferenceUtils.getPreference(app, "chatData", "", PreferenceUtils.VOICE_CHAT));
        host.say("你好");
        AppHost.waitFor(() -> rows() == 2);
        assertEquals("你好", text(row(0), R.id.tv_chat));
    }
}

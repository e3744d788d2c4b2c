/*
 * Walks the app's pages as a user would. Each test works its MainActivity through taps, list-row
 * clicks, key events and touch drags. After each step, settle() advances the main looper one
 * second, so fragment switches, dialogs and preferences are in place before the next check. row()
 * and rowButton() address children of the settings list by position. dialogView() and dialogText()
 * look into the most recently shown dialog. texts() flattens the visible text under a view into
 * one "|"-joined string that assertions compare whole. started() drains Robolectric's record of
 * started activities to find one with a given action.
 */
package com.dalteza.yling;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.autoupdatesdk.BDAutoUpdateSDK;
import com.baidu.speech.EventManagerFactory;
import com.dalteza.yling.activity.MainActivity;
import com.dalteza.yling.constants.MenuItems;
import com.dalteza.yling.db.CommonAddressManager;
import com.dalteza.yling.db.HistoryAddress;
import com.dalteza.yling.db.HistoryAddressManager;
import com.dalteza.yling.util.PermissionUtils;
import com.dalteza.yling.util.PreferenceUtils;
import com.dalteza.yling.util.common.DialogUtils;

import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-5 and 18: the app's pages as a user moves through them (a tall screen shows every row). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        activity = host.activity;
    }

    @Test
    public void startShowsHomeHelpBindsServicesAndSetsUp() throws Exception {
        // Every home menu title must appear in the flattened text of the whole window.
        String screen = texts(activity.getWindow().getDecorView());
        for (Map<String, Object> item : MenuItems.HOME_MENU_ITEMS) {
            assertTrue(screen.contains((String) item.get("title")));
        }
        assertTrue(view(R.id.iv_setting).isShown());
        // The voice service sits in a static field and the music service in an instance field.
        // Both must be the very objects the host bound.
        assertSame(host.voiceService, MainActivity.mVoiceService);
        assertSame(host.musicService, activity.mMusicService);
        // A fresh start holds exactly two common addresses.
        assertEquals("[家, 公司]", names());
        // The id must be "u" followed by 16 lowercase hex digits.
        AppHost.waitFor(() -> pref(PreferenceUtils.USER_ID, "").toString().matches("u[0-9a-f]{16}"));
        // With no map app installed, a guide dialog appears, and its OK opens the map app's store
        // page.
        assertTrue(dialogText().contains("请先下载百度地图或高德地图"));
        tap(dialogView(R.id.dialog_ok));
        assertEquals("market://details?id=com.baidu.BaiduMap", started(Intent.ACTION_VIEW).getDataString());
        // started again with a newer release out: the update dialog, and no second map guide
        host.controller.pause().stop().destroy();
        BDAutoUpdateSDK.publish(2, "1.1", "修复问题");
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // Counting shown dialogs before and after the rebuild proves that exactly one new dialog
        // appeared.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(dialogText().contains("发现新版本 1.1|修复问题"));
    }

    @Test
    public void homeRowOpensHelpDetailAndTitleOrFlingGoesBack() {
        // Row 1 opens its help page, titled with the row's name and showing the row's text as the
        // body.
        tapRow(R.id.lv_help, 1);
        assertEquals("导航", text(R.id.tv_back));
        assertEquals(MenuItems.HOME_MENU_ITEMS.get(1).get("text"), text(R.id.tv_help));
        // Tapping the title bar returns to the main fragment.
        tap(view(R.id.rl_title));
        assertSame(MainActivity.mainFragment, MainActivity.getFragment());
        tapRow(R.id.lv_help, 3);
        assertEquals("播放模式", text(R.id.tv_back));
        // A 200 px rightward drag that drifts only 4 px down, done within 80 ms, also goes back
        // from a help page.
        drag(20, 400, 220, 404);
        assertSame(MainActivity.mainFragment, MainActivity.getFragment());
    }

    @Test
    public void settingsRowsToggleWakeupChooseVoiceAndOpenPages() throws Exception {
        shadowOf(app).grantPermissions(PermissionUtils.PERMISSIONS);
        tap(view(R.id.iv_setting));
        String screen = texts(view(R.id.lv_setting));
        for (Map<String, Object> item : MenuItems.SETTING_ITEMS) {
            assertTrue(screen.contains((String) item.get("title")));
        }
        // The current voice's name shows in its row as well as the fixed titles.
        assertTrue(screen.contains("小燕（青年女声）"));
        // Row 1's button opens a voice list. Picking entry 3 stores SPEAK_PEOPLE 3, and the row
        // then shows that voice.
        tap(rowButton(1));
        tapRow(R.id.list, 3);
        assertEquals(3, pref(PreferenceUtils.SPEAK_PEOPLE, 0));
        assertTrue(texts(row(1)).contains("小琪（亲切女声）"));

        // With wake-up on, the wake word must reach the synthesizer, logged with the chosen voice
        // and rate 70.
        tap(rowButton(0));
        assertEquals(true, pref(PreferenceUtils.AWAKEN, false));
        EventManagerFactory.hearWakeWord("小依小依");
        AppHost.waitFor(() -> ShadowLog.getLogsForTag("SpeechSynthesizer").stream()
                .anyMatch(item -> item.msg.equals("speak(vixq, 70): 你似乎没有说话呢！")));
        // Once wake-up is off, the wake word must add nothing to the spoken list.
        tap(rowButton(0));
        assertEquals(false, pref(PreferenceUtils.AWAKEN, true));
        int said = AppHost.spoken().size();
        EventManagerFactory.hearWakeWord("小依小依");
        settle();
        assertEquals(said, AppHost.spoken().size());
        // the voice service's end takes its wake-up with it
        tap(rowButton(0));
        host.voiceService.onDestroy();
        EventManagerFactory.hearWakeWord("小依小依");
        settle();
        assertEquals(said, AppHost.spoken().size());

        tap(rowButton(3));
        // Row 3 opens the system app-details page for this package.
        assertEquals("package:com.dalteza.yling", started(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).getDataString());
    }

    @Test
    public void naviSettingsChooseAppPickHistoryAndDeleteAddress() {
        openNaviSettings();
        // On a fresh start the navigation row shows that no app is chosen.
        assertEquals("设置|导航软件|无", texts(row(0)));
        tap(rowButton(0));
        // Choosing an uninstalled map app still stores the choice, and sends the user to its store
        // page.
        tapRow(R.id.list, 1);
        assertEquals(1, pref(PreferenceUtils.NAVIGATION_APP, 0));
        assertEquals("market://details?id=com.autonavi.minimap", started(Intent.ACTION_VIEW).getDataString());
        AppHost.install("com.baidu.BaiduMap");
        AppHost.install("com.autonavi.minimap");
        tap(rowButton(0));
        // With both apps installed, choosing entry 0 stores it and opens no store page.
        tapRow(R.id.list, 0);
        assertEquals(0, pref(PreferenceUtils.NAVIGATION_APP, 1));
        assertNull(started(Intent.ACTION_VIEW));
        assertEquals("设置|导航软件|百度地图", texts(row(0)));

        HistoryAddress h = new HistoryAddress();
        h.setAddress("故宫博物院");
        h.setLongitude(116.397);
        h.setLatitude(39.918);
        // Inserted directly so the address picker has exactly one history entry.
        HistoryAddressManager.getInstance(app).insertAddress(h);
        addAlias("学校");
        assertEquals("设置|删除|学校|默认空，请选择历史常用导航地址", texts(row(3)));
        tap(rowButton(3));
        tapRow(R.id.list, 0);
        // Picking the history entry fills the alias row. The third stored common address takes its
        // longitude.
        assertEquals("设置|删除|学校|故宫博物院", texts(row(3)));
        assertEquals(116.397, CommonAddressManager.getInstance(app).getAll().get(2).getLongitude(), 1e-9);
        // The home row keeps its empty hint; only the picked alias changed.
        assertEquals("设置|家|默认空，请选择历史常用导航地址", texts(row(1)));
        tap(row(3).findViewById(R.id.bt_delete));
        // Deletion asks first, naming the alias. After OK, two addresses remain, and the settings
        // list holds three child rows.
        assertTrue(dialogText().contains("删除\"学校\""));
        tap(dialogView(R.id.dialog_ok));
        assertEquals("[家, 公司]", names());
        assertEquals(3, ((ListView) view(R.id.lv_setting)).getChildCount());
    }

    @Test
    public void aliasIsRefusedWhenEmptyTooLongOrBeyondSevenAddresses() {
        openNaviSettings();
        // A blank alias and a nine-character alias are each refused with a toast. Cancel closes
        // the dialog left open.
        addAlias("  ");
        assertEquals("别名不能为空", ShadowToast.getTextOfLatestToast());
        tap(dialogView(R.id.dialog_cancel));
        addAlias("一二三四五六七八九");
        assertEquals("别名太长", ShadowToast.getTextOfLatestToast());
        tap(dialogView(R.id.dialog_cancel));
        // An eight-character alias is accepted. Five aliases bring the total to seven addresses.
        for (String name : new String[] {"一二三四五六七八", "学校", "医院", "超市", "公园"}) {
            addAlias(name);
        }
        assertEquals("[家, 公司, 一二三四五六七八, 学校, 医院, 超市, 公园]", names());
        int dialogs = ShadowDialog.getShownDialogs().size();
        // At seven addresses the add button shows a toast and opens no new dialog.
        tap(view(R.id.iv_add_location));
        assertEquals("最多设置5个常用地址", ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aboutShowsVersionChecksUpdateAndAsksBeforeExit() {
        tap(view(R.id.iv_setting));
        tap(rowButton(4));
        // The about page shows version 1.0 and reports no update until one is published.
        assertEquals("YLing 1.0", text(R.id.tv_version));
        assertEquals("已是最新版本", text(R.id.tv_old));
        BDAutoUpdateSDK.publish(2, "1.1", "修复问题");
        tap(view(R.id.rl_new));
        assertTrue(dialogText().contains("发现新版本 1.1"));
        // The update dialog's action opens this app's store page.
        tap(dialogView(R.id.btn_action_1));
        assertEquals("market://details?id=com.dalteza.yling", started(Intent.ACTION_VIEW).getDataString());
        tap(view(R.id.tv_exit));
        assertTrue(dialogText().contains("不和小依玩了吗？"));
        // Cancelling the exit question closes the dialog and leaves the activity running.
        tap(dialogView(R.id.dialog_cancel));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backOnMainMovesTaskBackAndOutsideTapHidesKeyboard() {
        tap(view(R.id.iv_setting));
        // The first back press leaves settings for the main page. Only the second moves the task
        // back, without finishing the activity.
        pressBack();
        assertSame(MainActivity.mainFragment, MainActivity.getFragment());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        pressBack();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        // the app's screens have no field of their own; one in the window takes the base rule
        EditText field = new EditText(activity);
        activity.addContentView(field, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        settle();
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);
        InputMethodManager ime = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        ime.showSoftInput(field, 0);
        int[] at = new int[2];
        field.getLocationInWindow(at);
        // A tap 50 px below the field's top keeps the keyboard. A tap 600 px below hides it.
        drag(10, at[1] + 50, 10, at[1] + 50);
        assertTrue(shadowOf(ime).isSoftInputVisible());
        drag(10, at[1] + 600, 10, at[1] + 600);
        assertFalse(shadowOf(ime).isSoftInputVisible());
    }

    @Test
    public void eachDialogShownClosesTheOneBefore() {
        // All five dialogs are shown on the same activity. Only the last may still be showing.
        Dialog[] shown = {
            DialogUtils.showIsOkDialog(activity, 0, null, "一", null, null, null, null),
            DialogUtils.showAutoUpdateDialog(activity, "二", null, null, null, null, null),
            DialogUtils.showListDialog(activity, new String[] {"三"}, null),
            DialogUtils.showInputDialog(activity, "四", null, null, null, null, null),
            DialogUtils.showIsOkDialog(activity, 1, null, "五", null, null, null, null)};
        for (int i = 0; i < 4; i++) {
            assertFalse(shown[i].isShowing());
        }
        assertTrue(shown[4].isShowing());
    }

    @Test
    public void switchToThePageAlreadyShownAddsNoBackStep() {
        // Two chat records in a row both bring up the chat page. A single back press reaching the
        // main page shows that the second switch added no back step.
        host.voiceService.saveChatRecord("people", "你好", false);
        settle();
        host.voiceService.saveChatRecord("voice", "你好呀", false);
        settle();
        assertSame(MainActivity.chatFragment, MainActivity.getFragment());
        pressBack();
        assertSame(MainActivity.mainFragment, MainActivity.getFragment());
    }

    private void openNaviSettings() {
        tap(view(R.id.iv_setting));
        tap(rowButton(2));
    }

    private void addAlias(String name) {
        tap(view(R.id.iv_add_location));
        ((EditText) dialogView(R.id.et_common_name)).setText(name);
        tap(dialogView(R.id.dialog_ok));
    }

    private void pressBack() {
        // Sent as a full down and up pair, so handling works whichever of the two the activity
        // acts on.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** A finger down, across and up within 80 ms, through the activity's window. */
    private void drag(float x0, float y0, float x1, float y1) {
        // All three events share the down time t. The move sits halfway in x but keeps y0, and the
        // up lands 80 ms after the down, at the end point.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y0, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x1, y1, 0));
        settle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View row(int position) {
        // Index into the settings list's laid-out children, which the tall screen keeps on screen.
        return ((ListView) view(R.id.lv_setting)).getChildAt(position);
    }

    private View rowButton(int position) {
        return row(position).findViewById(R.id.bt_right);
    }

    /** Taps a row of the home list or of the latest dialog's list. */
    private void tapRow(int listId, int position) {
        // R.id.list is looked up in the latest dialog; any other id is looked up on the activity.
        ListView list = (ListView) (listId == R.id.list ? dialogView(listId) : view(listId));
        // Clicks with the child view at that index, so the row must be laid out when the click
        // happens.
        list.performItemClick(list.getChildAt(position), position, 0);
        settle();
    }

    private static void tap(View view) {
        // Fails unless a click listener handled the tap, then settles.
        assertTrue(view.performClick());
        settle();
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Object pref(String key, Object fallback) {
        return PreferenceUtils.getPreference(app, key, fallback, PreferenceUtils.CONFIG_NAME);
    }

    private String names() {
        return CommonAddressManager.getInstance(app).getAll().stream().map(a -> a.getName())
                .collect(Collectors.toList()).toString();
    }

    private Intent started(String action) {
        // Skipped intents are consumed, so later calls see only newer starts. Returns null when
        // none match.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    private static View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static String dialogText() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** The visible texts under a view, joined by "|". */
    private static String texts(View view) {
        // Hidden views contribute nothing.
        if (!view.isShown()) {
            return "";
        }
        if (!(view instanceof ViewGroup)) {
            return view instanceof TextView ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            String t = texts(((ViewGroup) view).getChildAt(i));
            // A "|" goes only between non-empty texts. Children reading "a", "" and "b" give
            // "a|b".
            s.append(s.length() > 0 && !t.isEmpty() ? "|" : "").append(t);
        }
        return s.toString();
    }
}

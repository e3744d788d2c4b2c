/*
 * Drives the whole app through AppHost: speaks each command, then checks what the app shows in the
 * chat list, what it says aloud and which activities it starts. setUp grants every PermissionUtils
 * permission and builds a fresh host, so a test that needs a missing permission denies it itself.
 * Results come back three ways: chat() rebuilds the chat rows from the list's adapter, launched()
 * drains started activities until one matches a URI prefix, and AppHost.spoken() lists what was
 * said. Map tests first install a map package and set the location fix, because navigation checks
 * for both before it starts a route.
 */
package com.dalteza.yling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalteza.yling.db.CommonAddress;
import com.dalteza.yling.db.CommonAddressManager;
import com.dalteza.yling.db.HistoryAddressManager;
import com.dalteza.yling.util.PermissionUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.iflytek.cloud.SpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs 6, 7, 8 and 17: voice input, calls, navigation and location, spoken through the mic. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCommandsTest {
    private static final String BAIDU = "com.baidu.BaiduMap";
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // Granted before the host is built; the call test later denies CALL_PHONE itself to check
        // the refusal path.
        shadowOf(app).grantPermissions(PermissionUtils.PERMISSIONS);
        host = new AppHost();
    }

    @Test
    public void micTapListensAndShowsWhatWasSaidInTheChat() throws Exception {
        // Gives the start sound's resource URI a 1000 ms duration and no preparation delay, so the
        // player made for it can reach STARTED.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
                + R.raw.voice_start), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer created from here on, so the check below can
        // find the one playing voice_start.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        SpeechRecognizer.hear("你好");
        host.activity.findViewById(R.id.iv_voice).performClick();
        View wave = host.activity.findViewById(R.id.iv_wave);
        // Runs main-looper tasks one at a time and stops as soon as the wave view has an
        // animation, so the check sees the listening state; 50 tasks is the cap if the animation
        // never appears.
        for (int i = 0; i < 50 && wave.getAnimation() == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertNotNull(wave.getAnimation());
        assertTrue(players.stream().anyMatch(p -> p.getSourceResId() == R.raw.voice_start
                && p.getState() == ShadowMediaPlayer.State.STARTED));
        // Two rows: the user's words, which chat() marks with '> ', and the reply, which starts
        // with a greeting.
        AppHost.waitFor(() -> chat().size() == 2);
        assertEquals("> 你好", chat().get(0));
        assertTrue(chat().get(1).startsWith("你好，"));

        // With no further words set up, a second tap ends with the no-speech line and the wave
        // animation removed.
        host.activity.findViewById(R.id.iv_voice).performClick();
        AppHost.waitFor(() -> AppHost.spoken().contains("你似乎没有说话呢！"));
        assertNull(wave.getAnimation());
    }

    @Test
    public void callsNumbersAndContactsAndRedials() throws Exception {
        // Registers Contacts under the contacts authority, so a name lookup finds 张三 and no one
        // else.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        host.say("给10086打电话");
        Intent call = launched("tel:");
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
        // Redial repeats the last number dialled, 10086.
        host.say("重播");
        assertEquals("tel:10086", launched("tel:").getDataString());
        host.say("打电话给张三");
        assertEquals("tel:13800138000", launched("tel:").getDataString());
        // The failed lookup is spoken, and the redial after it is refused, so a failed lookup
        // leaves no number to redial.
        host.say("打电话给李四");
        AppHost.waitFor(() -> AppHost.spoken().contains("没有找到联系人：李四 。"));
        host.say("重播");
        AppHost.waitFor(() -> AppHost.spoken().contains("请先拨打正确的联系人或电话号码"));

        // With CALL_PHONE denied, handleSpeechText only shows the permission toast; the null next
        // activity means no call intent went out, since launched() already took the earlier calls.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        host.voiceService.handleSpeechText("给10010打电话");
        assertEquals("应用需要获取打电话权限, 请先在权限管理页面中设置权限", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void navigatesToTheOneHitOrASavedPlace() throws Exception {
        AppHost.install(BAIDU);
        AppHost.locate(true);
        // One search hit, so navigation starts without asking: driving uses the navi URI with
        // latitude before longitude.
        host.say("导航去故宫博物院");
        assertEquals("baidumap://map/navi?coord_type=gcj02&location=39.916345,116.397155&src=com.dalteza.yling",
                launched("baidumap").getDataString());
        AppHost.waitFor(() -> AppHost.spoken().contains("即将前往故宫博物院"));
        // The visit is stored once under the key 'title - address', the form in which history is
        // later counted.
        assertEquals(1, HistoryAddressManager.getInstance(app).getCountOf("故宫博物院 - 北京市东城区景山前街4号"));

        host.say("导航去家");
        // The 家 entry has no address yet, so the app asks for one; the test then gives it an
        // address and coordinates, and the same command navigates there.
        AppHost.waitFor(() -> AppHost.spoken().contains("请先在导航设置里设置家地址"));
        // The first common address is the 家 entry, as the next line checks.
        CommonAddress home = CommonAddressManager.getInstance(app).getAll().get(0);
        assertEquals("家", home.getName());
        home.setAddress("北京站");
        home.setLatitude(39.9029);
        home.setLongitude(116.4272);
        CommonAddressManager.getInstance(app).updateAddress(home);
        host.say("导航去家");
        assertEquals("baidumap://map/navi?coord_type=gcj02&location=39.9029,116.4272&src=com.dalteza.yling",
                launched("baidumap").getDataString());
        AppHost.waitFor(() -> AppHost.spoken().contains("即将前往:北京站"));
    }

    @Test
    public void listsSeveralHitsAndWalksToTheChosenOne() throws Exception {
        AppHost.install(BAIDU);
        AppHost.locate(true);
        // Three hits go to the chat as one route-list row and are read out numbered, asking the
        // user to pick one.
        host.say("步行去麦当劳");
        AppHost.waitFor(() -> chat().size() == 2);
        assertEquals("麦当劳(王府井店);麦当劳(前门店);麦当劳(西单店);", chat().get(1));
        assertTrue(lastSpoken().startsWith("为您找到3个目的地，请说第几个！第1个:麦当劳(王府井店), 北京市东城区王府井大街138号。"
                + "第2个:麦当劳(前门店), 北京市东城区前门大街18号。"));
        // Picking past the three offered is refused, with the count in the reply.
        host.say("第4个");
        AppHost.waitFor(() -> AppHost.spoken().contains("哈哈，小样，我就提供了3个位置，你哪来的第4个？"));
        host.say("第2个");
        // Walking uses the direction URI with mode=walking, to the second hit's coordinates.
        assertEquals("baidumap://map/direction?coord_type=gcj02&mode=walking&destination=39.899,116.3979"
                + "&src=com.dalteza.yling", launched("baidumap").getDataString());
        AppHost.waitFor(() -> AppHost.spoken().contains("即将前往麦当劳(前门店)"));
    }

    @Test
    public void saysWhatIsMissingThenRidesWithAMap() throws Exception {
        // With neither a map app nor a fix, the missing map app is reported first; once one is
        // installed the missing location is reported; riding then opens the second map package
        // with t=3.
        AppHost.locate(false);
        host.say("导航去故宫博物院");
        AppHost.waitFor(() -> AppHost.spoken().contains("您手机还没有地图软件呢，请先下载个百度或高德地图吧。"));
        AppHost.install("com.autonavi.minimap");
        host.say("导航去故宫博物院");
        AppHost.waitFor(() -> AppHost.spoken().contains("我还不知道你的位置，请先在权限管理中开启定位。"));
        AppHost.locate(true);
        host.say("骑车去故宫博物院");
        Intent ride = launched("amapuri");
        assertEquals("com.autonavi.minimap", ride.getPackage());
        assertEquals("amapuri://route/plan/?sourceApplication=com.dalteza.yling&dlat=39.916345&dlon=116.397155"
                + "&dev=0&t=3", ride.getDataString());
    }

    @Test
    public void sendsTheOffsetFixAsCityAndAddressAndSearchesAroundIt() throws Exception {
        AppHost.install(BAIDU);
        AppHost.locate(true);
        host.say("导航去附近的麦当劳");
        AppHost.waitFor(() -> chat().size() == 2);
        // The nearby search lists the same three hits in a different order from the plain search,
        // and the spoken line gives the first one a four-digit distance in metres before its
        // address.
        assertEquals("麦当劳(前门店);麦当劳(王府井店);麦当劳(西单店);", chat().get(1));
        assertTrue(lastSpoken(), lastSpoken().matches("为您找到3个目的地，请说第几个！第1个:麦当劳\\(前门店\\), \\d{4}米 - .*"));
        // The fix is reported to the server; the first reported request carries its city and
        // street address under requestData.userInfo.
        AppHost.waitFor(() -> !host.server.reported().isEmpty());
        JsonObject user = JsonParser.parseString(host.server.reported().get(0)).getAsJsonObject()
                .getAsJsonObject("requestData").getAsJsonObject("userInfo");
        assertEquals("北京市", user.get("city").getAsString());
        assertEquals("北京市东城区东长安街天安门", user.get("location").getAsString());

        // A nearby search with no hit is answered with the not-found line.
        host.say("导航去附近的北京西站");
        AppHost.waitFor(() -> AppHost.spoken().contains("很抱歉，我找不到这个地方"));
    }

    /**
     * Throws if nothing has been said yet; callers use it only after a wait has shown that replies
     * arrived.
     */
    private static String lastSpoken() {
        List<String> spoken = AppHost.spoken();
        return spoken.get(spoken.size() - 1);
    }

    /** Waits for an activity started with a URI of this prefix, skipping others. */
    private Intent launched(String uriPrefix) throws Exception {
        // One-slot array, because the lambda can't assign to a local variable.
        Intent[] hit = new Intent[1];
        AppHost.waitFor(() -> {
            // Drains started activities and drops those with no matching URI; it returns at the
            // first match, so any activities started after the hit stay queued for the next call.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getDataString() != null && i.getDataString().startsWith(uriPrefix)) {
                    hit[0] = i;
                    return true;
                }
            }
            return false;
        });
        return hit[0];
    }

    /** The chat page's rows: "> text" for the user's, the titles of a route list, else the text. */
    private List<String> chat() {
        // Rebuilt from the adapter on each call, so it reflects the list at that moment; a missing
        // list or adapter gives an empty list.
        List<String> rows = new ArrayList<>();
        ListView list = host.activity.findViewById(R.id.lv_chat);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A row holding a route list is a list of hits; its text is each hit's name followed
            // by ';', as in '麦当劳(王府井店);麦当劳(前门店);麦当劳(西单店);'.
            ListView route = row.findViewById(R.id.lv_route);
            StringBuilder text = new StringBuilder();
            for (int j = 0; route != null && j < route.getAdapter().getCount(); j++) {
                View item = route.getAdapter().getView(j, null, route);
                text.append(((TextView) item.findViewById(R.id.tv_name)).getText()).append(';');
            }
            if (route == null) {
                TextView tv = row.findViewById(R.id.tv_chat);
                // Right-aligned bubbles are the user's own words, so they get the '> ' mark.
                boolean right = ((FrameLayout.LayoutParams) tv.getLayoutParams()).gravity == Gravity.RIGHT;
                text.append(right ? "> " : "").append(tv.getText());
            }
            rows.add(text.toString());
        }
        return rows;
    }

    /** Contacts with one person, 张三, and his number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The contact query matches on its first argument 张三 and answers with id 7; the phone
            // query for id 7 answers with 13800138000; any other query gets an empty cursor with
            // the requested columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().startsWith("/contacts") && "张三".equals(args[0])) {
                cursor.addRow(new Object[] {"7"});
            } else if (uri.getPath().startsWith("/data/phones") && "7".equals(args[0])) {
                cursor.addRow(new Object[] {"13800138000"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

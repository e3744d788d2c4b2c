/*
 * Checks NavigationManager, LocalResultResolver and PhoneCallManager directly, without the main
 * screen: search results ranked by visits, history counts, map URIs by mode, refused selections
 * and redial. started() reads the next started activity as its package and URI, so a 'null '
 * prefix means the intent names no package, and a test that starts several activities reads them
 * in order. resolver() installs a map app, enables both location providers and builds a
 * LocalResultResolver on a created VoiceService.
 */
package com.dalteza.yling.assistant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.dalteza.yling.AppHost;
import com.dalteza.yling.db.HistoryAddress;
import com.dalteza.yling.db.HistoryAddressManager;
import com.dalteza.yling.service.VoiceService;
import com.dalteza.yling.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigationRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by the tests; each test sets the navigation mode it needs before navigating.
     */
    private final NavigationManager nav = new NavigationManager(app);

    private String started() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent.getPackage() + " " + intent.getData();
    }

    @Test
    public void searchResultsOrderByVisitsAndAreRenumbered() {
        // Items are sorted by count, highest first, and renumbered: B (3), C (1), A (0) become 第1个
        // to 第3个, and each gets an 'item' key naming its new place.
        ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        for (String[] r : new String[][] {{"A", "0"}, {"B", "3"}, {"C", "1"}}) {
            HashMap<String, Object> item = new HashMap<>();
            item.put("title", r[0]);
            item.put("snippet", "s" + r[0]);
            item.put("count", Integer.parseInt(r[1]));
            items.add(item);
        }
        assertEquals("第1个:B, sB。第2个:C, sC。第3个:A, sA。", nav.formatSearchResults(items));
        assertEquals("第3个", items.get(2).get("item"));
    }

    @Test
    public void historyCountsWithoutDistanceAndModeResetsToDriving() {
        AppHost.install("com.baidu.BaiduMap");
        String src = "&src=com.dalteza.yling";
        // Mode 1 walks, so the first route uses the direction URI with mode=walking; the second
        // call uses the navi URI, which means the mode is back to driving after one route.
        nav.setNavigationMode(1);
        nav.navigateToAddress("天安门", "850米 - 东长安街", 116.4, 39.9);
        assertEquals("null baidumap://map/direction?coord_type=gcj02&mode=walking&destination=39.9,116.4" + src, started());
        nav.navigateToAddress("天安门", "120米 - 东长安街", 116.4, 39.9);
        assertEquals("null baidumap://map/navi?coord_type=gcj02&location=39.9,116.4" + src, started());
        // Both visits count toward one entry, because the '850米 - ' and '120米 - ' distance
        // prefixes are dropped from the snippet.
        assertEquals(2, nav.getAddressCount("天安门", "东长安街"));
        nav.setNavigationMode(2);
        nav.navigateByLonLat(app, 116.4, 39.9);
        assertEquals("null baidumap://map/direction?coord_type=gcj02&mode=riding&destination=39.9,116.4" + src, started());
    }

    @Test
    public void amapUrisByMode() {
        AppHost.install("com.autonavi.minimap");
        // Preference value 1 picks the second map package.
        PreferenceUtils.putPreference(app, PreferenceUtils.NAVIGATION_APP, 1, PreferenceUtils.CONFIG_NAME);
        String amap = "com.autonavi.minimap ";
        String[] expected = {"androidamap://navi?sourceApplication=com.dalteza.yling&lat=39.9&lon=116.4&dev=0&style=2",
                "amapuri://route/plan/?sourceApplication=com.dalteza.yling&dlat=39.9&dlon=116.4&dev=0&t=2",
                "amapuri://route/plan/?sourceApplication=com.dalteza.yling&dlat=39.9&dlon=116.4&dev=0&t=3"};
        // Mode 0 drives with the navi URI and style=2; modes 1 and 2 plan a route with t=2 and
        // t=3.
        for (int mode = 0; mode < 3; mode++) {
            nav.setNavigationMode(mode);
            nav.navigateByLonLat(app, 116.4, 39.9);
            assertEquals(amap + expected[mode], started());
        }
    }

    private LocalResultResolver resolver() {
        AppHost.install("com.baidu.BaiduMap");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        return new LocalResultResolver(Robolectric.buildService(VoiceService.class).create().get());
    }

    private String chat() {
        // The chat history is read back as the string kept in the VOICE_CHAT preferences.
        return (String) PreferenceUtils.getPreference(app, "chatData", "", PreferenceUtils.VOICE_CHAT);
    }

    @Test
    public void selectionWithNothingOfferedIsRefused() {
        // NavigationEvent(1) asks for the first place when none were offered; the reply counts 0
        // places and nothing starts.
        resolver().processNavigation(new NavigationEvent(1));
        assertTrue(chat().contains("哈哈，小样，我就提供了0个位置，你哪来的第1个？"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void closeHitsGoToTheMostVisited() {
        HistoryAddress visited = new HistoryAddress();
        visited.setAddress("肯德基(东方新天地店) - 北京市东城区东长安街1号东方新天地B1层");
        visited.setCount(2);
        HistoryAddressManager.getInstance(app).insertAddress(visited);
        // The close hit matching a stored address with count 2 is chosen without asking; the main
        // looper is idled so queued work runs before the checks.
        resolver().processNavigation(new NavigationEvent(0, 0, "肯德基"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chat().contains("即将前往肯德基(东方新天地店)"));
        assertEquals("null baidumap://map/navi?coord_type=gcj02&location=39.91,116.4125&src=com.dalteza.yling", started());
    }

    @Test
    public void redialTakesTheLastDialedNumberAndAFailedLookupClearsIt() {
        PhoneCallManager calls = new PhoneCallManager(app);
        String none = "请先拨打正确的联系人或电话号码";
        assertEquals(none, calls.callPendingNumber());
        calls.callNumber("10086");
        // callPendingNumber returns null when it dials, so the two tel:10086 starts read below are
        // the call and its redial.
        assertNull(calls.callPendingNumber());
        assertEquals("null tel:10086", started());
        assertEquals("null tel:10086", started());
        // A failed name lookup returns the not-found text and clears the pending number, so redial
        // is refused again and nothing more starts.
        assertEquals("没有找到联系人：无名 。", calls.callContactByName("无名"));
        assertEquals(none, calls.callPendingNumber());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}

package com.dalteza.yling.util;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.BitmapFactory;

import com.dalteza.yling.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    private static int sample(int width, int height, int limit) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return AlbumArtUtils.calculateSampleSize(options, limit);
    }

    @Test
    public void sampleSizeKeepsBothSidesAtTheLimit() {
        assertEquals(1, sample(400, 300, 600));
        assertEquals(2, sample(2000, 1000, 600));
        assertEquals(3, sample(2000, 500, 600));
    }

    @Test
    public void navigationAppFollowsInstallsAndPreference() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(-1, AppUtils.getNavigationApp(app));
        AppHost.install("com.autonavi.minimap");
        assertEquals(1, AppUtils.getNavigationApp(app));
        AppHost.install("com.baidu.BaiduMap");
        assertEquals(0, AppUtils.getNavigationApp(app));
        PreferenceUtils.putPreference(app, PreferenceUtils.NAVIGATION_APP, 1, PreferenceUtils.CONFIG_NAME);
        assertEquals(1, AppUtils.getNavigationApp(app));
    }
}

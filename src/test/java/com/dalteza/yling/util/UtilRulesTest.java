/*
 * Robolectric tests that pin three helper rules: the sample size AlbumArtUtils picks for a bitmap
 * size and limit, whether and how AlbumArtUtils reads album art, and which navigation app AppUtils
 * chooses from installed packages and a stored preference. The tests share only the Robolectric
 * application, and each builds its own input.
 */
package com.dalteza.yling.util;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.dalteza.yling.AppHost;
import com.dalteza.yling.R;

import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    /**
     * Only the two size fields are set and every other option keeps its default, so the result
     * depends on width, height and limit alone.
     */
    private static int sample(int width, int height, int limit) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return AlbumArtUtils.calculateSampleSize(options, limit);
    }

    @Test
    public void sampleSizeKeepsBothSidesAtTheLimit() {
        // With a limit of 600, 400 by 300 needs no scaling and gives 1, 2000 by 1000 gives 2, and
        // 2000 by 500, where only the width is over the limit, gives 3.
        assertEquals(1, sample(400, 300, 600));
        assertEquals(2, sample(2000, 1000, 600));
        assertEquals(3, sample(2000, 500, 600));
    }

    @Test
    public void albumArtLooksUpOnlyWithAnIdAndClosesTheStreamsItOpens() {
        Application app = RuntimeEnvironment.getApplication();
        // With both ids at -1 the call gives null, and it runs before any stream is registered.
        assertNull(AlbumArtUtils.getAlbumArt(app, -1, -1, false, false));
        // Slot 0 counts streams handed out and slot 1 counts closes; an array is used because the
        // lambda and inner class can only capture effectively final locals.
        int[] opened = new int[2];
        // Every open of this album art URI gets a fresh stream over the launcher icon, wrapped so
        // that its close is counted.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(
                Uri.parse("content://media/external/audio/albumart/5"), () -> {
                    opened[0]++;
                    return new FilterInputStream(app.getResources().openRawResource(R.drawable.ic_launcher)) {
                        @Override
                        public void close() throws IOException {
                            opened[1]++;
                            super.close();
                        }
                    };
                });
        assertNotNull(AlbumArtUtils.getAlbumArt(app, 1, 5, false, false));
        // The lookup opens the URI twice, and the equal close count shows that it closes each
        // stream it opened.
        assertEquals(2, opened[0]);
        assertEquals(2, opened[1]);
    }

    @Test
    public void navigationAppFollowsInstallsAndPreference() {
        Application app = RuntimeEnvironment.getApplication();
        // The steps build on each other: no known app gives -1, the AutoNavi package alone gives
        // 1, adding Baidu switches the answer to 0, and a stored preference of 1 then wins over
        // that.
        assertEquals(-1, AppUtils.getNavigationApp(app));
        AppHost.install("com.autonavi.minimap");
        assertEquals(1, AppUtils.getNavigationApp(app));
        AppHost.install("com.baidu.BaiduMap");
        assertEquals(0, AppUtils.getNavigationApp(app));
        PreferenceUtils.putPreference(app, PreferenceUtils.NAVIGATION_APP, 1, PreferenceUtils.CONFIG_NAME);
        assertEquals(1, AppUtils.getNavigationApp(app));
    }
}

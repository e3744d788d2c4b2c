// Stand-in for the AMap location client. It has no positioning of its own: the last known
// location is the newest fix the system LocationManager holds, without city or address;
// options, start and stop have no effect.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class AMapLocationClient {
    private final Context context;

    public AMapLocationClient(Context context) {
        this.context = context;
    }

    public void setLocationOption(AMapLocationClientOption option) {
    }

    public void startLocation() {
    }

    public void stopLocation() {
    }

    public void onDestroy() {
    }

    /** The newest system fix over the enabled providers, or null (also without permission). */
    public AMapLocation getLastKnownLocation() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        Location newest = null;
        try {
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (newest == null || l.getTime() > newest.getTime())) {
                    newest = l;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return newest == null ? null : new AMapLocation(newest.getLatitude(), newest.getLongitude(), null, null);
    }
}

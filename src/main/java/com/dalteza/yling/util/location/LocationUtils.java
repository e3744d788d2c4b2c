/*
 * Resolves the device's last known place as a LocationInfo and offers distance helpers.
 * getLastLocation first asks the AMap client for its last known location. If that is null or lacks
 * city or address, it takes the most accurate cached fix from the system LocationManager, offsets
 * it with CoordinateConverter, and fetches city and address through a reverse-geocode HTTP
 * request. Both lookups run synchronously on the calling thread, and failures end as null rather
 * than an exception. calculateDistance gives great-circle metres, and areAllPointsWithin applies
 * it to every pair of points.
 */
package com.dalteza.yling.util.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.services.core.LatLonPoint;
import com.dalteza.yling.constants.ApiConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 定位工具类
 */
public class LocationUtils {

    /**
     * In kilometres; calculateDistance converts to metres only at the end.
     */
    private static double EARTH_RADIUS = 6378.137;

    private static double rad(double d) {
        return d * Math.PI / 180.0;
    }

    /**
     * 计算两点之间的距离
     *
     * @param lat1 纬度1
     * @param lng1 经度1
     * @param lat2 纬度2
     * @param lng2 经度2
     * @return 距离（米）
     */
    public static double calculateDistance(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = rad(lat1);
        double radLat2 = rad(lat2);
        double a = radLat1 - radLat2;
        double b = rad(lng1) - rad(lng2);
        // Haversine central angle in radians between the two points.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        // Rounds the kilometre value to four decimals and then scales to metres, so results step
        // by about 0.1 m. For example, 1.23456 km gives round(12345.6) = 12346, then 1.2346 × 1000
        // = 1234.6 m.
        s = Math.round(s * 10000);
        s = s / 10000 * 1000;
        return s;
    }

    /**
     * May return null. The second lookup's result replaces the first even when it is null, so an
     * incomplete AMap result followed by a failed fallback gives null.
     */
    public static LocationInfo getLastLocation(Context context) {
        LocationInfo locationInfo = getAMapLocationInfo(context);
        if (locationInfo == null || locationInfo.isComplete()) {
            locationInfo = getGoogleLocationInfo(context);
        }
        Log.i("LocationUtils", "getLastLocation: locationInfo " + locationInfo);
        return locationInfo;
    }

    /**
     * 判断集合中任意两点距离是否在指定间距内
     *
     * @param points 集合中的点
     * @param dis    距离
     */
    public static boolean areAllPointsWithin(ArrayList<LatLonPoint> points, double dis) {
        // A null or empty list gives false, and a single point has no pairs, so it gives true. dis
        // is compared with calculateDistance output, so it is in metres. The first pair farther
        // apart than dis ends the check with false.
        if (points == null || points.size() < 1) {
            return false;
        }

        for (int i = 0; i < points.size(); i++) {
            // j starts after i, so each unordered pair is measured once: n points cost n(n-1)/2
            // distance calls.
            for (int j = i + 1; j < points.size(); j++) {
                LatLonPoint point1 = points.get(i);
                LatLonPoint point2 = points.get(j);

                double distance = LocationUtils.calculateDistance(point1.getLatitude(), point1.getLongitude(), point2.getLatitude(), point2.getLongitude()
                );
                System.out.println(distance);
                if (distance > dis) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 高德获取定位信息
     */
    private static LocationInfo getAMapLocationInfo(Context context) {
        LocationInfo locationInfo = null;
        Log.i("LocationUtils", "getLastLocation by gaode");
        // City and address may be null or empty. Such a result is still wrapped and left for the
        // isComplete check in getLastLocation.
        AMapLocation aMapLocation = queryAMapLocation(context);
        if (aMapLocation != null) {
            String city = aMapLocation.getCity();
            String address = aMapLocation.getAddress();
            double latitude = aMapLocation.getLatitude();
            double longitude = aMapLocation.getLongitude();

            Log.i("LocationUtils", "getLastLocation: city:" + city
                    + " address:" + address
                    + " lat:" + latitude
                    + " lon:" + longitude);

            locationInfo = new LocationInfo(city, address, latitude, longitude);
        }
        Log.i("LocationUtils", "getAMapLocationInfo: " + locationInfo);
        return locationInfo;
    }

    /**
     * 系统定位获取坐标，高德逆地理编码获取地址
     */
    private static LocationInfo getGoogleLocationInfo(Context context) {
        LocationInfo locationInfo = null;
        Log.i("LocationUtils", "getLastLocation by google and address by gaode");
        // System coordinates are offset before the reverse-geocode lookup. Outside the bounding
        // box the offset is null and no request is made.
        final Location location = getLastSystemLocation(context);
        if (location != null) {
            CoordinatePoint coordinatePoint = CoordinateConverter.offsetCoordinate(location.getLatitude(), location.getLongitude());
            if (coordinatePoint != null) {
                double latitude = coordinatePoint.getLatitude();
                double longitude = coordinatePoint.getLongitude();
                // The LATLON placeholder takes longitude first, then latitude, using the offset
                // values. Those offset values are also what the result stores.
                String url = ApiConfig.GEO_REGEO_URL.replace("LATLON", longitude + "," + latitude);
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("GET");
                    // Connect and each read wait are capped at 1000 ms, keeping this blocking
                    // lookup short.
                    conn.setConnectTimeout(1000);
                    conn.setReadTimeout(1000);

                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStreamReader in = new InputStreamReader(conn.getInputStream());
                        //使用字符流加缓冲区
                        BufferedReader bf = new BufferedReader(in);
                        String str;
                        //用于保存服务器端返回的结果
                        String result = "";
                        while ((str = bf.readLine()) != null) {
                            result += str + "\n";
                        }
                        //关闭流
                        in.close();
                        //断开连接，释放资源
                        conn.disconnect();

                        // A non-200 status, or a body whose status field is not "1", leaves
                        // locationInfo null.
                        JSONObject json = new JSONObject(result);
                        String status = json.getString("status");
                        //status=1 表示请求成功
                        if ("1".equals(status)) {
                            // getJSONObject and getString throw JSONException for a missing key.
                            // That lands in the catch below, and the method returns null.
                            JSONObject regeocodeObj = json.getJSONObject("regeocode");
                            if (regeocodeObj != null) {
                                JSONObject addressCompontObj = regeocodeObj.getJSONObject("addressComponent");
                                if (addressCompontObj != null) {
                                    String city = addressCompontObj.getString("city");
                                    String address = regeocodeObj.getString("formatted_address");
                                    locationInfo = new LocationInfo(city, address, latitude, longitude);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Network, parse and JSON errors are only logged; the caller gets null.
                    Log.e("LocationUtils", "run: " + e.getMessage());
                }
            }
        }

        Log.i("LocationUtils", "getGoogleLocationInfo: " + locationInfo);
        return locationInfo;
    }

    private static AMapLocation queryAMapLocation(Context context) {
        // A new client is made per call and destroyed before returning, so nothing keeps running
        // after this method.
        AMapLocationClient aMapLocationClient = new AMapLocationClient(context);
        AMapLocationClientOption aMapLocationClientOptions = new AMapLocationClientOption();
        aMapLocationClientOptions.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        aMapLocationClientOptions.setGpsFirst(false);
        aMapLocationClientOptions.setHttpTimeOut(30 * 1000);
        aMapLocationClientOptions.setInterval(2000);
        aMapLocationClientOptions.setNeedAddress(true);
        aMapLocationClientOptions.setOnceLocation(false);
        aMapLocationClientOptions.setOnceLocationLatest(false);
        // This is a static setter, so the protocol choice is not tied to this one client instance.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);

        aMapLocationClient.setLocationOption(aMapLocationClientOptions);
        aMapLocationClient.startLocation();
        // Read straight after startLocation with no wait for a callback, so the value is the
        // client's cached last fix, possibly null, rather than one produced by this start.
        AMapLocation location = aMapLocationClient.getLastKnownLocation();
        aMapLocationClient.stopLocation();
        aMapLocationClient.onDestroy();
        return location;
    }

    /**
     * 获取上次定位到的位置（取精度最高的一个）
     */
    private static Location getLastSystemLocation(Context context) {
        Location bestLocation = null;
        // Either fine or coarse permission is enough. With neither granted, null is returned
        // without touching LocationManager.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.i("startSearch", "getLastKnownLocation:  no permission");
            return null;
        }
        LocationManager lm = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are asked, each for its cached last fix, and providers with none
        // are skipped.
        List<String> providers = lm.getProviders(true);
        for (String provider : providers) {
            Log.i("startSearch", "getLastKnownLocation:  permission");
            Location location = lm.getLastKnownLocation(provider);
            if (location == null) {
                continue;
            }
            // A smaller getAccuracy value means a tighter radius, so that fix wins. On a tie, the
            // earlier provider's fix stays.
            if (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = location;
            }
        }
        return bestLocation;
    }
}

/*
 * Handles the navigation side of voice commands: POI searches around the last known location, the
 * list of results last offered, saved common addresses, and a history of visited places with visit
 * counts. A chosen place is first counted in history and then handed to an external map app
 * through a URI. The travel mode is static and shared by all instances. It is set before a search
 * and reset to driving after every launch, so setNavigationMode must come before navigateByLonLat.
 */
package com.dalteza.yling.assistant;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.poisearch.PoiSearch;
import com.dalteza.yling.db.CommonAddress;
import com.dalteza.yling.db.CommonAddressManager;
import com.dalteza.yling.db.HistoryAddress;
import com.dalteza.yling.db.HistoryAddressManager;
import com.dalteza.yling.util.AppUtils;
import com.dalteza.yling.util.location.LocationInfo;
import com.dalteza.yling.util.location.LocationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * voice  --- navigation
 */
public class NavigationManager  {
    /**
     * 0 drive, 1 walk, 2 ride, matching the way values from the parser; any other value falls to
     * the drive URI.
     */
    private static int navigationMode = 0;

    /**
     * Compile-time constants, so they can serve as the switch labels below.
     */
    private final int modeDrive = 0;
    private final int modeWalk = 1;
    private final int modeRide = 2;


    private Context context ;
    /**
     * The results last offered to the user, as maps with keys item, title, snippet, lon, lat and
     * count; null when cleared.
     */
    private ArrayList<HashMap<String, Object>> items;

    public NavigationManager(Context context) {
        this.context = context ;
    }


    /**
     * The first history row with the same key gets its count raised by one and keeps its stored
     * coordinates; with no such row, a new one is inserted with count 1 and these coordinates.
     */
    private void saveAddressToDatabase(Context context,double destLon,double destLat,String title,String snippet) {

        String address =  buildAddressKey(title,snippet);

        HistoryAddressManager historyAddressManager = HistoryAddressManager.getInstance(context.getApplicationContext());
        List<HistoryAddress> historyAddresses = historyAddressManager.findByAddress(address);
        Log.i("NavigationManager", "saveAddress2Database: " + address + ", " + destLon + ", " + destLat);

        if (historyAddresses != null && historyAddresses.size() > 0) {  // 说明历史记录中已经存在该address
            Log.i("NavigationManager", "saveAddress2Database: historyAddresses size:" + historyAddresses.size());
            HistoryAddress historyAddress = historyAddresses.get(0);
            int count = historyAddress.getCount();
            historyAddress.setCount(count + 1);
            historyAddressManager.updateAddress(historyAddress);

            Log.i("NavigationManager", historyAddress.getAddress());
            Log.i("NavigationManager", "saveAddress2Database: update " + historyAddress.getLongitude() + ", " + historyAddress.getLatitude());
        } else {
            HistoryAddress historyAddress = new HistoryAddress();
            historyAddress.setAddress(address);
            historyAddress.setCount(1);
            historyAddress.setLongitude(destLon);
            historyAddress.setLatitude(destLat);

            Log.i("NavigationManager", "saveAddress2Database: insert " + historyAddress.getLongitude() + ", " + historyAddress.getLatitude());
            historyAddressManager.insertAddress(historyAddress);
        }
    }

    /**
     * Drops a leading distance so one place gives one key; e.g. title A with snippet "350米 - X
     * Road" yields "A - X Road", the same key as the bare snippet "X Road".
     */
    private String buildAddressKey(String title,String snippet) {
        if(snippet.contains("米 - ")) {
            snippet = snippet.split("米 - ", -1)[1];
        }
        return title + " - " + snippet ;
    }

    /**
     * The resolver reads counts with the bare snippet but saves with the distance-prefixed one;
     * buildAddressKey makes both give the same key.
     */
    public int getAddressCount(String title,String snippet) {
        String address = buildAddressKey(title, snippet) ;
        return HistoryAddressManager.getInstance(context.getApplicationContext()).getCountOf(address) ;
    }

    /**
     * Exact, case-sensitive match on the saved name, and the first match wins; an empty or null
     * name returns null without a lookup.
     */
    public CommonAddress findSavedAddress(String name) {
        if(TextUtils.isEmpty(name)) {
            return null ;
        }

        List<CommonAddress> addresses = CommonAddressManager.getInstance(context).getAll() ;
        if(addresses != null && addresses.size() > 0) {
            for(int i = 0;i < addresses.size() ; ++i) {
                if(name.equals(addresses.get(i).getName())) {
                    return addresses.get(i) ;
                }
            }
        }
        return null ;
    }

    public ArrayList<HashMap<String, Object>> getLastResults() {
        return items;
    }

    public void setNavigationMode(int navigationWay) {
        navigationMode = navigationWay ;
    }

    /**
     * Announces the start through a local broadcast, then builds a URI from the installed app and
     * the stored mode and launches it as a new task.
     */
    public void navigateByLonLat(Context context,double destLon,double destLat) {
        Log.i("NavigationManager", "navigateByLonLat: " + destLon + ", " + destLat);

        //导航开始啦广播
        Intent intentSend =  new Intent("com.dalteza.yling.VoiceService.NavigationStart") ;
        LocalBroadcastManager.getInstance(context).sendBroadcast(intentSend) ;

        String src = "com.dalteza.yling";
        int navigationApp = AppUtils.getNavigationApp(context);  // 0 百度 1 高德
        String uri;
        Intent intent = new Intent();
        if (navigationApp == 0) {
            switch (navigationMode) {
                case modeDrive:
                    uri = "baidumap://map/navi?coord_type=gcj02&location=";
                    break;
                case modeWalk:
                    uri = "baidumap://map/direction?coord_type=gcj02&mode=walking&destination=";
                    break;
                case modeRide:
                    uri = "baidumap://map/direction?coord_type=gcj02&mode=riding&destination=";
                    break;
                default:
                    uri = "baidumap://map/navi?coord_type=gcj02&location=";
                    break;
            }
            // Baidu Maps takes the point as lat,lon; e.g. walking to 31.2, 121.5 ends in
            // "destination=31.2,121.5&src=com.dalteza.yling".
            uri += destLat + "," + destLon + "&src=" + src;
        } else {  //高德地图
            switch (navigationMode) {
                case modeDrive:
                    uri = "androidamap://navi?";
                    uri += "sourceApplication=" + src + "&";
                    uri += "lat=" + destLat + "&";
                    uri += "lon=" + destLon + "&";
                    uri += "dev=0&style=2";
                    break;
                case modeWalk:
                    uri = "amapuri://route/plan/?";
                    uri += "sourceApplication=" + src + "&";
                    uri += "dlat=" + destLat + "&dlon=" + destLon + "&dev=0&t=2";
                    break;
                case modeRide:
                    uri = "amapuri://route/plan/?";
                    uri += "sourceApplication=" + src + "&";
                    uri += "dlat=" + destLat + "&dlon=" + destLon + "&dev=0&t=3";
                    break;
                default:
                    uri = "androidamap://navi?";
                    uri += "sourceApplication=" + src + "&";
                    uri += "lat=" + destLat + "&";
                    uri += "lon=" + destLon + "&";
                    uri += "dev=0&style=2";
                    break;
            }
            // Any app value other than 0 targets the com.autonavi.minimap package explicitly.
            intent.setPackage("com.autonavi.minimap");
        }
        // Reset before launching, so a later navigation without setNavigationMode uses driving.
        navigationMode = 0;
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(uri));
        context.startActivity(intent);
    }
    public void navigateToAddress(String title, String snippet, double destLon, double destLat) {// 名字和地址需要分离

        // History is written before launching, so the count grows even if launching throws.
        saveAddressToDatabase(context, destLon, destLat, title, snippet);

        navigateByLonLat(context, destLon, destLat);
    }

    /**
     * Without a last location the city is empty and no bound is set, even for a nearby or nearest
     * search. The query asks for the first page of up to ten items sorted by distance, and the
     * listener is called later, after searchPOIAsyn returns.
     */
    public void searchPoi(String keywords, final boolean isBound, PoiSearch.OnPoiSearchListener onPoiSearchListener) {
        String city = "";
        LatLonPoint startPoint = null;
        LocationInfo lastLocation = LocationUtils.getLastLocation(context);
        if (lastLocation != null) {
            city = lastLocation.getCity();
            startPoint = new LatLonPoint(lastLocation.getLatitude(), lastLocation.getLongitude());
        }

        PoiSearch.Query query;
        query = new PoiSearch.Query(keywords, "", city);
        query.setPageSize(10);// 设置每页最多返回多少条poiItem
        query.setPageNum(0);// 设置查第几页
        query.setDistanceSort(true);

        PoiSearch poiSearch = new PoiSearch(context, query);
        poiSearch.setOnPoiSearchListener(onPoiSearchListener);
        if (isBound && startPoint != null) {
            // Limits results to 5000 m around the last location.
            poiSearch.setBound(new PoiSearch.SearchBound(startPoint, 5000, true));
        }
        poiSearch.searchPOIAsyn();
    }

    public void setLastResults(ArrayList<HashMap<String, Object>> items) {
        this.items = items;
    }

    /**
     * Sorts the list in place by count, highest first, renumbers each item label from 1, and
     * returns the spoken text, e.g. "第1个:A, 350米 - X Road。" for the first item. Callers that need
     * only the order ignore the result.
     */
    public String formatSearchResults(ArrayList<HashMap<String, Object>> items) {
        Collections.sort(items, new Comparator<HashMap<String,Object>>() {
            @Override
            public int compare(HashMap<String,Object> o1,HashMap<String,Object> o2) {

                int count1 = (int)o1.get("count") ;
                int count2 = (int)o2.get("count") ;

                return count1 > count2 ? -1 : 1 ;
            }
        });

        StringBuilder builder = new StringBuilder() ;
        for (int i = 0; i < items.size(); i++) {
            HashMap<String, Object> item = items.get(i);
            item.remove("item");
            item.put("item", "第" + (i + 1) + "个");
            builder.append("第" + (i + 1) + "个:" + item.get("title") + ", " + item.get("snippet") + "。");
        }
        return builder.toString();
    }
}

/*
 * Turns parsed voice events into actions and spoken replies through the owning VoiceService. Call
 * events go to PhoneCallManager, and media events become a music-player broadcast. Navigation
 * first checks for a map app and location access. It then either picks from the list the last
 * search offered, uses a saved common address, or starts an asynchronous POI search. That search's
 * callback stores up to five results in NavigationManager and then reads a numbered list aloud or
 * navigates to the first one, so a later index event depends on a search having run first.
 */
package com.dalteza.yling.assistant;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.google.gson.Gson;
import com.dalteza.yling.constants.BroadcastActions;
import com.dalteza.yling.db.CommonAddress;
import com.dalteza.yling.service.VoiceService;
import com.dalteza.yling.util.AppUtils;
import com.dalteza.yling.util.location.LocationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LocalResultResolver {
    private static Gson gson = new Gson() ;

    private Context context;
    private VoiceService voiceService;
    private PhoneCallManager phoneCallManager;
    private NavigationManager navigationManager;


    /**
     * The context must be the VoiceService itself, since it is cast to that type; a plain Context
     * throws ClassCastException here.
     */
    public LocalResultResolver(Context context) {
        this.context = context;
        this.voiceService = (VoiceService) context;
        this.phoneCallManager = new PhoneCallManager(this.context);
        this.navigationManager = new NavigationManager(this.context);
    }

    /**
     * The call target is picked in order: a contact name wins over a number, and with neither the
     * pending number is redialled. A reply is spoken only when the manager returns a non-empty
     * message, and the number path gives no reply here.
     */
    public void processPhoneCall(PhoneCallEvent phoneCallEvent) {
        Log.i("LocalResultResolver", "processPhoneCall: " + phoneCallEvent.toString());

        String name = phoneCallEvent.getName(), number = phoneCallEvent.getNumber();
        if (name != null) {  // 联系人
            String message = phoneCallManager.callContactByName(name);
            if (!TextUtils.isEmpty(message)) {
                voiceService.speakReply(message);
            }
        } else if (number != null) {  // 电话号码
            phoneCallManager.callNumber(number);
        } else {  // name number都为空-> 上次拨打的
            String message = phoneCallManager.callPendingNumber();
            if (!TextUtils.isEmpty(message)) {
                voiceService.speakReply(message);
            }
        }
    }

    /**
     * Forwards the play mode from the parser (0, 1 or 2) to the music player as a broadcast tagged
     * music_play_mode.
     */
    public void processMediaOperate(MediaOperateEvent mediaOperateEvent) {
        Log.i("LocalResultResolver", "processMediaOperate: " + mediaOperateEvent.toString());
        int playMode = mediaOperateEvent.getMode() ;
        Intent broadcastIntent = new Intent(BroadcastActions.ACTION_MUSIC_PLAYER);
        broadcastIntent.putExtra("type","music_play_mode");
        broadcastIntent.putExtra("playMode",playMode) ;
        voiceService.sendBroadcast(broadcastIntent);
    }

    /**
     * The checks run in a fixed order, so a missing map app is reported before disabled location,
     * and no branch below runs unless both checks pass.
     */
    public void processNavigation(NavigationEvent navigationEvent) {
        Log.i("LocalResultResolver", "processNavigation: " + navigationEvent.toString());

        int index = navigationEvent.getIndex();
        final int type = navigationEvent.getType();
        String destination = navigationEvent.getDestination();
        boolean isSelectNavigation = navigationEvent.getSelectNavigation();

        if (!AppUtils.hasNavigationApp(context)) {
            voiceService.speakReply("您手机还没有地图软件呢，请先下载个百度或高德地图吧。");
        } else if (!AppUtils.isLocationEnabled(context)) {
            voiceService.speakReply("我还不知道你的位置，请先在权限管理中开启定位。");
        } else if (isSelectNavigation) {  // 指定第几个
            // Indexes past the places that the last search offered are refused.
            ArrayList<HashMap<String, Object>> lastResults = navigationManager.getLastResults();
            int offered = lastResults == null ? 0 : lastResults.size();
            // With no stored list the count is 0, so every positive index is refused; with five
            // places offered, asking for the sixth gets a reply naming 5 and 6.
            if (index > offered) {
                voiceService.speakReply("哈哈，小样，我就提供了" + offered + "个位置，你哪来的第" + index + "个？");
            }else {
                // Spoken indexes start at 1, hence the minus one. The list order is the one read
                // aloud, because sorting happens in place on this same list object.
                HashMap<String, Object> address = lastResults.get(index - 1);
                String title = (String) address.get("title");
                String snippet = (String) address.get("snippet");
                double lon = (double) address.get("lon");
                double lat = (double) address.get("lat");

                String message = "即将前往" + title ;
                voiceService.speakReply(message);
                navigationManager.navigateToAddress(title, snippet, lon, lat);
            }
        } else {   //根据地址搜索
            // A destination equal to a saved common address name skips the search. A saved entry
            // without address text asks the user to fill it in first.
            CommonAddress savedAddress = navigationManager.findSavedAddress(destination);
            if(savedAddress != null) {
                String address = savedAddress.getAddress() ;
                if (TextUtils.isEmpty(address)) {
                    voiceService.speakReply("请先在导航设置里设置" + destination + "地址");
                }
                else {
                    double lon = savedAddress.getLongitude();
                    double lat = savedAddress.getLatitude();
                    // Goes straight to navigateByLonLat, so unlike the list paths no history count
                    // is updated, and the travel mode is whatever NavigationManager currently
                    // holds.
                    navigationManager.navigateByLonLat(context,lon,lat);
                    voiceService.speakReply("即将前往:" + address);
                }
            }else {
                int way = navigationEvent.getWay();
                // The mode must be stored before the search, because navigation may start from the
                // callback or from a later index event, and both read it then.
                navigationManager.setNavigationMode(way);
                Log.i("LocalResultResolver", "processNavigation: set navigationway:" + way);
                // Clearing first means a failed or empty search leaves no stale list for a
                // following index event.
                navigationManager.setLastResults(null);
                // Nearby (1) and nearest (2) searches are limited by searchPoi to a 5000 m radius
                // around the last known location.
                final boolean isBound = (type == 1 || type == 2);

                Log.i("LocalResultResolver", "processNavigation  destionation:" + destination + " needBound:" + isBound);
                navigationManager.searchPoi(destination, isBound, new PoiSearch.OnPoiSearchListener() {
                    @Override
                    public void onPoiSearched(PoiResult poiResult, int resultCode) {
                        Log.i("LocalResultResolver", "onPoiSearched code:" + resultCode);
                        // Only result code 1000 with a non-null result goes on; any other code,
                        // and an empty item list, fall through to the not-found reply at the end.
                        if (resultCode == 1000 && poiResult != null) {
                            List<PoiItem> poiItems = poiResult.getPois();
                            Log.i("LocalResultResolver", "onPoiSearched: " + poiResult.toString());
                            if (poiItems == null || poiItems.size() == 0) {
                                Log.i("LocalResultResolver", "onPoiSearched: 1");
                            } else {
                                ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
                                ArrayList<LatLonPoint> startPoints = new ArrayList<LatLonPoint>();

                                // At most 5 results are kept; the query itself asks for up to 10.
                                final int max = 5 ;
                                final int size = Math.min(max,  poiItems.size()) ;
                                for (int i = 0; i < size; i++) {
                                    Log.i("LocalResultResolver", "poiItems  distance:" + poiItems.get(i).getDistance() + " snippet:" + poiItems.get(i).getSnippet() + " --  title:" + poiItems.get(i).getTitle() + " --  latlon:" + poiItems.get(i).getLatLonPoint());

                                    LatLonPoint point = poiItems.get(i).getLatLonPoint();
                                    String title = poiItems.get(i).getTitle();
                                    String snippet = poiItems.get(i).getSnippet() ;
                                    int distance = poiItems.get(i).getDistance() ;
                                    // A single item without coordinates ends the whole callback
                                    // with a not-found reply, and the stored list stays null.
                                    if(point == null) {
                                        Log.i("LocalResultResolver", "onPoiSearched: 2");
                                        voiceService.speakReply("很抱歉，我找不到这个地方");
                                        return;
                                    }

                                    HashMap<String, Object> item = new HashMap<String, Object>();
                                    item.put("item", "第" + (i + 1) + "个");
                                    item.put("title", title);
                                    item.put("lon", point.getLongitude());
                                    item.put("lat", point.getLatitude());
                                    // A positive distance is put before the snippet, e.g. 350 and
                                    // "X Road" give "350米 - X Road"; buildAddressKey strips this
                                    // prefix again, so history keys stay the same.
                                    if(distance > 0) {
                                        item.put("snippet",distance + "米 - " + snippet) ;
                                    }else {
                                        item.put("snippet",snippet);
                                    }
                                    item.put("count",navigationManager.getAddressCount(title, snippet));

                                    if(startPoints.size() < 3) {
                                        startPoints.add(point);
                                    }
                                    items.add(item);
                                }

                                Log.i("LocalResultResolver", "onPoiSearched: 3");
                                // Stored before any sorting; formatSearchResults later sorts this
                                // same list object, so the stored order matches what is spoken.
                                navigationManager.setLastResults(items);
                                boolean isNear = LocationUtils.areAllPointsWithin(startPoints, 1000.0);
                                Log.i("LocalResultResolver", "onPoiSearched: 4");
                                // A list is read out only when there is more than one raw result.
                                // A nearby search (type 1) then always lists, and a plain search
                                // (type 0) lists only when the first points fail the nearness
                                // check; a nearest search (type 2) never lists. E.g. a type 0
                                // search with three spread-out results asks the user to choose.
                                if (poiItems.size() > 1 && (type == 1 || (!isNear && (type != 1) && (type != 2)))) {
                                    Log.i("LocalResultResolver", "onPoiSearched: 5");
                                    // Sorting by visit count happens inside this call, so the
                                    // numbers in the spoken text and in the saved route record
                                    // follow that order.
                                    String result = navigationManager.formatSearchResults(items);

                                    voiceService.saveChatRecord("route", gson.toJson(items), false);
                                    voiceService.speak("为您找到" + size + "个目的地，请说第几个！" + result);

                                } else {
                                    Log.i("LocalResultResolver", "onPoiSearched: 6");

                                    // The return value is ignored here. With close places, the
                                    // first item after this call is the most visited one. A
                                    // nearest search skips the call and keeps the order the query
                                    // returned, which asked for distance sorting.
                                    if ((isNear && type != 2)) {
                                        // sorts the results by how often they were visited
                                        navigationManager.formatSearchResults(items);
                                    }
                                    String title = (String) items.get(0).get("title");
                                    String snippet = (String) items.get(0).get("snippet");
                                    double lon = (double) items.get(0).get("lon");
                                    double lat = (double) items.get(0).get("lat");

                                    String message = "即将前往" + title ;
                                    voiceService.speakReply(message);
                                    navigationManager.navigateToAddress(title, snippet, lon, lat);
                                }
                                return;
                            }
                        } else {
                            Log.i("LocalResultResolver", "onPoiSearched: 7");
                        }

                        voiceService.speakReply("很抱歉，我找不到这个地方");
                    }

                    @Override
                    public void onPoiItemSearched(PoiItem poiItem, int resultCode) {

                    }
                });
            }

        }


    }
}

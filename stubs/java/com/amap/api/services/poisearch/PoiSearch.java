// Stand-in for the AMap POI search service: a small working search over the place list
// pois.tsv on the class path (see the file's top for its format), read and measured with
// standin.StandInServer's helpers. The keyword must be in the title; the city and the bound
// narrow the hits. The answer is posted on the main looper with code 1000, or 1802 when the
// place list cannot be read.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import standin.StandInServer;

public class PoiSearch {
    private static final String DATA_FILE = "pois.tsv";

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int code);

        void onPoiItemSearched(PoiItem item, int code);
    }

    public static class Query {
        private final String keyword;
        private final String city;
        private int pageSize = 20;
        private int pageNum;
        private boolean distanceSort;

        /** The type is not used by this stand-in. */
        public Query(String keyword, String type, String city) {
            this.keyword = keyword == null ? "" : keyword;
            this.city = city == null ? "" : city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        /** 0-based page number. */
        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public void setDistanceSort(boolean distanceSort) {
            this.distanceSort = distanceSort;
        }
    }

    public static class SearchBound {
        private final LatLonPoint centre;
        private final int radius;
        private final boolean distanceSort;

        public SearchBound(LatLonPoint centre, int radiusMetres, boolean isDistanceSort) {
            this.centre = centre;
            this.radius = radiusMetres;
            this.distanceSort = isDistanceSort;
        }
    }

    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        PoiResult result;
        try {
            result = new PoiResult(search());
        } catch (RuntimeException e) {
            result = null; // the place list cannot be read (or has a bad row)
        }
        PoiResult answer = result;
        OnPoiSearchListener target = listener;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(() -> target.onPoiSearched(answer, answer == null ? 1802 : 1000));
        }
    }

    private ArrayList<PoiItem> search() {
        LatLonPoint centre = bound == null ? null : bound.centre;
        ArrayList<PoiItem> hits = new ArrayList<PoiItem>();
        for (Map<String, String> row : StandInServer.readTsv(DATA_FILE)) {
            String title = StandInServer.value(row, "title");
            String city = StandInServer.value(row, "city");
            if (!title.contains(query.keyword)) {
                continue;
            }
            if (!query.city.isEmpty() && !city.contains(query.city) && !query.city.contains(city)) {
                continue;
            }
            LatLonPoint point = new LatLonPoint(Double.parseDouble(row.get("latitude")),
                    Double.parseDouble(row.get("longitude")));
            int distance = -1;
            if (centre != null) {
                distance = (int) Math.round(StandInServer.meters(centre.getLatitude(), centre.getLongitude(),
                        point.getLatitude(), point.getLongitude()));
                if (distance > bound.radius) {
                    continue;
                }
            }
            hits.add(new PoiItem(title, StandInServer.value(row, "address"), point, distance));
        }
        if (centre != null && (query.distanceSort || bound.distanceSort)) {
            Collections.sort(hits, (a, b) -> Integer.compare(a.getDistance(), b.getDistance()));
        }
        int from = Math.min(hits.size(), Math.max(0, query.pageNum) * query.pageSize);
        int to = Math.min(hits.size(), from + query.pageSize);
        return new ArrayList<PoiItem>(hits.subList(from, to));
    }
}

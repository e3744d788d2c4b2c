/*
 * Singleton over history_address, sharing AddressDatabase in the same way as CommonAddressManager.
 * Every insert and update goes through toValues, which stamps updated using nextUpdated.
 * loadRecent therefore lists places by their last write, at most ten of them.
 */
package com.dalteza.yling.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 导航历史：按地址记录导航次数，最近使用的排在前面。
 */
public class HistoryAddressManager {

    private static final String TABLE = "history_address";

    private static HistoryAddressManager instance;

    private final AddressDatabase database;

    private HistoryAddressManager(AddressDatabase database) {
        this.database = database;
    }

    public static synchronized HistoryAddressManager getInstance(Context context) {
        AddressDatabase database = AddressDatabase.get(context);
        if (instance == null || instance.database != database) {
            instance = new HistoryAddressManager(database);
        }
        return instance;
    }

    public List<HistoryAddress> findByAddress(String address) {
        return query("address = ?", new String[] {address}, "_id", null);
    }

    public void insertAddress(HistoryAddress model) {
        ContentValues values = toValues(model);
        // The address is written only on insert; updateAddress leaves it unchanged.
        values.put("address", model.getAddress());
        model.setId(database.getWritableDatabase().insert(TABLE, null, values));
    }

    /** Saves count and coordinates by id and marks the entry as just used. */
    public void updateAddress(HistoryAddress model) {
        // The update matches by id. The count, coordinates and a fresh updated stamp come from
        // toValues.
        database.getWritableDatabase().update(TABLE, toValues(model), "_id = ?",
                new String[] {String.valueOf(model.getId())});
    }

    /** The stored visit count, or 0. */
    public int getCountOf(String address) {
        List<HistoryAddress> list = findByAddress(address);
        // If several rows share the address, findByAddress orders them by _id, so the oldest row's
        // count is returned.
        return list.isEmpty() ? 0 : list.get(0).getCount();
    }

    /** The 10 most recently navigated places, newest first. */
    public List<HistoryAddress> loadRecent() {
        // The secondary order by _id breaks ties between equal stamps. The string "10" is the SQL
        // LIMIT.
        return query(null, null, "updated DESC, _id DESC", "10");
    }

    private ContentValues toValues(HistoryAddress model) {
        ContentValues values = new ContentValues();
        values.put("count", model.getCount());
        values.put("longitude", model.getLongitude());
        values.put("latitude", model.getLatitude());
        values.put("updated", nextUpdated());
        return values;
    }

    /** The current time, kept strictly above the latest stored one so order follows use. */
    private long nextUpdated() {
        // On an empty table, IFNULL turns the null MAX into 0, so the first stamp is simply the
        // current time.
        long latest = DatabaseUtils.longForQuery(database.getReadableDatabase(),
                "SELECT IFNULL(MAX(updated), 0) FROM history_address", null);
        // Suppose two writes fall in the same millisecond, both reading 5000: the second gets
        // 5001. If the clock has moved back to 4000 while the latest stamp is 5000, the result is
        // still 5001, so the newest write always sorts first.
        return Math.max(System.currentTimeMillis(), latest + 1);
    }

    private List<HistoryAddress> query(String selection, String[] args, String orderBy, String limit) {
        Cursor c = database.getReadableDatabase()
                .query(TABLE, null, selection, args, null, null, orderBy, limit);
        List<HistoryAddress> list = new ArrayList<HistoryAddress>();
        try {
            while (c.moveToNext()) {
                HistoryAddress model = new HistoryAddress();
                // Columns 0 to 4 follow the CREATE TABLE order. The updated column at index 5 is
                // not read.
                model.setId(c.getLong(0));
                model.setAddress(c.getString(1));
                model.setCount(c.getInt(2));
                model.setLongitude(c.getDouble(3));
                model.setLatitude(c.getDouble(4));
                list.add(model);
            }
        } finally {
            c.close();
        }
        return list;
    }
}

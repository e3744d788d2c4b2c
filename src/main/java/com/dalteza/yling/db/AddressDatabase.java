/*
 * Opens the SQLite file yling.db at schema version 1 and creates both address tables the first
 * time it is opened. It is package-private and reached only through get, which
 * CommonAddressManager and HistoryAddressManager use to share one helper.
 */
package com.dalteza.yling.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 常用地址与导航历史共用的数据库 yling.db。
 */
class AddressDatabase extends SQLiteOpenHelper {

    private static AddressDatabase instance;

    /**
     * Always the application context, because get passes only that to the constructor.
     */
    private final Context context;

    private AddressDatabase(Context context) {
        super(context, "yling.db", null, 1);
        this.context = context;
    }

    /**
     * One helper per application context; a new application context gets a new helper.
     */
    static synchronized AddressDatabase get(Context context) {
        Context app = context.getApplicationContext();
        // The comparison is by reference. Any context of the same application maps to the same
        // application context and therefore reuses the same helper.
        if (instance == null || instance.context != app) {
            instance = new AddressDatabase(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The managers read cursor columns by index, so this column order is binding: _id 0, name
        // 1, address 2, longitude 3, latitude 4. In history_address the columns are _id, address,
        // count, longitude, latitude, then updated at 5.
        db.execSQL("CREATE TABLE common_address (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " name TEXT, address TEXT, longitude REAL, latitude REAL)");
        db.execSQL("CREATE TABLE history_address (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " address TEXT, count INTEGER, longitude REAL, latitude REAL, updated INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

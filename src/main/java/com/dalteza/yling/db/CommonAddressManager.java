/*
 * Singleton reading and writing common_address through the shared AddressDatabase. Each read goes
 * through query, which maps columns by index and orders rows by _id. Writes build their values
 * with toValues. Update and delete match on the model's id, so a model must first be inserted or
 * read before those calls reach a row.
 */
package com.dalteza.yling.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * 常用地址的增删改查，按添加顺序返回。
 */
public class CommonAddressManager {

    private static final String TABLE = "common_address";

    private static CommonAddressManager instance;

    private final AddressDatabase database;

    private CommonAddressManager(AddressDatabase database) {
        this.database = database;
    }

    public static synchronized CommonAddressManager getInstance(Context context) {
        AddressDatabase database = AddressDatabase.get(context);
        // A new helper from AddressDatabase.get means a new manager, so the manager never holds a
        // stale database.
        if (instance == null || instance.database != database) {
            instance = new CommonAddressManager(database);
        }
        return instance;
    }

    /** Adds 家 and 公司 without an address when they are missing. */
    public void seedDefaults() {
        // Each name is checked on its own, so calling this again adds nothing. Names that already
        // exist, even more than once, are left as they are.
        for (String name : new String[] {"家", "公司"}) {
            if (query("name = ?", new String[] {name}).isEmpty()) {
                insertAddress(new CommonAddress(name, null, 0.0, 0.0));
            }
        }
    }

    public List<CommonAddress> getAll() {
        return query(null, null);
    }

    public List<CommonAddress> findById(Long id) {
        // Returns an empty list when no row matches. A null id becomes the text "null", which no
        // integer _id equals.
        return query("_id = ?", new String[] {String.valueOf(id)});
    }

    public void insertAddress(CommonAddress model) {
        // SQLiteDatabase.insert returns -1 on failure, and that value then becomes the model's id.
        model.setId(database.getWritableDatabase().insert(TABLE, null, toValues(model)));
    }

    public void updateAddress(CommonAddress model) {
        database.getWritableDatabase().update(TABLE, toValues(model), "_id = ?",
                new String[] {String.valueOf(model.getId())});
    }

    public void deleteAddress(CommonAddress model) {
        database.getWritableDatabase().delete(TABLE, "_id = ?",
                new String[] {String.valueOf(model.getId())});
    }

    private ContentValues toValues(CommonAddress model) {
        ContentValues values = new ContentValues();
        values.put("name", model.getName());
        values.put("address", model.getAddress());
        values.put("longitude", model.getLongitude());
        values.put("latitude", model.getLatitude());
        return values;
    }

    private List<CommonAddress> query(String selection, String[] args) {
        // Null columns select every column in table order, which the index reads below depend on.
        // With AUTOINCREMENT, ordering by _id gives insertion order.
        Cursor c = database.getReadableDatabase()
                .query(TABLE, null, selection, args, null, null, "_id");
        List<CommonAddress> list = new ArrayList<CommonAddress>();
        try {
            while (c.moveToNext()) {
                CommonAddress model = new CommonAddress(c.getString(1), c.getString(2),
                        c.getDouble(3), c.getDouble(4));
                model.setId(c.getLong(0));
                list.add(model);
            }
        } finally {
            // The finally block closes the cursor even when reading a row throws.
            c.close();
        }
        return list;
    }
}

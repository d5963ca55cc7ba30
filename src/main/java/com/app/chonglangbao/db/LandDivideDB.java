/*
 * Keeps administrative divisions in a local SQLite table of province, city and district rows,
 * opened through one shared helper per process. queryAddress builds a WHERE clause from whichever
 * filters are non-null and maps each row to a LandDivide.
 */
package com.app.chonglangbao.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.app.chonglangbao.model.LandDivide;

import java.util.ArrayList;
import java.util.List;

/**
 * 行政区划本地数据库
 */
public class LandDivideDB extends SQLiteOpenHelper {

    /**
     * Built with the application context rather than the caller's, so the shared helper cannot
     * keep an activity alive.
     */
    private static LandDivideDB self;

    private LandDivideDB(Context c) {
        super(c, "land_divide.db", null, 1);
    }

    public static synchronized LandDivideDB getInstance(Context c) {
        if (self == null) {
            self = new LandDivideDB(c.getApplicationContext());
        }
        return self;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE land_divide (province TEXT, city TEXT, district TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 按省、市查询（null 表示不限）；库中没有数据时返回 null
     */
    public List<LandDivide> queryAddress(String province, String city) {
        List<String> args = new ArrayList<String>();
        String where = null;
        if (province != null) {
            where = "province = ?";
            args.add(province);
        }
        if (city != null) {
            where = (where == null ? "" : where + " AND ") + "city = ?";
            args.add(city);
        }
        // For example, province "P" with city null gives "province = ?" and ["P"]; both filters
        // give "province = ? AND city = ?"; neither gives no WHERE and every row.
        Cursor c = getReadableDatabase().query("land_divide",
                new String[]{"province", "city", "district"}, where,
                args.toArray(new String[args.size()]), null, null, null);
        List<LandDivide> list = new ArrayList<LandDivide>();
        while (c.moveToNext()) {
            LandDivide d = new LandDivide();
            d.province = c.getString(0);
            d.city = c.getString(1);
            d.district = c.getString(2);
            list.add(d);
        }
        c.close();
        // An empty result comes back as null, not as an empty list, so callers must check for
        // null.
        return list.isEmpty() ? null : list;
    }
}

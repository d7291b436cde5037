/*
 * Keeps favorite pictures as rows of one SQLite table keyed by file path. SQLiteOpenHelper opens
 * it lazily on the first read or write and keeps it open until close. Callers add, remove, test
 * and list paths. The primary key with ignore-on-conflict stores each path once, and listing sorts
 * by path.
 */
package com.meltaro.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's database: the favorite pictures, by file path.
 */
public class DBConnection extends SQLiteOpenHelper {

    private static final String DB_NAME = "gallery.db";
    private static final String TABLE_FAVORITES = "favorites";

    public DBConnection(Context context) {
        // Version 1 with no cursor factory; a higher version would call onUpgrade, which changes
        // nothing.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_FAVORITES + " (path TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Opening for writing creates the file and runs onCreate now, instead of on the first favorite
     * call.
     */
    public void createDataBase() {
        getWritableDatabase();
    }

    public void addFavorite(String path) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        // Adding a path that is already stored does nothing: the row is dropped instead of raising
        // a constraint error.
        getWritableDatabase().insertWithOnConflict(TABLE_FAVORITES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void removeFavorite(String path) {
        getWritableDatabase().delete(TABLE_FAVORITES, "path = ?", new String[]{path});
    }

    public boolean isFavorite(String path) {
        try (Cursor c = getReadableDatabase().query(TABLE_FAVORITES, null, "path = ?", new String[]{path}, null, null, null)) {
            return c.moveToFirst();
        }
    }

    public List<String> getFavorites() {
        List<String> paths = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(TABLE_FAVORITES, new String[]{"path"}, null, null, null, null, "path")) {
            while (c.moveToNext()) {
                paths.add(c.getString(0));
            }
        }
        return paths;
    }
}

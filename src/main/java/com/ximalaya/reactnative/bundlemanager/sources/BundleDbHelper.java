/*
 * SQLite helper for a table of installed bundles, one row per bundle with its name as primary key
 * and its full JSON. The database file is the given name plus ".db", and the table shares that
 * name. It also converts between rows and Bundle2 objects for DatabaseBundleSource.
 */
package com.ximalaya.reactnative.bundlemanager.sources;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.utils.XmrnLog;

import org.json.JSONObject;

class BundleDbHelper extends SQLiteOpenHelper
{
    private String name;
    private String table;

    public BundleDbHelper(String name, Context context, int version)
    {
        super(context,name + ".db", null,version);

        this.name = name;
        this.table = name;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // The primary key on name lets replace calls overwrite the existing row for the same
        // bundle.
        String sql = "CREATE TABLE IF NOT EXISTS " + table + " (" + "name TEXT PRIMARY KEY NOT NULL, "+ "configJson TEXT NOT NULL)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }

    /**
     * Reads the row at the cursor's current position, so callers must move the cursor first.
     * Returns null for a null or empty cursor and for JSON that fails to parse.
     */
    public Bundle2 cursorToBundle(Cursor c)
    {
        if (c == null) return null;
        Bundle2 bundle = null;
        int numCols = c.getColumnCount();

        int count = c.getCount();

        if (numCols > 0 && count > 0)
        {
            // Column 1 is configJson when the query selects all columns in table order.
            String configJson = c.getString(1);
            try
            {
                bundle = new Bundle2(new JSONObject(configJson));
            } catch (Exception e)
            {
                XmrnLog.logErrorWithThrowable("convert bundle error",e);
            }
            return bundle;
        }
        return null;
    }

    public ContentValues toContentValues(Bundle2 bundle)
    {
        // Null means there is nothing to store, and saveBundle then returns false.
        if (bundle == null || TextUtils.isEmpty(bundle.getJson())) return null;
        ContentValues cv = new ContentValues();
        cv.put("name",bundle.getBundleName());
        cv.put("configJson",bundle.getJson());
        return cv;
    }

}

/*
 * Persistent source of installed bundles. Business bundles live in a SQLite table, and the base
 * bundle is kept as JSON in shared preferences under "__baseBundle". Reads go through the
 * inherited in-memory cache first and fill it from storage, while saves and removals change
 * storage and then the cache. Listing all bundles also prunes old version folders under the data
 * directory. It keeps each listed version and the version held in BundleManager's name cache.
 */
package com.ximalaya.reactnative.bundlemanager.sources;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ximalaya.reactnative.GlobalConfig;
import com.ximalaya.reactnative.bundle.AssetBaseBundle;
import com.ximalaya.reactnative.bundle.BaseBundle2;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundlemanager.BundleManager;
import com.ximalaya.reactnative.utils.FileUtils;
import com.ximalaya.reactnative.utils.XmrnLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DatabaseBundleSource extends CachingBundleSource
{
    private Context context;
    private BundleDbHelper dbHelper;
    private SharedPreferences prefs;

    public DatabaseBundleSource(Context context)
    {
        this.context = context;

        // Opens database "bundles.db" with table "bundles" at schema version 1.
        dbHelper = new BundleDbHelper("bundles",context,1);

        // Private preferences file that holds the base bundle JSON.
        prefs = context.getSharedPreferences("bundles",Context.MODE_PRIVATE);

    }

    @Override
    public BaseBundle2 getBase()
    {
        // Uses the cached base first, otherwise parses the preference value; a parse failure is
        // logged and leaves null.
        BaseBundle2 base = getCachedBase();
        if (base == null)
        {
            final String key = "__baseBundle";
            String json = prefs.getString(key,null);
            if (!TextUtils.isEmpty(json))
            {

                try
                {
                    base = new BaseBundle2(new JSONObject(json));
                } catch (Exception e)
                {
                    XmrnLog.logErrorWithThrowable("parse base from preference error",e);
                }
            }
        }
        // Stores the result even when it is null, so a later call with nothing cached reads
        // preferences again.
        setCachedBase(base);
        return base;
    }

    @Override
    public List<Bundle2> getBundles()
    {
        // When the cache holds any entry, those entries are returned without querying the table.
        List<Bundle2> bundles = getAllCached();

        boolean fromDb = false;
        if (bundles == null || bundles.isEmpty())
        {
            bundles = new ArrayList<>();
            fromDb = true;
        }
        if (fromDb)
        {
            Cursor cursor = null;

            try
            {
                String table = "bundles";

                cursor = dbHelper.getReadableDatabase().rawQuery("SELECT * FROM " + table,null);
                // On an empty table cursorToBundle sees a count of zero and returns null, so
                // nothing is added.
                cursor.moveToFirst();

                do
                {
                    Bundle2 bundle = dbHelper.cursorToBundle(cursor);
                    if (bundle != null)
                    {
                        // Each row read prunes its bundle's other version folders.
                        deleteStaleFiles(bundle);
                        bundles.add(bundle);
                    }
                }while(cursor.moveToNext());

                // Fills the cache so later calls skip the database.
                putAllCached(bundles);
            }finally {
                if (cursor != null) cursor.close();
            }

        }
        return bundles;
    }

    @Override
    public Bundle2 getBundle(String name)
    {
        // A name that is not found queries the table on each call, since a null result is not
        // cached.
        Bundle2 b = getCached(name);

        if (b == null)
        {
            Cursor cursor = null;

            try
            {
                String table = "bundles";
                String sql = "SELECT * FROM "+table+" WHERE name=?";
                // Passes the name as a bound argument instead of placing it in the SQL text.
                cursor = dbHelper.getReadableDatabase().rawQuery(sql,new String[]{name});
                cursor.moveToFirst();
                b = dbHelper.cursorToBundle(cursor);

                putCached(b);

            }finally {
                if (cursor != null) cursor.close();
            }
        }
        return b;
    }

    @Override
    public void setBase(BaseBundle2 base)
    {
        // The cache is updated for every value, including an AssetBaseBundle or null.
        setCachedBase(base);
        // Asset presets are not written, so preferences hold only other bases. Writing null
        // removes the key, because putString with null acts as remove, and commit writes
        // synchronously.
        if (base == null || !(base instanceof AssetBaseBundle))
        {
            prefs.edit().putString("__baseBundle", base == null ? null : base.getJson()).commit();
        }
    }

    @Override
    public void setBundles(List<Bundle2> bundles) {

    }

    @Override
    public void removeBundle(String name) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Deletes the row by primary key; the cache entry is removed only when a row was actually
        // deleted.
        int rows = db.delete("bundles","name=?",new String[]{name});
        if (rows > 0)
        {
            removeCached(name);
        }
    }

    @Override
    public boolean saveBundle(Bundle2 bundle) throws StoreException
    {
        if (bundle == null) return false;

        ContentValues values = dbHelper.toContentValues(bundle);

        if (values == null || values.size() <= 0) return false;

        long ret = -1;

        try
        {
            // replaceOrThrow inserts the row or overwrites the one with the same name, and -1
            // signals failure.
            ret = dbHelper.getWritableDatabase().replaceOrThrow("bundles",null,values);

            if (ret != -1)
            {
                // The cache is updated only after the row is written.
                putCached(bundle);
                return true;
            }else
            {
                throw new StoreException();
            }
        }catch (SQLException e)
        {
            // Database errors surface as StoreException with the cause attached.
            throw new StoreException(e);
        }
    }

    /**
     * Deletes every child of dataDir/bundleName except the folders named by this bundle's version
     * and by the version in BundleManager's name cache. Example: with folders 1.0, 1.1 and 1.2,
     * bundle version 1.2 and cached version 1.1, only 1.0 is deleted.
     */
    @Override
    public void deleteStaleFiles(Bundle2 bundle)
    {
        if (bundle != null)
        {
            Bundle2 cached = BundleManager.getInstance().getCachedBundle(bundle.getBundleName());
            File bundleFile = new File(GlobalConfig.getDataDir(),bundle.getBundleName());

            if (bundleFile.exists())
            {
                File[] versions = bundleFile.listFiles();
                String target = bundle.getVersion();
                // Null when nothing is cached, and null matches no folder name.
                String exclude = cached == null ? null : cached.getVersion();

                for (File f : versions)
                {
                    String name = f.getName();
                    if (!name.equals(target) && !name.equals(exclude))
                    {
                        FileUtils.deleteRecursively(f);
                    }
                }
            }
        }
    }
}

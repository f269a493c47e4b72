/*
 * Connects CachePersistentHttpBean to its SQLite table for greenDAO's AbstractDao: it creates and
 * drops the table, copies entity fields into insert and update statements, and builds or refreshes
 * entities from cursor rows. The schema and column order match the five-minute cache table
 * exactly, with a text primary key, a NOT NULL timestamp, a value blob and a params string.
 * DaoMaster calls the static table methods, and DaoSession constructs the DAO with a per-session
 * config.
 */
package com.ximalaya.ting.android.clean.local.gen;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.ximalaya.ting.android.clean.local.cache.CachePersistentHttpBean;

/** 
 * DAO for table "CACHE_PERSISTENT_HTTP_BEAN".
*/
public class CachePersistentHttpBeanDao extends AbstractDao<CachePersistentHttpBean, String> {

    public static final String TABLENAME = "CACHE_PERSISTENT_HTTP_BEAN";

    /**
     * Properties of entity CachePersistentHttpBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Property ordinals are the cursor offsets used by readEntity, and only Key is flagged as
         * the primary key.
         */
        public final static Property Key = new Property(0, String.class, "key", true, "KEY");
        public final static Property Timestamp = new Property(1, long.class, "timestamp", false, "TIMESTAMP");
        public final static Property Value = new Property(2, byte[].class, "value", false, "VALUE");
        public final static Property Params = new Property(3, String.class, "params", false, "PARAMS");
    }


    public CachePersistentHttpBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // DaoMaster.OpenHelper.onCreate passes false, so this runs as a plain CREATE TABLE on a
        // database that has no schema yet.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The comment after each column gives its Properties ordinal. KEY and TIMESTAMP may not
        // hold NULL, while VALUE and PARAMS may.
        db.execSQL("CREATE TABLE " + constraint + "\"CACHE_PERSISTENT_HTTP_BEAN\" (" + //
                "\"KEY\" TEXT PRIMARY KEY NOT NULL ," + // 0: key
                "\"TIMESTAMP\" INTEGER NOT NULL ," + // 1: timestamp
                "\"VALUE\" BLOB," + // 2: value
                "\"PARAMS\" TEXT);"); // 3: params
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CACHE_PERSISTENT_HTTP_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CachePersistentHttpBean entity) {
        // Bindings from a previous entity would survive on a reused statement wherever this entity
        // has a null field, so they are cleared before binding.
        stmt.clearBindings();
 
        // Binds only non-null fields, leaving the others as SQL NULL. A null key therefore breaks
        // the NOT NULL primary key on insert.
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(1, key);
        }
        // Position 2 is the timestamp, one more than its 0-based Properties ordinal, like every
        // bind index here.
        stmt.bindLong(2, entity.getTimestamp());
 
        byte[] value = entity.getValue();
        if (value != null) {
            stmt.bindBlob(3, value);
        }
 
        String params = entity.getParams();
        if (params != null) {
            stmt.bindString(4, params);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CachePersistentHttpBean entity) {
        // Mirror of the DatabaseStatement overload for Android's own SQLiteStatement. A change to
        // one overload must be made in both.
        stmt.clearBindings();
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(1, key);
        }
        stmt.bindLong(2, entity.getTimestamp());
 
        byte[] value = entity.getValue();
        if (value != null) {
            stmt.bindBlob(3, value);
        }
 
        String params = entity.getParams();
        if (params != null) {
            stmt.bindString(4, params);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key sits at the start of the entity's column block, which begins at offset in the
        // row.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public CachePersistentHttpBean readEntity(Cursor cursor, int offset) {
        // Builds a new entity from four consecutive columns starting at offset. Null blobs and
        // strings stay null, and the timestamp is read directly because it cannot be NULL.
        CachePersistentHttpBean entity = new CachePersistentHttpBean( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // key
            cursor.getLong(offset + 1), // timestamp
            cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2), // value
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // params
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, CachePersistentHttpBean entity, int offset) {
        // Fills the given instance in place, field by field, in the same column order as the
        // constructor path above.
        entity.setKey(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setTimestamp(cursor.getLong(offset + 1));
        entity.setValue(cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2));
        entity.setParams(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    @Override
    protected final String updateKeyAfterInsert(CachePersistentHttpBean entity, long rowId) {
        // The primary key is the caller's string, so the SQLite rowId from the insert plays no
        // part and the entity's own key is returned.
        return entity.getKey();
    }
    
    @Override
    public String getKey(CachePersistentHttpBean entity) {
        // Returns null for a null entity, whereas hasKey dereferences the entity without a check.
        if(entity != null) {
            return entity.getKey();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(CachePersistentHttpBean entity) {
        return entity.getKey() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // With true, AbstractDao allows update calls on rows of this table.
        return true;
    }
    
}

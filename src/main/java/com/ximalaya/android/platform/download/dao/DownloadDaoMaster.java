/*
 * Sets up the download database for greenDAO. Static helpers create or drop the single record
 * table, and OpenHelper creates it when the database file is first made. The master registers the
 * record DAO so that sessions can be built from its config. SCHEMA_VERSION feeds both the open
 * helper and the master, and raising it makes DevOpenHelper drop and recreate the table.
 */
package com.ximalaya.android.platform.download.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs.
*/
public class DownloadDaoMaster extends AbstractDaoMaster {
    /**
     * Passed to DatabaseOpenHelper; a stored database with a lower version triggers onUpgrade.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        DownloadRecordDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        DownloadRecordDao.dropTable(db, ifExists);
    }
    
    public static abstract class OpenHelper extends DatabaseOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // ifNotExists is false because onCreate only runs for a new database with no tables
            // yet.
            createAllTables(db, false);
        }
    }
    
    /** Drops all tables on upgrade. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Every stored download record is lost on upgrade, because the table is dropped and
            // then rebuilt empty by onCreate.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DownloadDaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Registration puts the DAO's config into daoConfigMap, which DownloadDaoSession looks up
        // by class; without it a session cannot be built.
        registerDaoClass(DownloadRecordDao.class);
    }

    /**
     * Uses the Session identity scope, so an entity loaded twice by the same id within one session
     * is the same instance.
     */
    public DownloadDaoSession newSession() {
        return new DownloadDaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DownloadDaoSession newSession(IdentityScopeType type) {
        return new DownloadDaoSession(db, type, daoConfigMap);
    }

}

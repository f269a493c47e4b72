/*
 * Maps DownloadInfo entities to rows of the DOWNLOAD_RECORD table for greenDAO: it creates and
 * drops the table, binds an entity's fields to insert and update statements, and rebuilds entities
 * from cursor rows. Properties give each column an ordinal. readEntity reads at offset plus that
 * ordinal, while bindValues uses ordinal plus one because statement parameters start at 1. The
 * column order in createTable, Properties, both bindValues overloads and both readEntity methods
 * must match, since each relies on position. The _id column is the key and is written back to the
 * entity after insert.
 */
package com.ximalaya.android.platform.download.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.ximalaya.android.platform.download.model.DownloadInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DOWNLOAD_RECORD".
*/
public class DownloadRecordDao extends AbstractDao<DownloadInfo, Long> {

    public static final String TABLENAME = "DOWNLOAD_RECORD";

    /**
     * Properties of entity DownloadInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key column _id, read by readKey and readEntity; its property
         * name is id, not the field name recordId.
         */
        public final static Property recordId = new Property(0, long.class, "id", true, "_id");
        public final static Property mediaType = new Property(1, String.class, "mediaType", false, "MEDIA_TYPE");
        public final static Property contentId = new Property(2, long.class, "contentId", false, "CONTENT_ID");
        public final static Property downloadUrl = new Property(3, String.class, "downloadUrl", false, "DOWNLOAD_URL");
        public final static Property groupId = new Property(4, long.class, "groupId", false, "GROUP_ID");
        public final static Property filePath = new Property(5, String.class, "filePath", false, "FILE_PATH");
        public final static Property downloadProgress = new Property(6, int.class, "downloadProgress", false, "DOWNLOAD_PROGRESS");
        public final static Property status = new Property(7, int.class, "status", false, "STATUS");
        public final static Property totalSize = new Property(8, int.class, "totalSize", false, "TOTAL_SIZE");
        public final static Property finishTime = new Property(9, long.class, "finishTime", false, "FINISH_TIME");
        public final static Property beginTime = new Property(10, long.class, "beginTime", false, "BEGIN_TIME");
    }

    public DownloadRecordDao(DaoConfig config, DownloadDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS and an existing
        // table is kept; with false, an existing table makes execSQL fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DOWNLOAD_RECORD\" (" +
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "\"MEDIA_TYPE\" TEXT," + // 1: mediaType
                "\"CONTENT_ID\" INTEGER NOT NULL ," + // 2: contentId
                "\"DOWNLOAD_URL\" TEXT," + // 3: downloadUrl
                "\"GROUP_ID\" INTEGER NOT NULL ," + // 4: groupId
                "\"FILE_PATH\" TEXT," + // 5: filePath
                "\"DOWNLOAD_PROGRESS\" INTEGER NOT NULL ," + // 6: downloadProgress
                "\"STATUS\" INTEGER NOT NULL ," + // 7: status
                "\"TOTAL_SIZE\" INTEGER NOT NULL ," + // 8: totalSize
                "\"FINISH_TIME\" INTEGER NOT NULL ," + // 9: finishTime
                "\"BEGIN_TIME\" INTEGER NOT NULL );"); // 10: beginTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true, dropping a table that is not there does nothing instead of raising
        // an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DOWNLOAD_RECORD\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DownloadInfo entity) {
        // Clearing first matters because null strings are skipped rather than bound: a parameter
        // left unbound after clearing is NULL. A null mediaType, downloadUrl or filePath is
        // therefore stored as NULL instead of keeping a value from the previous entity bound to
        // the same statement.
        stmt.clearBindings();
 
        // The id is always bound, so an insert writes the entity's own id into _id.
        stmt.bindLong(1, entity.getId());
 
        String mediaType = entity.getMediaType();
        if (mediaType != null) {
            stmt.bindString(2, mediaType);
        }
        stmt.bindLong(3, entity.getContentId());
 
        String downloadUrl = entity.getDownloadUrl();
        if (downloadUrl != null) {
            stmt.bindString(4, downloadUrl);
        }
        stmt.bindLong(5, entity.getGroupId());
 
        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(6, filePath);
        }
        stmt.bindLong(7, entity.getDownloadProgress());
        stmt.bindLong(8, entity.getStatus());
        stmt.bindLong(9, entity.getTotalSize());
        stmt.bindLong(10, entity.getFinishTime());
        stmt.bindLong(11, entity.getBeginTime());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DownloadInfo entity) {
        stmt.clearBindings();
 
        stmt.bindLong(1, entity.getId());
 
        String mediaType = entity.getMediaType();
        if (mediaType != null) {
            stmt.bindString(2, mediaType);
        }
        stmt.bindLong(3, entity.getContentId());
 
        String downloadUrl = entity.getDownloadUrl();
        if (downloadUrl != null) {
            stmt.bindString(4, downloadUrl);
        }
        stmt.bindLong(5, entity.getGroupId());
 
        String filePath = entity.getFilePath();
        if (filePath != null) {
            stmt.bindString(6, filePath);
        }
        stmt.bindLong(7, entity.getDownloadProgress());
        stmt.bindLong(8, entity.getStatus());
        stmt.bindLong(9, entity.getTotalSize());
        stmt.bindLong(10, entity.getFinishTime());
        stmt.bindLong(11, entity.getBeginTime());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column 0 counted from the cursor offset.
        return cursor.getLong(offset + 0);
    }    

    @Override
    public DownloadInfo readEntity(Cursor cursor, int offset) {
        // Arguments follow the DownloadInfo constructor order, which must match the column
        // ordinals. Only the three text columns are checked for NULL; the integer columns are
        // declared NOT NULL and read directly.
        DownloadInfo entity = new DownloadInfo(
            cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // mediaType
            cursor.getLong(offset + 2), // contentId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // downloadUrl
            cursor.getLong(offset + 4), // groupId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // filePath
            cursor.getInt(offset + 6), // downloadProgress
            cursor.getInt(offset + 7), // status
            cursor.getInt(offset + 8), // totalSize
            cursor.getLong(offset + 9), // finishTime
            cursor.getLong(offset + 10) // beginTime
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DownloadInfo entity, int offset) {
        // Refreshes an existing instance in place, using the same column positions as the
        // constructor variant.
        entity.setId(cursor.getLong(offset + 0));
        entity.setMediaType(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setContentId(cursor.getLong(offset + 2));
        entity.setDownloadUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setGroupId(cursor.getLong(offset + 4));
        entity.setFilePath(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setDownloadProgress(cursor.getInt(offset + 6));
        entity.setStatus(cursor.getInt(offset + 7));
        entity.setTotalSize(cursor.getInt(offset + 8));
        entity.setFinishTime(cursor.getLong(offset + 9));
        entity.setBeginTime(cursor.getLong(offset + 10));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(DownloadInfo entity, long rowId) {
        // Copies SQLite's row id back so the entity's id matches its _id key after insert.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(DownloadInfo entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DownloadInfo entity) {
        // Every call throws UnsupportedOperationException.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // True lets update() write changed entities, which SingleExcutor's listener callbacks rely
        // on for every record write.
        return true;
    }
    
}

/*
 * Stores raw HTTP reply bytes under string keys in two greenDAO tables of one SQLite database: a
 * persistent table, and a table whose rows expire five minutes after their timestamp. One
 * process-wide instance owns a HandlerThread. Every read and every non-sync write is posted there
 * as a message and runs in arrival order, while a sync write runs on the caller's thread. Reads
 * answer through an OkHttp Callback: a synthetic 200 Response on a hit, or onFailure with a null
 * Call on a miss. fetch and load delegate to get, and store and save*Async delegate to put.
 */
package com.ximalaya.ting.android.clean.local;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.Preconditions;
import android.text.TextUtils;

import com.ximalaya.ting.android.clean.local.cache.CacheFiveMinutesHttpBean;
import com.ximalaya.ting.android.clean.local.cache.CachePersistentHttpBean;
import com.ximalaya.ting.android.clean.local.gen.CacheFiveMinutesHttpBeanDao;
import com.ximalaya.ting.android.clean.local.gen.CachePersistentHttpBeanDao;
import com.ximalaya.ting.android.clean.local.gen.DaoMaster;
import com.ximalaya.ting.android.clean.local.gen.DaoSession;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.Callback;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Local storage of http responses: a persistent table and a five-minute table,
 * read and written on a dedicated worker thread.
 */
public class CacheRepository {

    /**
     * volatile so that the unsynchronized first check in getInstance never sees a partly built
     * instance.
     */
    private static volatile CacheRepository instance;

    private DaoHolder daoHolder;

    private Context appContext;

    private Handler handler;

    private Lock lock = new ReentrantLock();

    /**
     * Opens the database once with a writable connection and hands out DAOs from one session,
     * which both tables share.
     */
    class DaoHolder {
        private DaoMaster.DevOpenHelper openHelper;

        private SQLiteDatabase database;

        private DaoMaster daoMaster;

        private DaoSession daoSession;

        private Context appContext;


        DaoHolder(Context context, String dbName) {
            openHelper = new DaoMaster.DevOpenHelper(context.getApplicationContext(), dbName, null);
            // Opens, and if needed creates, the database file; this disk work runs on whichever
            // thread first asks for a DAO.
            database = openHelper.getWritableDatabase();
            daoMaster = new DaoMaster(database);
            daoSession = daoMaster.newSession();
            appContext = context.getApplicationContext();
        }

        /**
         * The caller picks T. A wrong target type fails with ClassCastException at the caller's
         * assignment.
         */
        @SuppressWarnings("unchecked")
        public <T> T getDao(Class<?> clazz) {
            return (T) daoSession.getDao(clazz);
        }

    }

    private CacheRepository(Context context) {
        // A null context throws NullPointerException here, before any thread is started.
        Preconditions.checkNotNull(context, "init localRepository should not be null");
        appContext = context.getApplicationContext();
        // This single worker runs all posted reads and writes one at a time, so two posted
        // operations never overlap.
        HandlerThread thread = new HandlerThread("cache-repository");
        thread.start();
        handler = new CacheMessageHandler(thread.getLooper());
    }

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static CacheRepository getInstance(Context context) {
        if (instance == null) {
            synchronized (CacheRepository.class) {
                if (instance == null) {
                    instance = new CacheRepository(context);
                }
            }
        }

        return instance;
    }

    /**
     * Synchronized because sync writes reach this from caller threads while the worker may reach
     * it at the same time, and all of them must share one holder.
     */
    private synchronized DaoHolder getDaoHolder() {
        if (daoHolder == null) {
            daoHolder = new DaoHolder(appContext, "PersistentCache");
        }
        return daoHolder;
    }

    private CachePersistentHttpBeanDao getPersistentDao() {
        return getDaoHolder().getDao(CachePersistentHttpBean.class);
    }

    private CacheFiveMinutesHttpBeanDao getFiveMinutesDao() {
        return getDaoHolder().getDao(CacheFiveMinutesHttpBean.class);
    }

    /**
     * Posts the read and returns at once; the callback later runs on the worker thread, not on the
     * caller's.
     */
    public void getPersistent(String key, long readTime, Callback callback) {
        Message message = handler.obtainMessage();
        message.what = MSG_GET_PERSISTENT;
        message.obj = new CacheGetRequest(key, readTime, callback);
        handler.sendMessage(message);
    }

    /**
     * readTime is only passed through here: persistent entries never expire on read. A null
     * requester gets no callback. An empty key or a missing row gives onFailure with a null Call.
     */
    private void readPersistent(String key, long readTime, Callback requester) {
        if (requester == null) {
            return;
        }
        if (TextUtils.isEmpty(key)) {
            requester.onFailure(null, new IOException("没有缓存"));
            return;
        }
        CachePersistentHttpBean cacheRaw = getPersistentDao().load(key);
        if (cacheRaw == null) {
            requester.onFailure(null, new IOException("没有缓存"));
            return;
        }
        // OkHttp's Response.Builder needs a request, protocol, code and message before build, so
        // all four are set. The body carries no media type.
        Response.Builder builder = new Response.Builder();
        builder.body(ResponseBody.create(null, cacheRaw.getValue()));
        builder.request(new Request.Builder().url("http://local").build());
        builder.protocol(Protocol.HTTP_1_1);
        builder.code(200);
        builder.message("local");
        try {
            // An IOException thrown by the callback is printed and dropped, so the worker thread
            // keeps handling messages.
            requester.onResponse(null, builder.build());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void getFiveMinutes(String key, long readTime, Callback callback) {
        Message message = handler.obtainMessage();
        message.what = MSG_GET_FIVE_MINUTES;
        message.obj = new CacheGetRequest(key, readTime, callback);
        handler.sendMessage(message);
    }


    /**
     * Takes the same steps as readPersistent, plus an age check against readTime that deletes
     * stale rows.
     */
    private void readFiveMinutes(String key, long readTime, Callback requester) {
        if (requester == null) {
            return;
        }
        if (TextUtils.isEmpty(key)) {
            requester.onFailure(null, new IOException("没有缓存"));
            return;
        }
        CacheFiveMinutesHttpBean cacheRaw = getFiveMinutesDao().load(key);
        if (cacheRaw == null) {
            requester.onFailure(null, new IOException("没有缓存"));
            return;
        }
        // readTime is in milliseconds. Stored at 1,000,000 and read at
        // 1,300,001, the gap of 300,001 exceeds 300,000, so the entry is deleted by key and a
        // miss is reported. Read at 1,300,000 exactly, it is still a hit.
        if (readTime - cacheRaw.getTimestamp() > 5 * 60 * 1000) {
            getFiveMinutesDao().deleteByKey(key);
            requester.onFailure(null, new IOException("没有缓存"));
            return;
        }
        Response.Builder builder = new Response.Builder();
        builder.body(ResponseBody.create(null, cacheRaw.getValue()));
        builder.request(new Request.Builder().url("http://local").build());
        builder.protocol(Protocol.HTTP_1_1);
        builder.code(200);
        builder.message("local");
        try {
            requester.onResponse(null, builder.build());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void fetchPersistent(String key, long readTime, Callback callback) {
        getPersistent(key, readTime, callback);
    }

    public void fetchFiveMinutes(String key, long readTime, Callback callback) {
        getFiveMinutes(key, readTime, callback);
    }

    public void loadPersistent(String key, long readTime, Callback callback) {
        getPersistent(key, readTime, callback);
    }

    public void loadFiveMinutes(String key, long readTime, Callback callback) {
        getFiveMinutes(key, readTime, callback);
    }

    /**
     * With overwrite set and an empty tag, rows whose Params column equals this key are deleted
     * first. A non-empty tag skips that delete and is stored in Params. insertOrReplace then
     * replaces any row with the same key.
     */
    private void savePersistent(String key, boolean overwrite, String tag, long timestamp, byte[] data) {
        CachePersistentHttpBean cacheRaw = new CachePersistentHttpBean();
        cacheRaw.setKey(key);
        cacheRaw.setTimestamp(timestamp);
        cacheRaw.setValue(data);
        if (overwrite && TextUtils.isEmpty(tag)) {
            List<CachePersistentHttpBean> olds = getPersistentDao().queryBuilder().where(CachePersistentHttpBeanDao.Properties.Params.eq(key)).list();
            if (olds != null && !olds.isEmpty()) {
                getPersistentDao().deleteInTx(olds);
            }
        }
        if (!TextUtils.isEmpty(tag)) {
            cacheRaw.setParams(tag);
        }
        // The row count is held against 1024. With 1030 rows, decrease is 6, and that many rows
        // ordered by Timestamp are selected and handed to the DAO.
        if (getPersistentDao().count() > 1024) {
            long decrease = getPersistentDao().count() - 1024;
            List<CachePersistentHttpBean> cuts = getPersistentDao().queryBuilder().orderAsc(CachePersistentHttpBeanDao.Properties.Timestamp).limit((int) decrease).build().list();
            if (cuts != null && !cuts.isEmpty()) {
                getPersistentDao().deleteInTx(cuts);
            }
        }
        // Trimming happens before this insert, so a table at exactly 1024 rows is not cut, and a
        // new key brings it to 1025.
        getPersistentDao().insertOrReplace(cacheRaw);
    }

    /**
     * With sync true the row is written now on the caller's thread, bypassing the queue. Otherwise
     * the write is queued behind earlier posted operations, so a read posted after it sees the new
     * row.
     */
    public void putPersistent(final String key, final boolean overwrite, final String tag, final long timestamp, final byte[] data, boolean sync) {
        if (sync) {
            savePersistent(key, overwrite, tag, timestamp, data);
        } else {

            Message message = handler.obtainMessage();
            message.what = MSG_PUT_PERSISTENT;
            message.obj = new CachePutRequest(key, overwrite, tag, timestamp, data);
            handler.sendMessage(message);
        }
    }

    public void putFiveMinutes(final String key, final boolean overwrite, final String tag, final long timestamp, final byte[] data, boolean sync) {
        if (sync) {
            saveFiveMinutes(key, overwrite, tag, timestamp, data);
        } else {
            Message message = handler.obtainMessage();
            message.what = MSG_PUT_FIVE_MINUTES;
            message.obj = new CachePutRequest(key, overwrite, tag, timestamp, data);
            handler.sendMessage(message);
        }
    }

    /**
     * Unlike savePersistent, the tag is used only in the overwrite test and is never written to
     * Params.
     */
    private void saveFiveMinutes(final String key, final boolean overwrite, final String tag, final long timestamp, final byte[] data) {
        CacheFiveMinutesHttpBean cacheRaw = new CacheFiveMinutesHttpBean();
        cacheRaw.setKey(key);
        cacheRaw.setTimestamp(timestamp);
        cacheRaw.setValue(data);
        if (overwrite && TextUtils.isEmpty(tag)) {
            List<CacheFiveMinutesHttpBean> olds = getFiveMinutesDao().queryBuilder().where(CacheFiveMinutesHttpBeanDao.Properties.Params.eq(key)).list();
            if (olds != null && !olds.isEmpty()) {
                getFiveMinutesDao().deleteInTx(olds);
            }
        }
        // Expired rows are deleted only when read, so until then they count toward this 1024-row
        // limit.
        if (getFiveMinutesDao().count() > 1024) {
            long decrease = getFiveMinutesDao().count() - 1024;
            List<CacheFiveMinutesHttpBean> cuts = getFiveMinutesDao().queryBuilder().orderAsc(CacheFiveMinutesHttpBeanDao.Properties.Timestamp).limit((int) decrease).build().list();
            if (cuts != null && !cuts.isEmpty()) {
                getFiveMinutesDao().deleteInTx(cuts);
            }
        }
        getFiveMinutesDao().insertOrReplace(cacheRaw);
    }

    public void storePersistent(final String key, final boolean overwrite, final String tag, final long timestamp, final byte[] data, boolean sync) {
        putPersistent(key, overwrite, tag, timestamp, data, sync);
    }

    public void storeFiveMinutes(final String key, final boolean overwrite, final String tag, final long timestamp, final byte[] data, boolean sync) {
        putFiveMinutes(key, overwrite, tag, timestamp, data, sync);
    }

    /**
     * 存储准永久缓存用户请求结果.
     *
     * @param key       缓存关键字, 上层调用侧生成
     * @param overwrite 是否覆盖相似关键字的缓存条目
     * @param tag       此参数辅助上层调用侧生成关键字, 本类不做解释, 做为字符串直接存储到缓存表.
     * @param timestamp 采用毫米时间戳, 本类不做解释.
     * @param data      请求结果数据.
     */
    public void savePersistentAsync(final String key, final boolean overwrite, final String tag, final long timestamp, final byte[] data, boolean sync) {
        putPersistent(key, overwrite, tag, timestamp, data, sync);
    }

    public void saveFiveMinutesAsync(final String key, final boolean overwrite, final String tag, final long timestamp, final byte[] data, boolean sync) {
        putFiveMinutes(key, overwrite, tag, timestamp, data, sync);
    }


    /**
     * Carries the read arguments from the caller's thread to the worker inside Message.obj.
     */
    class CacheGetRequest {

        public String key;

        public long readTime;

        public Callback callback;

        public String getKey() {
            return key;
        }

        public long getReadTime() {
            return readTime;
        }

        public CacheGetRequest(String key, long readTime, Callback callback) {
            this.key = key;
            this.callback = callback;
            this.readTime = readTime;
        }
    }

    /**
     * Carries the write arguments to the worker. The array reference is kept as given, so the
     * bytes present when the worker runs are what gets saved.
     */
    class CachePutRequest {
        public String key;

        public boolean overwrite;

        public String tag;

        public long timestamp;

        public byte[] data;

        public CachePutRequest(String key, boolean overwrite, String tag, long timestamp, byte[] data) {
            this.key = key;
            this.overwrite = overwrite;
            this.tag = tag;
            this.timestamp = timestamp;
            this.data = data;
        }

        public String getKey() {
            return key;
        }

        public boolean isOverwrite() {
            return overwrite;
        }

        public String getTag() {
            return tag;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public byte[] getData() {
            return data;
        }
    }

    /**
     * Message.what codes that CacheMessageHandler switches on.
     */
    private static final int MSG_PUT_PERSISTENT = 10;

    private static final int MSG_GET_PERSISTENT = 11;

    private static final int MSG_PUT_FIVE_MINUTES = 12;

    private static final int MSG_GET_FIVE_MINUTES = 13;


    class CacheMessageHandler extends Handler {

        CacheMessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // A message whose obj is null is skipped without any callback.
            switch (msg.what) {
                case MSG_GET_PERSISTENT: {
                    CacheGetRequest data = (CacheGetRequest) msg.obj;
                    if (data != null) {
                        readPersistent(data.getKey(), data.getReadTime(), data.callback);
                    }
                }
                break;
                case MSG_PUT_PERSISTENT: {
                    CachePutRequest data = (CachePutRequest) msg.obj;
                    if (data != null) {
                        savePersistent(data.getKey(), data.isOverwrite(), data.getTag(), data.getTimestamp(), data.getData());
                    }
                }
                break;
                case MSG_GET_FIVE_MINUTES: {
                    CacheGetRequest data = (CacheGetRequest) msg.obj;
                    if (data != null) {
                        readFiveMinutes(data.getKey(), data.getReadTime(), data.callback);
                    }
                }
                break;
                // This case has no break and falls through to default, which only breaks.
                case MSG_PUT_FIVE_MINUTES: {
                    CachePutRequest data = (CachePutRequest) msg.obj;
                    if (data != null) {
                        saveFiveMinutes(data.getKey(), data.isOverwrite(), data.getTag(), data.getTimestamp(), data.getData());
                    }
                }
                default:
                    break;

            }
        }

    }
}

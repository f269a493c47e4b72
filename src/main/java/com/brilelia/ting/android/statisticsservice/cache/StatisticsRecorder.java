/*
 * Carries events from record to upload across two threads. record posts each event to a
 * main-looper Handler, which adds it to the cache and schedules a flush. The background thread
 * waits on FlushSignal, takes the oldest batch file, reads it into a string and passes it to the
 * subclass upload. The callback deletes the file only on success, so a failed batch stays at the
 * head and is retried on a later signal. STABLE_TIME signals are skipped when no file is queued.
 * FLUSH_ONLY and CLOSING reach peekFile even then, which packs in-memory events.
 */
package com.brilelia.ting.android.statisticsservice.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.brilelia.ting.android.statisticsservice.bean.RNStatWraper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 统计事件记录器
 * <p/>
 * 事件先被记录在内存中，当缓存的事件达到一定数量或者已经过了最大允许缓存时间，所有缓存事件会被打包到一个文件，加入上传队列
 * 上传队列通过子类完成实际的网络请求
 * 调用flush会导致缓存事件强制打包入队，但是不一定立即上传
 *
 * @param <E> 事件类型
 */
public abstract class StatisticsRecorder<E> {

    private final static String LOGTAG = "statistics";

    private final static int FLUSH_MESSAGE = 1001;
    private final static int RECORD_MESSAGE = 1002;
    private final static int CLOSE_MESSAGE = 1003;

    private final Context context;
    /**
     * Once the cache holds this many in-memory events, new records are dropped.
     */
    private final int maxBatchSize;
    private final FlushSignal flushSignal = new FlushSignal();

    private String name;
    private boolean closed;
    private int flushIntervalMillis;
    private StatisticsCache<E> cache;

    protected final String cacheDirName;

    /**
     * Each signal uploads at most one file; other queued files wait for later signals.
     */
    final Thread recordThread = new Thread("Record-Statistics-thread") {
        public void run() {
            while (!closed) {
                BufferedReader reader = null;
                try {
                    int flushType = flushSignal.take();
                    if (flushType == FlushSignal.NONE) {
                        continue;
                    }
                    int count = cache.fileCount();
                    // 事件率极低的情况下定时会导致打点空读，优化掉
                    if (flushType == FlushSignal.STABLE_TIME && count == 0) {
                        continue;
                    }
                    File file = cache.peekFile();
                    if (file == null) {
                        continue;
                    }

                    InputStream is = new FileInputStream(file);
                    // For a freshly opened FileInputStream this is the file size. Files over 2 MiB
                    // (2,097,152 bytes) are deleted unsent.
                    if (is.available() > 1024 * 1024 * 2) {
                        is.close();
                        cache.removeFile(file);
                        Log.i(LOGTAG, "delete statistics cache file beacause it's too large");
                        continue;
                    }
                    reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so lines are joined without them. Gson's compact
                    // output contains none, so the default serializer loses nothing.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    // The file stays queued until the callback removes it.
                    uploadFile(sb.toString(), file);
                    if (flushType == FlushSignal.CLOSING && closed) {
                        Log.i(LOGTAG, "statistics service closed");
                    }
                } catch (InterruptedException e) {

                } catch (Exception e) {
                    Log.i(LOGTAG, "", e);
                } finally {
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }

        private void uploadFile(String content, final File file) {
            UploadCallback callback = new UploadCallback() {
                @Override
                public void onUploadResult(int responseCode, int errcode) {
                    // Success requires both HTTP 200 and errcode 0.
                    if (responseCode == 200 && errcode == 0) {
                        cache.removeFile(file);
                    } else {
                        Log.i(LOGTAG, "upload failed with " + responseCode);
                    }
                }
            };
            upload(content, callback);
        }
    };

    private long lastFlushTime = System.currentTimeMillis();
    /**
     * The first record resets lastFlushTime, so idle time before any event does not force an
     * immediate flush.
     */
    private AtomicBoolean firstFlushPending = new AtomicBoolean(true);

    private final Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (closed) {
                return;
            }
            switch (msg.what) {
                case FLUSH_MESSAGE: {
                    // Requests FLUSH_ONLY, so the record thread packs in-memory events even when
                    // no file is queued.
                    flush();
                    lastFlushTime = System.currentTimeMillis();
                    break;
                }

                case RECORD_MESSAGE: {
                    if (firstFlushPending.compareAndSet(true, false)) {
                        lastFlushTime = System.currentTimeMillis();
                    }
                    boolean result = false;
                    // add never returns a negative count, so result is true exactly when the event
                    // was stored.
                    if (cache.size() < maxBatchSize) {
                        result = (cache.add((E) msg.obj) >= 0);
                    }
                    if (result) {
                        flushSignal.request(FlushSignal.STABLE_TIME);
                        // Each record pushes the pending flush back. Example with a 30000 ms
                        // interval and records every 10 s after a flush at 0: the records at 10,
                        // 20 and 30 s reschedule it. At 40 s the gap, 40000, exceeds 39000, so it
                        // flushes at once.
                        long delay = System.currentTimeMillis() - lastFlushTime;
                        removeMessages(FLUSH_MESSAGE);
                        if (delay > flushIntervalMillis * 1.3) {
                            sendEmptyMessage(FLUSH_MESSAGE);
                        } else {
                            sendEmptyMessageDelayed(FLUSH_MESSAGE, flushIntervalMillis);
                        }
                    }
                    break;
                }

                case CLOSE_MESSAGE: {
                    flushSignal.request(FlushSignal.CLOSING);
                    break;
                }
            }

        }
    };

    /**
     * @param reserverSize 内存中缓存的最大事件数目，超过则打包成文件
     * @param maxBatchSize 内存中事件数达到该值时不再接收新事件
     */
    public StatisticsRecorder(Context ctx, String name, int reserverSize, int maxBatchSize, int flushIntervalMillis, String cacheDirName) {
        this.context = ctx;
        this.name = name;
        this.maxBatchSize = maxBatchSize;
        this.flushIntervalMillis = flushIntervalMillis;
        this.cacheDirName = cacheDirName;
        // createCache runs inside the constructor after cacheDirName is set. A subclass override
        // therefore runs before the subclass's own fields are initialized.
        cache = createCache(ctx, reserverSize);
        // Started only after cache is assigned, because run reads it.
        recordThread.start();
        // Wakes the thread once at start, so batch files loaded from disk are uploaded.
        flushSignal.request(FlushSignal.STABLE_TIME);
    }

    public StatisticsRecorder(Context context, String name) {
        // Defaults: 30 events per file, at most 60 held in memory, a 30 s interval and the cache's
        // default directory.
        this(context, name, 30, 60, 30000, "");
    }

    protected StatisticsCache<E> createCache(Context ctx, int reserverSize) {
        StatisticsCache<E> cache;
        if (TextUtils.isEmpty(cacheDirName)) {
            cache = new StatisticsCache<E>(ctx, reserverSize);
        } else {
            cache = new StatisticsCache<E>(ctx, reserverSize, cacheDirName);
        }

        return cache;
    }

    protected String getName() {
        return name;
    }

    /**
     * The timestamp is set on the caller's thread before posting, so it is the record time, not
     * the time the Handler runs.
     */
    protected void record(E data) {
        if (closed) {
            return;
        }
        if (data != null && data instanceof RNStatWraper) {
            ((RNStatWraper) data).ts = System.currentTimeMillis();
        }
        handler.sendMessage(handler.obtainMessage(RECORD_MESSAGE, data));
    }

    public void flush() {
        if (closed) {
            return;
        }
        flushSignal.request(FlushSignal.FLUSH_ONLY);
    }

    /**
     * Runs on the record thread. Call callback with (200, 0) to delete the batch; any other result
     * or no call keeps the file for retry.
     */
    protected abstract void upload(String serializedBatch, UploadCallback callback);

    public static interface UploadCallback {
        public void onUploadResult(int responseCode, int errcode);
    }
}

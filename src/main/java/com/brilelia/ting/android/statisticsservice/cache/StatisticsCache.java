/*
 * Buffers events in memory and packs them into batch files under a directory in the app's files
 * dir, each named by the current millisecond time. A batch is packed when an add finds memory at
 * capacity, or when peekFile finds no file queued. Files found on disk at construction are queued
 * first, sorted by name. peekFile hands out the oldest file without removing it, and removeFile
 * deletes it. The instance monitor guards the file queue and the items monitor guards memory. add
 * and peekFile take both in the same order, this then items.
 */
package com.brilelia.ting.android.statisticsservice.cache;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.brilelia.ting.android.statisticsservice.bean.RNStatDataSuite;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 统计内容缓存
 */
public class StatisticsCache<T> {

    /**
     * Events not yet packed, guarded by their own monitor. packSuite drains the whole list at
     * once.
     */
    protected final List<T> items = new ArrayList<T>();

    /**
     * Queue of batch files, oldest first. peekFile returns the head. Guarded by synchronizing on
     * this: the main thread adds, the record thread peeks and the upload callback removes.
     */
    private List<File> files = new ArrayList<File>();
    /**
     * Number of events held before the next add packs them into a file. After a failed save,
     * memory can grow past this.
     */
    private final int capacity;
    private String dirName;
    private Context context;
    private SuiteSerializer<T> serializer;

    public StatisticsCache(Context ctx, int capacity) {
        this(ctx, capacity, "hybridstatistics");
    }

    public StatisticsCache(Context ctx, int capacity, String dirName) {
        this(ctx, capacity, dirName, null);
    }

    public StatisticsCache(Context ctx, int capacity, String dirName, SuiteSerializer<T> serializer) {
        this.context = ctx;
        this.capacity = capacity;
        this.dirName = dirName;
        this.serializer = serializer;
        if (serializer == null) {
            this.serializer = new GsonSuiteSerializer<T>();
        }
        loadFiles();
    }

    /**
     * The constructor calls this once. For names of equal length, name order matches the order of
     * their timestamps, so the head is the oldest batch. On failure the error is only logged, and
     * the queue may be empty.
     */
    void loadFiles() {
        try {
            File directory = ensureDir();
            File[] listedFiles = directory.listFiles();
            if (listedFiles != null) {
                Collections.addAll(files, listedFiles);
                Collections.sort(files, new Comparator<File>() {

                    @Override
                    public int compare(File o1, File o2) {
                        return o1.getName().compareTo(o2.getName());
                    }
                });
            }
        } catch (Exception e) {
            Log.e("statistics", "fail to initialize statistics cache helper", e);
        }
    }

    /**
     * Runs before every save, so a directory removed at runtime is recreated. A plain file at that
     * path is deleted first so mkdirs can succeed.
     */
    protected File ensureDir() {
        File directory = new File(context.getFilesDir(), dirName);
        if (!directory.isDirectory()) {
            directory.delete();
        }
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    /**
     * Returns the in-memory count after the call. Example with capacity 30 and 30 held: the 31st
     * add packs 30 into a file and leaves [obj], returning 1. If that save fails, the 30 go back
     * in front and obj follows, returning 31. With capacity zero or less and memory empty,
     * packSuite returns null, obj is not stored and 0 is returned.
     */
    public synchronized int add(T obj) {
        synchronized (items) {
            if (items.size() < capacity) {
                items.add(obj);
            } else {
                RNStatDataSuite<T> suite = packSuite();
                if (suite == null || saveSuite(suite)) {
                    if (suite != null) {
                        items.add(obj);
                    }
                } else {
                    // On a failed save, the packed events are reinserted at the front of memory
                    // for a later attempt, and the new event follows them.
                    int size = suite.getWraperDataListSize();
                    for (int i = size - 1; i >= 0; i--) {
                        items.add(0, suite.getWraperDataItem(i));
                    }
                    items.add(obj);
                }
            }
            return items.size();
        }
    }

    /**
     * Two saves in the same millisecond get the same name, so the second fails on the exists check
     * and its caller restores the events.
     */
    private boolean saveSuite(RNStatDataSuite<T> suite) {
        return saveSuiteAs(suite, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Returns true only after the bytes are written and the file is appended to the queue. An
     * existing file is never overwritten.
     */
    private boolean saveSuiteAs(RNStatDataSuite<T> suite, String filename) {
        if (suite == null) {
            return false;
        }
        FileOutputStream os = null;
        Writer writer = null;
        try {
            File file = new File(ensureDir(), filename);
            if (file.exists()) {
                return false;
            }
            if (!file.createNewFile()) {
                return false;
            }
            os = new FileOutputStream(file);
            writer = new OutputStreamWriter(os);
            byte[] bytes = serializer.serialize(suite);
            os.write(bytes, 0, bytes.length);
            // Appending at the tail keeps the queue oldest-first. Both callers hold this monitor
            // here.
            files.add(file);
            return true;
        } catch (Exception e) {
            Log.w("statistics", "fail to save suite file", e);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {

            }
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {

            }
        }
        return false;
    }

    /**
     * Matches by name, not path. Returns false and leaves the queue as it is when no entry has
     * that name or the matched file is gone from disk. Returning right after the remove keeps the
     * loop from iterating a modified list.
     */
    public synchronized boolean removeFile(File file) {
        for (File one : files) {
            if (file.getName().equals(one.getName())) {
                if (one.exists()) {
                    files.remove(one);
                    return one.delete();
                }
                break;
            }
        }
        return false;
    }

    public int size() {
        synchronized (items) {
            return items.size();
        }
    }

    public synchronized int fileCount() {
        return files.size();
    }

    /**
     * With no file queued, packs current memory into a new file so a flush can upload events below
     * capacity. Returns null when memory is empty or the save fails; on failure the events are
     * restored in front. The head is not removed, so the same file is returned until removeFile
     * deletes it.
     */
    public synchronized File peekFile() {
        if (files.isEmpty()) {
            synchronized (items) {
                RNStatDataSuite<T> suite = packSuite();
                if (suite == null || saveSuite(suite)) {
                    // After a successful save the queue has the new file. This check catches the
                    // case where packSuite found nothing.
                    if (files.isEmpty()) {
                        return null;
                    }
                } else {
                    int size = suite.getWraperDataListSize();
                    for (int i = size - 1; i >= 0; i--) {
                        items.add(0, suite.getWraperDataItem(i));
                    }
                    return null;
                }
            }
        }
        return files.get(0);
    }

    /**
     * Callers must hold the items monitor. Returns null on empty memory so callers can tell
     * nothing was packed.
     */
    protected RNStatDataSuite<T> packSuite() {
        if (items.isEmpty()) {
            return null;
        }
        RNStatDataSuite<T> suite = new RNStatDataSuite<T>();
        suite.setWraperData((T[]) items.toArray());
        items.clear();
        Log.i("statistics", "finish pack [size:" + suite.getWraperDataListSize() + "] ");
        return suite;
    }

    /**
     * The returned bytes are written to the batch file verbatim.
     */
    public static interface SuiteSerializer<T> {

        byte[] serialize(RNStatDataSuite<T> suite);
    }

    public static class GsonSuiteSerializer<T> implements SuiteSerializer<T> {

        @Override
        public byte[] serialize(RNStatDataSuite<T> suite) {
            if (suite != null) {

                Gson gson = new Gson();
                String string = gson.toJson(suite);
                // Uses the platform default charset.
                return string.getBytes();
            }
            return null;
        }
    }
}

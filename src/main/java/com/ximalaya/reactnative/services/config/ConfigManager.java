/*
 * Keeps a JSON configuration fetched from a remote check URL, persisted to a file in app storage
 * and loaded lazily into memory. requestConfig queues callers and starts one POST through the
 * shared HttpClient. The asynchronous result arrives in onSuccess or onFailure, which clear the
 * in-flight flag, drain the queued callbacks and log a statistic. A successful response goes
 * through updateConfig, which replaces the file via a temporary file, then swaps the in-memory
 * object and notifies per-key change listeners. Readers go through getConfig, which falls back to
 * the file or to an empty object.
 */
package com.ximalaya.reactnative.services.config;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ximalaya.reactnative.GlobalConfig;
import com.ximalaya.reactnative.services.http.HttpCallback;
import com.ximalaya.reactnative.services.http.HttpClient;
import com.ximalaya.reactnative.services.http.HttpResponse;
import com.ximalaya.reactnative.services.statistics.StatUploader;
import com.ximalaya.reactnative.utils.DeviceInfo;
import com.ximalaya.reactnative.utils.IoUtils;
import com.ximalaya.reactnative.utils.XmrnLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class ConfigManager implements HttpCallback {

    /**
     * Set when a request starts and cleared when its result arrives. It is volatile because
     * results are delivered on an OkHttp worker thread.
     */
    private volatile boolean requesting;
    /**
     * Start time of the current request, reused for the timestamp in the URL and for the reported
     * round-trip duration.
     */
    private long requestStartTime = -1;
    /**
     * Copy-on-write lets the result loops remove entries while they iterate over a snapshot.
     */
    private final List<ConfigRequestCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Listeners keyed by top-level config key. Only keys with a non-empty list are compared on
     * update.
     */
    private final ConcurrentHashMap<String, ArrayList<ConfigChangeListener>> listeners = new ConcurrentHashMap<>();
    /**
     * Parsed config, null until the first read or update. configJson holds its text.
     */
    protected JsonObject config;
    protected String configJson;

    private ConfigManager() {}

    public static ConfigManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void requestConfig(ConfigRequestCallback callback) {
        // The same callback instance is queued only once, even if requestConfig is called again
        // while a request is in flight.
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }

        // Callers that arrive during a request only join the queue and share its result. For
        // example, three calls before the response give one POST and three onRequestDone calls.
        if (!requesting) {
            requesting = true;
            sendConfigRequest();
        }
    }

    @Override
    public void onFailure(Exception e) {
        requesting = false;
        // Each callback is removed as it is told, so it hears about one request only and one
        // added meanwhile waits for the next result.
        for (ConfigRequestCallback callback : callbacks) {
            callbacks.remove(callback);
            callback.onRequestDone(false);
        }

        // The failure statistic carries only the exception message; no duration is recorded.
        HashMap<String, Object> stat = new HashMap<>();
        stat.put("suc", false);
        stat.put("errormsg", e.getMessage());
        StatUploader.getInstance().log("requestConfig", stat);

    }

    @Override
    public void onSuccess(HttpResponse response) {
        // The body is a raw string because the request passes no response type.
        String body = (String) response.getBody();
        boolean success = false;
        Exception exception = null;
        try {
            JsonElement element = new JsonParser().parse(body);
            JsonObject object = element.getAsJsonObject();

            // A missing or non-zero ret fails the request. For a non-zero ret, the server's msg
            // becomes the exception message reported in stats.
            int ret = object.get("ret").getAsInt();
            success = ret == 0;
            if (!success) {
                throw new Exception(object.get("msg").getAsString());
            }

            JsonObject data = element.getAsJsonObject();
            // The full parsed response object, including ret, is what gets stored and compared as
            // the new config.
            updateConfig(data);
        } catch (Exception e) {
            XmrnLog.logErrorWithThrowable("request config error", null);
            exception = e;
        }

        // Callbacks run only after updateConfig has returned, so on success they see the config
        // that update stored.
        requesting = false;
        for (ConfigRequestCallback callback : callbacks) {
            callbacks.remove(callback);
            callback.onRequestDone(success);
        }

        HashMap<String, Object> stats = new HashMap<>();
        stats.put("suc", success);
        if (success) {
            // runloop is the number of milliseconds from sending the request to handling its
            // response.
            stats.put("runloop", System.currentTimeMillis() - requestStartTime);
        } else {
            // This branch is reached only when parsing or the ret check threw, so exception is set
            // here.
            stats.put("errormsg", exception.getMessage());
        }
        StatUploader.getInstance().log("requestConfig", stats);
    }

    protected File getConfigDir() {
        // The directory is an xmrn folder under the app's private files directory. A plain file at
        // that path is deleted so the directory can be created.
        File file = new File(GlobalConfig.getApplication().getFilesDir(), "xmrn");
        if (!file.isDirectory()) {
            file.delete();
            file.mkdir();
        }
        return file;
    }

    protected File getConfigFile() {
        return new File(getConfigDir(), "config");
    }

    private void sendConfigRequest() {
        // The time is taken before the URL is built, so one value fills the ts placeholder and
        // later measures the round trip.
        requestStartTime = System.currentTimeMillis();

        // The check URL is a template whose placeholders are replaced with the bundle type and the
        // timestamp.
        String url = GlobalConfig.getCheckUrl()
                .replace("{$bundleType}", String.valueOf(6))
                .replace("{$ts}", String.valueOf(requestStartTime));

        String body;
        try {
            JSONObject deviceInfoJson = new JSONObject();
            deviceInfoJson.put("deviceId", DeviceInfo.getDeviceToken(GlobalConfig.getApplication()));
            deviceInfoJson.put("os", "android");
            deviceInfoJson.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));

            JSONObject appInfoJson = new JSONObject();
            appInfoJson.put("version", DeviceInfo.getAppVersion(GlobalConfig.getApplication()));
            appInfoJson.put("packageName", GlobalConfig.getApplication().getPackageName());

            String channel = GlobalConfig.getChannel();
            if (!TextUtils.isEmpty(channel)) {
                appInfoJson.put("channel", channel);
            }

            JSONObject rootJson = new JSONObject();
            rootJson.put("rnVersion", GlobalConfig.getSdkVersion());
            rootJson.put("deviceInfo", deviceInfoJson);
            rootJson.put("appInfo", appInfoJson);

            body = rootJson.toString();
        }catch (Exception e) {
            onFailure(e);
            return;
        }

        // The POST is sent asynchronously with no extra headers and a raw string response, and
        // this object receives the result.
        HttpClient.getInstance().post(url, body, null, null, this);
    }

    private JsonObject readConfigFile() {
        File file = getConfigFile();
        if (!file.exists()) {
            return null;
        }
        FileInputStream stream = null;
        try{
            stream = new FileInputStream(file);
            // A file reporting more than 1,000,000 available bytes is rejected by the forced
            // IOException, which the catch turns into a null result.
            if (stream.available() > 1000000) {
                throw new IOException();
            }
            // configJson is set from the file text even if parsing then fails.
            configJson = IoUtils.readString(stream);
            XmrnLog.logDebug("read configStr " + configJson);
            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(configJson);
            return element.getAsJsonObject();
        } catch (Exception e) {

        } finally {
            IoUtils.closeQuietly(stream);
        }
        // A missing, oversized, unreadable or non-object file yields null.
        return null;
    }

    private boolean writeConfigFile(JsonObject config, File file) {
        FileOutputStream stream = null;
        try{
            stream = new FileOutputStream(file);
            // getBytes uses the platform default charset.
            stream.write(config.toString().getBytes());
            stream.flush();
            return true;
        } catch (Exception e) {

        } finally {
            IoUtils.closeQuietly(stream);
        }
        return false;
    }

    public void updateConfig(JsonObject json) {
        if (json == null) {
            return;
        }

        // write to a temporary file first, then move it over the config file
        File tmpFile = new File(getConfigDir(), new Random(System.currentTimeMillis()).nextInt() + ".tmp");
        if(!writeConfigFile(json, tmpFile)) {
            XmrnLog.logError("fail to write config to " + tmpFile);
            return;
        }

        // If the rename fails, the temporary file stays behind, and both the file and the
        // in-memory config keep their old content.
        if(!tmpFile.renameTo(getConfigFile())) {
            XmrnLog.logError("fail to move config file " + tmpFile);
            return;
        }

        // Memory is updated only after the file is in place, so after a successful call the
        // in-memory and on-disk config agree.
        JsonObject oldConfig = config;
        config = json;
        configJson = config.toString();

        for (Map.Entry<String, ArrayList<ConfigChangeListener>> entry : listeners.entrySet()) {
            String key = entry.getKey();
            // This local list shadows the listeners field.
            ArrayList<ConfigChangeListener> listeners = entry.getValue();

            if (listeners.size() == 0) {
                continue;
            }

            // Only top-level keys are compared. For example, old {"a":1} and new {"a":2} notify
            // a's listeners with 1 and 2, while new {"a":1} notifies nothing.
            JsonElement oldValue = oldConfig.get(key);
            JsonElement newValue = json.get(key);

            // only equal non-null values are skipped
            boolean notify = oldValue == null ^ newValue == null;
            // A key added or removed notifies. When the key is missing on both sides, notify also
            // becomes true, so listeners get two nulls.
            if (!notify) {
                notify = oldValue == null || !oldValue.equals(newValue);
            }
            if (notify) {
                for (ConfigChangeListener listener : listeners) {
                    listener.onChanged(oldValue, newValue);
                }
            }
        }
    }

    protected JsonObject getConfig() {
        // The file is read only while config is null. An unreadable file leaves an empty object,
        // so this method does not return null.
        if (config == null) {
            JsonObject fileConfig = readConfigFile();
            if (fileConfig == null) {
                fileConfig = new JsonObject();
            }
            // The second check keeps a config set by updateConfig during the file read, instead of
            // overwriting it with older file content.
            if (config == null) {
                config = fileConfig;
            }
        }
        return config;
    }

    public JsonArray getJsonArray(String key) {
        try{
            // Returns null when the key is missing, and also, through the caught cast failure,
            // when its value is not an array.
            return getConfig().getAsJsonArray(key);
        } catch (Exception e) {
            return null;
        }
    }

    private static class InstanceHolder {
        private static final ConfigManager INSTANCE = new ConfigManager();
    }
}

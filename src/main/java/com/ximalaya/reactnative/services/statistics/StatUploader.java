/*
 * Records statistics events and uploads them in batches through StatisticsRecorder. log stamps
 * each event with the current time and passes it to record. The cache built here stores each batch
 * as StatData JSON made by StatDataSerializer, with device details captured at serialization.
 * upload parses that JSON back, fills the network fields and send time, writes one JSON line per
 * record, XORs and gzips the bytes with the app key, and posts them. The callback receives (200,
 * 0) for success or an empty batch and (-1, -1) for failure.
 */
package com.ximalaya.reactnative.services.statistics;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ximalaya.reactnative.GlobalConfig;
import com.ximalaya.reactnative.services.http.HttpCallback;
import com.ximalaya.reactnative.services.http.HttpClient;
import com.ximalaya.reactnative.services.http.HttpResponse;
import com.ximalaya.reactnative.utils.DeviceInfo;
import com.ximalaya.reactnative.utils.IoUtils;
import com.ximalaya.reactnative.utils.XmrnLog;
import com.brilelia.ting.android.statisticsservice.bean.RNStatDataSuite;
import com.brilelia.ting.android.statisticsservice.cache.StatisticsCache;
import com.brilelia.ting.android.statisticsservice.cache.StatisticsRecorder;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class StatUploader extends StatisticsRecorder<StatItemData> {
    private static class SingletonHolder {
        private static final StatUploader INSTANCE = new StatUploader();
    }

    private StatUploader() {
        super(GlobalConfig.getApplication(), GlobalConfig.getStatUrl());
    }

    public static StatUploader getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    protected StatisticsCache<StatItemData> createCache(Context applicationContext, int capacity) {
        // The cache gets its name and the given capacity, and the serializer fixes the format in
        // which batches are stored.
        return new StatisticsCache<>(applicationContext, capacity, "rnstatistics", new StatDataSerializer());
    }

    @Override
    protected void upload(String contents, final UploadCallback callback) {
        if (TextUtils.isEmpty(getName())) {
            // With no target name nothing can be posted, so the batch is reported as failed.
            if (callback != null) callback.onUploadResult(-1, -1);
            return;
        }
        final Context context = GlobalConfig.getApplication();
        Gson gson = new Gson();
        // contents is expected to be JSON written by StatDataSerializer.serialize, whose global
        // part is reused for this upload.
        StatData statData = gson.fromJson(contents, new TypeToken<StatData<StatItemData>>() {
        }.getType());
        if (statData.datas == null || statData.datas.length == 0) {
            // An empty batch is reported as a success, since there is nothing to send.
            if (callback != null) callback.onUploadResult(200, 0);
            return;
        }
        final Global global = statData.global;
        // buildGlobal leaves these four fields unset, so they are filled only here, at send time.
        global.carrierOperator = DeviceInfo.getOperatorName(context);
        global.networkMode = DeviceInfo.getNetworkType(context);
        global.clientSendTime = System.currentTimeMillis();
        global.macAddress = DeviceInfo.getMacAddress();
        byte[] data = null;
        try {
            // Body layout: the global record, then each event on its own line. Example: a batch of
            // two events gives three lines: global, first event, second event.
            StringBuilder builder = new StringBuilder();
            builder.append(gson.toJson(global));
            for (StatItemData itemData : (StatItemData[]) statData.datas) {
                builder.append("\n");
                builder.append(gson.toJson(itemData));
            }
            data = builder.toString().getBytes("UTF-8");
            XmrnLog.logError("---statistics---httpUpload---" + builder.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (data == null) {
            if (callback != null) callback.onUploadResult(-1, -1);
            return;
        }
        ByteArrayOutputStream baos = null;
        XorGzipOutputStream out = null;
        try {
            baos = new ByteArrayOutputStream();
            // Bytes are XORed with the app key and then gzipped. close must run before
            // baos.toByteArray so the gzip trailer is written into the buffer.
            out = new XorGzipOutputStream(baos, GlobalConfig.getAppKey());
            out.write(data);
            out.close();
            HashMap<String, String> headerParams = new HashMap<>();
            // Tells the server the body is gzip-compressed.
            headerParams.put("Content-Encoding", "gzip");
            HttpClient.getInstance().postBytes(getName(), baos.toByteArray(), "text/json;charset=utf-8", headerParams, null, new HttpCallback(){
                @Override
                public void onSuccess(HttpResponse response) {
                    if (callback != null) callback.onUploadResult(200, 0);
                }

                @Override
                public void onFailure(Exception e) {
                    if (callback != null) callback.onUploadResult(-1, -1);
                }
            });
        } catch (Exception e) {
            XmrnLog.logErrorWithThrowable("upload statistics error", e);
        } finally {
            IoUtils.closeQuietly(baos);
            IoUtils.closeQuietly(out);
        }
    }

    /**
     * Stored format of a batch: the suite's events wrapped with a Global record built at the
     * moment of serialization.
     */
    public static class StatDataSerializer implements StatisticsCache.SuiteSerializer<StatItemData> {

        @Override
        public byte[] serialize(RNStatDataSuite<StatItemData> suite) {
            StatData<StatItemData> statData = new StatData<>();
            statData.global = buildGlobal();
            statData.datas = suite.events;
            return new Gson().toJson(statData).getBytes();
        }

        private Global buildGlobal() {
            Context context = GlobalConfig.getApplication();
            Global global = new Global();
            String channel = DeviceInfo.getChannel();
            String imei = DeviceInfo.getImei(context);

            global.deviceName = DeviceInfo.getPlatform();
            global.deviceType = DeviceInfo.getModel();
            global.manufacturer = DeviceInfo.getManufacturer();
            global.os = DeviceInfo.getOsVersion(); //系统版本
            global.version = DeviceInfo.getAppVersion(context); //App 版本号
            global.deviceId = DeviceInfo.getDeviceToken(context);
            global.channel = channel;
            global.imei = imei;
            global.width = DeviceInfo.getScreenSize(context)[0];
            global.height = DeviceInfo.getScreenSize(context)[1];
            global.latitude = GlobalConfig.getCpuUsage();
            global.longitude = GlobalConfig.getMemoryUsage();
            global.sdkVersion = DeviceInfo.getRnBuildId();
            global.appPackage = context.getPackageName();
            return global;
        }

    }

    /**
     * A null property map is replaced with an empty one, so every recorded item carries a props
     * object.
     */
    public void log(String serviceId, Map<String, Object> stateInfo){
        if (stateInfo == null) {
            stateInfo = new HashMap<>();
        }
        XmrnLog.logError("---statistics---" + serviceId + "----" + new Gson().toJson(stateInfo));
        StatItemData data = new StatItemData();
        data.serviceId = serviceId;
        data.clientTime = System.currentTimeMillis();
        data.props = stateInfo;
        record(data);
    }
}

/*
 * Downloads, checks and installs one remote bundle, then reports the outcome. doSync first skips
 * the work when a usable local copy is at least as new, or saves the bundle directly when it is
 * already available. Otherwise it makes up to three download attempts and checks each zip's md5.
 * It hands the first valid zip to BundleManager.installBundle exactly once. Progress from
 * FileDownloader2 is forwarded to the listener, and the final result goes to the listener and to
 * StatUploader under "assembleBundle".
 */
package com.ximalaya.reactnative.bundlemanager.sync;

import android.text.TextUtils;
import android.util.Log;

import com.ximalaya.reactnative.bundle.BaseBundle2;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundlemanager.BundleManager;
import com.ximalaya.reactnative.bundlemanager.SyncListener;
import com.ximalaya.reactnative.bundlemanager.sources.StoreException;
import com.ximalaya.reactnative.services.statistics.StatUploader;
import com.ximalaya.reactnative.utils.FileUtils;
import com.ximalaya.reactnative.utils.Md5Utils;
import com.ximalaya.reactnative.utils.XmrnLog;

import java.io.File;
import java.io.InterruptedIOException;
import java.util.HashMap;

/**
 * 下载Bundle
 */
public class BundleSyncTask extends SyncTask<Bundle2> implements FileDownloader2.ProgressListener {

    public BundleSyncTask(Bundle2 bundle, SyncListener listener, int priority) {
        super(bundle, listener, priority);
    }

    @Override
    public Boolean call() throws Exception {
        return doSync();
    }

    /**
     * Returns true when the bundle is already present or has been installed, and false on a null
     * bundle, an interruption or any failure.
     */
    public Boolean doSync() {
        if (bundle == null) {
            return false;
        }

        long syncTimeStart = System.currentTimeMillis();
        BundleManager bundleManager = BundleManager.getInstance();
        //本地Bundle数据
        Bundle2 oldBundle = bundle instanceof BaseBundle2 ? bundleManager.getBaseBundle() : bundleManager.getBundle(bundle.getBundleName());
        //如果查到数据且更新，则不再下载
        if (oldBundle != null && oldBundle.isAvailable() && !bundle.isNewerThan(oldBundle)) {
            if (listener != null) {
                listener.onComplete(bundle.getBundleName(), true, new SyncResult(SyncResult.BUNDLE_EXIST));
            }
            return true;
        }
        //如果状态为下载完成，则保存到数据库
        if (bundle.isAvailable()) {
            try {
                bundleManager.saveBundle(bundle);
                if (listener != null) {
                    listener.onComplete(bundle.getBundleName(), true, new SyncResult(SyncResult.BUNDLE_EXIST));
                }
                return true;
            } catch (StoreException e) {
                XmrnLog.logDebug("save bundle error: " + bundle.getBundleName() + " " + bundle.getVersion());
            }
        }

        boolean success = false;

        StringBuilder noteBuilder = null;
        boolean downloadSuc = false;
        boolean validateSuc = false;
        boolean assembleSuc = false;
        long bundleSize = -1;

        FileDownloader2 fileDownloader = new FileDownloader2();

        // retry-- > 0 checks 3, 2 and 1 and then stops at 0, so there are at most three download
        // attempts.
        int retry = 3;
        File bundleZip = null;
        AssembleException assembleException = null;
        while (retry-- > 0) {
            // The zip left from a failed attempt is deleted before the next download.
            if (bundleZip != null) {
                FileUtils.silentlyDelete(bundleZip);
                bundleZip = null;
            }

            downloadSuc = false;
            validateSuc = false;
            // The note is rebuilt on each attempt, so the uploaded note describes only the last
            // attempt.
            noteBuilder = new StringBuilder();

            try {
                // 下载包
                bundleZip = fileDownloader.download(bundle, this);
                // 校验包
                validateSuc = verifyMd5(bundle, bundleZip);
                if (!validateSuc) {
                    noteBuilder.append("invalid md5！！！");
                }
            } catch (InterruptedIOException e) {
                XmrnLog.logErrorWithThrowable(e.getMessage(), e);
                return false;
            } catch (Exception e) {
                noteBuilder.append(e.getMessage());
                noteBuilder.append("\n");
                noteBuilder.append(Log.getStackTraceString(e));
                XmrnLog.logErrorWithThrowable(e.getMessage(), e);
            }

            // A download that threw leaves bundleZip null, which counts as a failed download; size
            // stays -1 in the stats.
            downloadSuc = bundleZip != null;
            bundleSize = bundleZip == null ? -1 : bundleZip.length();

            //下载失败 以及校验失败的情况下 都不继续往下走安装逻辑
            if (!downloadSuc || !validateSuc) {
                // A failed download or md5 check uses up one attempt; after the third, the loop
                // exits with assembleSuc still false.
                continue;
            }

            // The install is tried only once: the loop breaks after success here, and after any
            // caught exception by the break below.
            try {
                assembleSuc = bundleManager.installBundle(bundleZip, bundle);
                break;
            } catch (AssembleException e) {
                assembleException = e;
                assembleSuc = false;
                noteBuilder.append(e.getMessage());
                noteBuilder.append("\n");
                noteBuilder.append(Log.getStackTraceString(e));
            } catch (StoreException e) {
                // A storage failure is recorded as FAIL_TO_SAVE and any other exception as
                // PLACE_HOLDER, so the stats always carry a code once an install has been tried.
                assembleException = new AssembleException(AssembleError.FAIL_TO_SAVE);
                assembleSuc = false;
                noteBuilder.append(e.getMessage());
                noteBuilder.append("\n");
                noteBuilder.append(Log.getStackTraceString(e));
            } catch (Exception e) {
                assembleException = new AssembleException(AssembleError.PLACE_HOLDER);
                assembleSuc = false;
                noteBuilder.append(e.getMessage());
                noteBuilder.append("\n");
                noteBuilder.append(Log.getStackTraceString(e));
            }
            break;
        }

        success = downloadSuc && validateSuc && assembleSuc;
        if (bundleZip != null) {
            FileUtils.silentlyDelete(bundleZip);
        }

        long syncTimeEnd = System.currentTimeMillis();

        SyncResult syncResult = null;
        if (success) {
            syncResult = new SyncResult(SyncResult.SYNC_SUCCESS);
        } else {
            // A download failure takes precedence; a zip that downloaded but failed md5 on every
            // attempt leaves assembleSuc false, so it is reported as ASSEMBLE_FAIL.
            if (!downloadSuc) {
                syncResult = new SyncResult(SyncResult.DOWNLOAD_FAIL);
            } else if (!assembleSuc) {
                syncResult = new SyncResult(SyncResult.ASSEMBLE_FAIL);
            } else {
                syncResult = new SyncResult(SyncResult.FAIL_TO_SAVE);
            }
        }
        if (listener != null) {
            listener.onComplete(bundle.getBundleName(), success, syncResult);
        }

        //上传日志
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("bundle", bundle.getBundleName());
        paramMap.put("version", bundle.getVersion());
        paramMap.put("url", bundle.getUrl());
        paramMap.put("size", bundleSize);
        paramMap.put("downsuc", downloadSuc);
        paramMap.put("verifysuc", validateSuc);
        paramMap.put("assemblesuc", assembleSuc);
        paramMap.put("suc", success);
        paramMap.put("runloop", syncTimeEnd - syncTimeStart);
        if (!success) {
            paramMap.put("note", noteBuilder.toString());
            if (assembleException != null) {
                // The code is uploaded as a string here, while PresetBundleSyncTask uploads it as
                // an int.
                paramMap.put("errorcode", String.valueOf(assembleException.getErrorCode()));
                paramMap.put("errormsg", assembleException.getErrorMessage());
            }
        }
        StatUploader.getInstance().log("assembleBundle", paramMap);

        return success;
    }

    @Override
    public void onProgress(int progress, long speed, long totalSize) {
        if (listener != null) {
            listener.onProgress(bundle.getBundleName(), progress, speed, totalSize);
        }
    }

    /**
     * Returns false without hashing when the file is empty or no expected md5 is known; a null
     * hash throws, and doSync records that in the note as a failed attempt.
     */
    protected boolean verifyMd5(Bundle2 bundle, File file) throws Exception {
        if (file == null || bundle == null) {
            throw new IllegalArgumentException();
        }

        boolean isValid = false;
        if (file.length() > 0 && !TextUtils.isEmpty(bundle.getMd5())) {
            String md5 = Md5Utils.getMd5(file);
            if (md5 != null) {
                isValid = bundle.getMd5().equals(md5);
                if (!isValid) {
                    XmrnLog.logError("[down] fail to match " + bundle.getBundleName() + " md5, " + md5 + " / " + bundle.getMd5());
                }
            } else {
                throw new Exception("fail to verify file:" + file.getAbsolutePath());
            }
        }
        return isValid;
    }

}

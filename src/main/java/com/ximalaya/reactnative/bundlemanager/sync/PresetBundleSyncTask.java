/*
 * Installs a bundle shipped in the app's assets and records it in the database. It compares the
 * packaged bundle with the local bundle of the same name and, when an install is needed, unpacks
 * it through BundleAssembler.assemble and then saves it through BundleManager. The outcome goes to
 * the listener as a SyncResult, and when an install was attempted it is also sent to StatUploader
 * under "assemblePresetBundle".
 */
package com.ximalaya.reactnative.bundlemanager.sync;

import android.util.Log;

import com.ximalaya.reactnative.GlobalConfig;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundle.RnFileBundle;
import com.ximalaya.reactnative.bundlemanager.BundleManager;
import com.ximalaya.reactnative.bundlemanager.SyncListener;
import com.ximalaya.reactnative.bundlemanager.sources.StoreException;
import com.ximalaya.reactnative.services.statistics.StatUploader;

import java.io.File;
import java.util.HashMap;

/**
 * 安装Bundle，完成后写入数据库
 */
public class PresetBundleSyncTask extends SyncTask<RnFileBundle> {

    public PresetBundleSyncTask(RnFileBundle bundle, SyncListener listener, int priority) {
        super(bundle, listener, priority);
    }

    @Override
    public Boolean call() throws Exception {
        return doSync();
    }

    public Boolean doSync() {
        String bundleName = bundle.getBundleName();
        long syncTimeStart = System.currentTimeMillis();

        // Looks up the local bundle by name only, with no base-bundle case as in BundleSyncTask.
        Bundle2 localBundle = BundleManager.getInstance().getBundle(bundleName);
        boolean success = false;
        // 1、检查待安装的Bundle是否和本地Bundle一致或者比本地bundle老
        if (localBundle == null || !(localBundle.isNewerThan(bundle) || bundle.isSameBundle(localBundle))) {
            AssembleException ex = null;
            SyncResult result = null;
            StringBuilder noteBuilder = new StringBuilder();

            try {
                File bundleDir = new BundleAssembler(GlobalConfig.getApplication()).assemble(bundle);
                // A null result, from an empty asset path, or a missing directory gives
                // ASSEMBLE_FAIL with no exception, so no error code is uploaded.
                if (bundleDir == null || !bundleDir.exists()) {
                    result = new SyncResult(SyncResult.ASSEMBLE_FAIL);
                } else {
                    // success comes from saveBundle's return value; false gives FAIL_TO_SAVE
                    // without an exception.
                    success = BundleManager.getInstance().saveBundle(bundle);
                    result = new SyncResult(success ? SyncResult.SYNC_SUCCESS : SyncResult.FAIL_TO_SAVE);
                }

            } catch (AssembleException e) {
                ex = e;
                noteBuilder.append(e.getMessage());
                noteBuilder.append("\n");
                noteBuilder.append(Log.getStackTraceString(e));
                result = new SyncResult(SyncResult.ASSEMBLE_FAIL);
            } catch (StoreException e) {
                // A storage error is uploaded under the FAIL_TO_SAVE code, and any other exception
                // under PLACE_HOLDER.
                ex = new AssembleException(AssembleError.FAIL_TO_SAVE);
                noteBuilder.append(e.getMessage());
                noteBuilder.append("\n");
                noteBuilder.append(Log.getStackTraceString(e));
                result = new SyncResult(SyncResult.FAIL_TO_SAVE);
            } catch (Exception e) {
                ex = new AssembleException(AssembleError.PLACE_HOLDER);
                noteBuilder.append(e.getMessage());
                noteBuilder.append("\n");
                noteBuilder.append(Log.getStackTraceString(e));
                result = new SyncResult(SyncResult.ASSEMBLE_FAIL);
            }

            long syncTimeEnd = System.currentTimeMillis();

            if (listener != null) {
                listener.onComplete(bundleName, success, result);
            }

            //上传日志
            HashMap<String, Object> paramMap = new HashMap<>();
            paramMap.put("bundle", bundle.getBundleName());
            paramMap.put("version", bundle.getVersion());
            paramMap.put("suc", success);
            paramMap.put("runloop", syncTimeEnd - syncTimeStart);
            if (!success) {
                paramMap.put("note", noteBuilder.toString());
                if (ex != null) {
                    paramMap.put("errorcode", ex.getErrorCode());
                    paramMap.put("errormsg", ex.getErrorMessage());
                }
            }
            StatUploader.getInstance().log("assemblePresetBundle", paramMap);
        } else {
            success = true;
            if (listener != null) {
                listener.onComplete(bundleName, true, new SyncResult(SyncResult.BUNDLE_EXIST));
            }
        }
        return success;
    }
}

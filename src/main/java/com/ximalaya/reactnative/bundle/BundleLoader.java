/*
 * Decides how to open a module's bundle and reports each outcome through LoadCallback with a state
 * code. load weighs the cached bundle, the stored bundle from getBundle, the in-memory config and
 * the preset asset bundle, and either answers directly or hands off to ensureSynced. ensureSynced
 * waits for the config request when no in-memory config exists, and then syncBundle submits the
 * work to SyncExecutor and posts progress and results to the main thread. When a sync fails, an
 * available older bundle passed along as targetBundle may be offered instead.
 */
package com.ximalaya.reactnative.bundle;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ximalaya.reactnative.bundlemanager.BundleManager;
import com.ximalaya.reactnative.bundlemanager.SyncListener;
import com.ximalaya.reactnative.bundlemanager.sync.SyncExecutor;
import com.ximalaya.reactnative.bundlemanager.sync.SyncResult;
import com.ximalaya.reactnative.services.config.ConfigRequestCallback;
import com.ximalaya.reactnative.utils.ThreadUtils;
import com.ximalaya.reactnative.utils.XmrnLog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BundleLoader {

    /**
     * Created afresh on each load call. syncBundle's listeners post through it, so load must have
     * run before they fire.
     */
    private Handler mainHandler;
    private BundleManager bundleManager = BundleManager.getInstance();

    /**
     * 加载状态，取值为2的幂
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LoaderState {
    }

    public interface LoadCallback {
        /**
         * @param progress 可能是-1，外面应该关注bundle，state
         */
        void onStateChanged(Bundle2 bundle, @LoaderState int state, int progress, long speed, long totalSize);
    }

    /**
     * Needs a non-empty module name. The branches run in order: a cached bundle wins, then a
     * stored bundle whose config is absent or matches, then a config that differs from the stored
     * one, and last the preset asset path. A branch that cannot answer leaves remoteBundle null,
     * or set to an older usable bundle, before falling through to ensureSynced.
     */
    public void load(String moduleName, LoadCallback callback) {
        mainHandler = new Handler(Looper.getMainLooper());
        if (TextUtils.isEmpty(moduleName)) throw new IllegalArgumentException("bundle name cannot be null");
        Bundle2 remoteBundle = bundleManager.getBundle(moduleName);
        Bundle2 memoryBundle = bundleManager.getMemoryBundle(moduleName);
        Bundle2 assetBundle = bundleManager.getAssetBundle(moduleName);

        //如果加载过的无效了，本地删除，重新下载组件包
        if (bundleManager.isCached(moduleName)) {
            XmrnLog.logDebug("组件已经打开过!");
            Bundle2 targetBundle = bundleManager.getCachedBundle(moduleName);
            if (targetBundle.isAvailable()) {
                XmrnLog.logDebug("bundle存在直接进入！");
                callback.onStateChanged(targetBundle, 1, -1, -1, -1);
                return;
            }
            XmrnLog.logDebug("bundle文件损坏了，删除本地组件，重新下载组件包！");
            // Dropping the broken cache entry and clearing remoteBundle makes ensureSynced sync
            // afresh with no fallback bundle.
            bundleManager.evictBundle(moduleName);
            remoteBundle = null;
        } else if (remoteBundle != null && (memoryBundle == null || memoryBundle.isSameBundle(remoteBundle))) {
            XmrnLog.logDebug("组件没有打开过且没有正在同步操作!");
            if (remoteBundle.isAvailable()) {
                XmrnLog.logDebug("组件本地存在，直接进入组件" + remoteBundle.getFullPath());
                bundleManager.cacheBundle(remoteBundle);
                callback.onStateChanged(remoteBundle, 1, -1, -1, -1);
                return;
            }
            XmrnLog.logDebug("bundle文件损坏了，删除本地组件，重新下载组件包！");
            bundleManager.evictBundle(moduleName);
            remoteBundle = null;
        } else if (memoryBundle != null && !memoryBundle.isSameBundle(remoteBundle)) {
            //内存中的配置与本地版本不同
            if (remoteBundle != null && !memoryBundle.isForce()) {
                if (remoteBundle.isAvailable()) {
                    //非强制更新且本地历史版本可用，直接进入历史版本
                    XmrnLog.logDebug("有历史版本可以直接进入历史版本!");
                    callback.onStateChanged(remoteBundle, 512, 0, 0, 0);
                } else {
                    remoteBundle = null;
                }
            } else {
                callback.onStateChanged(null, 2, 0, 0, 0);
                remoteBundle = null;
            }
        } else {
            // A preset asset bundle is synced first. On success the resulting stored bundle is
            // cached and reported with state 1. Any failure, or a missing result, falls back to
            // ensureSynced with no fallback bundle.
            if (assetBundle != null) {
                //存在预置包，先同步预置包
                bundleManager.syncBundle(moduleName, new SyncListener() {

                    @Override
                    public void onProgress(String name, int progress, long speed, long totalSize) {

                    }

                    @Override
                    public void onComplete(String name, boolean success, SyncResult stateChangedEvent) {
                        if (success) {
                            Bundle2 bundle = bundleManager.getBundle(name);
                            if (bundle != null) {
                                bundleManager.cacheBundle(bundle);
                                callback.onStateChanged(bundle, 1, -1, -1, -1);
                            } else {
                                ensureSynced(name, callback, null);
                            }
                        } else {
                            ensureSynced(name, callback, null);
                        }
                    }
                });
                // Returns here because the listener above finishes the load itself.
                return;
            }
            remoteBundle = null;
        }

        ensureSynced(moduleName, callback, remoteBundle);
    }

    /**
     * When no config is in memory, this registers a ConfigRequestCallback and continues only after
     * it fires. Success reports state 4 and syncs. Failure offers an available targetBundle with
     * state 32768, or else reports 128.
     */
    private void ensureSynced(final String name, final LoadCallback callback, final Bundle2 targetBundle) {
        if (BundleManager.getInstance().getMemoryBundle(name) == null) {
            BundleManager.getInstance().setCallback(new ConfigRequestCallback() {

                @Override
                public void onRequestDone(boolean success) {
                    if (success) {
                        callback.onStateChanged(null, 4, 0, 0, 0);
                        syncBundle(name, callback, targetBundle);
                    } else {
                        XmrnLog.logDebug("同步失败了");
                        if (targetBundle != null && targetBundle.isAvailable()) {
                            callback.onStateChanged(targetBundle, 32768, -1, -1, -1);
                        } else {
                            callback.onStateChanged(null, 128, -1, -1, -1);
                        }
                    }
                }
            });

        } else {
            syncBundle(name, callback, targetBundle);
        }
    }

    private void syncBundle(final String name, final LoadCallback callback, final Bundle2 targetBundle) {
        final Bundle2 bundleInMemory = BundleManager.getInstance().getMemoryBundle(name);

        if (bundleInMemory == null) {
            callback.onStateChanged(null, 32, -1, -1, -1);
        }

        // Progress is forwarded with state 2 and its numbers. Each callback from this listener is
        // posted to mainHandler, so LoadCallback runs on the main thread.
        SyncExecutor.getInstance().submitPackage(bundleInMemory, new SyncListener() {

            @Override
            public void onProgress(final String name, final int progress, final long speed, final long totalSize) {
                XmrnLog.logDebug("bundle: " + name + " 进度同步: progress:" + progress + " totalBytes:" + totalSize);

                ThreadUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStateChanged(null, 2, progress, speed, totalSize);
                    }
                }, mainHandler);
            }

            @Override
            public void onComplete(final String name, boolean success, final SyncResult stateChangedEvent) {
                // On success the stored bundle is looked up again. A missing bundle gives 256. An
                // available one is cached and reported with state 1. One that is present but
                // unavailable gives 8.
                if (success) {
                    final Bundle2 bundle = bundleManager.getBundle(name);
                    if (bundle == null) {
                        XmrnLog.logDebug("同步完成,返回成功，但未找到组件包");
                        ThreadUtils.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onStateChanged(null, 256, -1, -1, -1);
                            }
                        }, mainHandler);
                    } else if (bundle.isAvailable()) {
                        XmrnLog.logDebug("同步完成,bundle 正常");
                        bundleManager.cacheBundle(bundle);
                        ThreadUtils.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onStateChanged(bundle, 1, -1, -1, -1);
                            }
                        }, mainHandler);
                    } else {
                        XmrnLog.logDebug("同步完成,bundle 入口丢失");
                        ThreadUtils.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onStateChanged(null, 8, -1, -1, -1);
                            }
                        }, mainHandler);
                    }

                } else {
                    ThreadUtils.post(new Runnable() {
                        @Override
                        public void run() {
                            // Maps the sync failure state to a loader code. The values 3, 6 and 7
                            // are matched as plain numbers, and any unlisted state maps to 256.
                            final int type;
                            switch (stateChangedEvent.getState()) {
                                case SyncResult.DOWNLOAD_FAIL:
                                    type = 1024;
                                    break;
                                case 3:
                                    XmrnLog.logDebug("同步失败了，准备重试");
                                    type = 16384;
                                    break;
                                case SyncResult.ASSEMBLE_FAIL:
                                case SyncResult.FAIL_TO_SAVE:
                                    XmrnLog.logDebug("同步失败了");
                                    type = 4096;
                                    break;
                                case 6:
                                    type = 64;
                                    break;
                                case 7:
                                    type = 32;
                                    break;
                                default:
                                    type = 256;
                                    XmrnLog.logDebug("同步失败了 default");
                                    break;
                            }
                            //准备重试时不进入历史版本
                            if (type == 16384 ||
                                    targetBundle == null || !targetBundle.isAvailable()) {
                                callback.onStateChanged(null, type, -1, -1, -1);
                            } else {
                                callback.onStateChanged(targetBundle, 32768, -1, -1, -1);
                            }
                        }
                    }, mainHandler);
                }
            }
        }, true);
    }
}

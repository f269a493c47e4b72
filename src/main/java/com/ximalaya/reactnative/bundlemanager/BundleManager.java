/*
 * Coordinates where app bundles come from: a debug-only external source, a database of installed
 * bundles, presets in the APK assets, and an in-memory list from the remote config. Lookups try
 * the debug source first, then the database, with the assets as fallback for the base bundle;
 * unusable database entries are evicted. A remote config request ends in onRequestDone, which
 * loads the server list into the memory source and queues downloads. installBundle unpacks a
 * downloaded file, records it, then prunes other version folders; a separate name cache decides
 * which extra version folder survives that pruning.
 */
package com.ximalaya.reactnative.bundlemanager;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ximalaya.reactnative.GlobalConfig;
import com.ximalaya.reactnative.bundle.BaseBundle2;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundle.RnFileBundle;
import com.ximalaya.reactnative.bundlemanager.sources.AssetBundleSource;
import com.ximalaya.reactnative.bundlemanager.sources.DatabaseBundleSource;
import com.ximalaya.reactnative.bundlemanager.sources.DefaultBundleSource;
import com.ximalaya.reactnative.bundlemanager.sources.MemoryBundleSource;
import com.ximalaya.reactnative.bundlemanager.sources.StoreException;
import com.ximalaya.reactnative.bundlemanager.sync.BundleAssembler;
import com.ximalaya.reactnative.bundlemanager.sync.SyncExecutor;
import com.ximalaya.reactnative.bundlemanager.sync.SyncResult;
import com.ximalaya.reactnative.services.config.ConfigManager;
import com.ximalaya.reactnative.services.config.ConfigRequestCallback;
import com.ximalaya.reactnative.utils.XmrnLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BundleManager implements ConfigRequestCallback
{
    /**
     * Set only in debug builds; when it is null, lookups go straight to the database.
     */
    private BundleRepository defaultSource;
    private BundleRepository databaseSource;
    private BundleRepository assetSource;
    /**
     * Holds the latest server config and is filled only after a successful config request.
     */
    private BundleRepository memorySource;
    /**
     * DatabaseBundleSource.deleteStaleFiles also reads this name cache, so the cached bundle's
     * version folder is kept on disk.
     */
    private BundleMap bundleCache;

    private Context context;
    /**
     * One-shot listener, cleared after the first onRequestDone.
     */
    private ConfigRequestCallback callback;

    /**
     * Class loading runs the constructor once, on the first getInstance call.
     */
    private static class InstanceHolder
    {
        private static final BundleManager instance = new BundleManager();
    }

    public static BundleManager getInstance()
    {
        return InstanceHolder.instance;
    }

    /**
     * GlobalConfig's application must be set before the first getInstance, because
     * AssetBundleSource dereferences the context.
     */
    private BundleManager()
    {
        context = GlobalConfig.getApplication();

        databaseSource = new DatabaseBundleSource(context);
        assetSource = new AssetBundleSource(context);
        memorySource = new MemoryBundleSource();

        if (GlobalConfig.isDebug())
        {
            defaultSource = new DefaultBundleSource();
        }

        bundleCache = new BundleMap();


        // Runs last because it reads both the database and asset sources built above.
        initBaseBundle();
    }

    /**
     * Returns null when neither source has the bundle; the assets are not consulted here,
     * getAssetBundle is for that.
     */
    public Bundle2 getBundle(String bundleName)
    {
        Bundle2 bundle = null;

        if (defaultSource != null)
        {
            bundle = defaultSource.getBundle(bundleName);

            if (bundle != null)
            {
                return bundle;
            }
        }

        bundle = databaseSource.getBundle(bundleName);

        // An entry that reports unavailable is dropped from both the name cache and the table, so
        // the next call does not return the same unusable record.
        if (bundle != null && !bundle.isAvailable())
        {
            evictBundle(bundleName);
            bundle = null;
        }
        return bundle;

    }

    public Bundle2 getMemoryBundle(String bundleName) {
        return memorySource.getBundle(bundleName);
    }

    public Bundle2 getAssetBundle(String bundleName) {
        return assetSource.getBundle(bundleName);
    }

    public BaseBundle2 getBaseBundle()
    {
        BaseBundle2 base = null;

        if (defaultSource != null)
        {
            base = defaultSource.getBase();

            if (base != null)
            {
                return base;
            }
        }

        base = databaseSource.getBase();

        // Example: a stored base that reports unavailable, or no stored base at all, falls back to
        // the APK preset base. The result can still be null if the asset config failed to load.
        if (base == null || !base.isAvailable())
        {
            base = assetSource.getBase();
        }

        return base;
    }

    public boolean saveBundle(Bundle2 bundle) throws StoreException
    {
        //the base bundle is kept in preferences, not in the bundle table
        if (bundle instanceof BaseBundle2)
        {
            // Also caches the base; setBase writes it to preferences unless it is an
            // AssetBaseBundle.
            databaseSource.setBase((BaseBundle2) bundle);
            return true;
        }
        // Returns false for a null bundle or one without JSON, and throws StoreException when the
        // row write fails.
        return databaseSource.saveBundle(bundle);
    }

    public Bundle2 getCachedBundle(String bundleName)
    {
        return bundleCache.get(bundleName);
    }

    public void cacheBundle(Bundle2 bundle)
    {
        bundleCache.put(bundle);
    }

    public boolean isCached(String bundleName)
    {
        return bundleCache.contains(bundleName);
    }

    /**
     * Removes the bundle from the name cache and the bundles table; its files on disk stay in
     * place.
     */
    public void evictBundle(String bundleName)
    {
        bundleCache.remove(bundleName);
        databaseSource.removeBundle(bundleName);
    }

    private void applyConfig(BundleConfig config)
    {
        BaseBundle2 base = config.getBase();
        List<Bundle2> business = config.getBusiness();
        memorySource.setBase(base);
        memorySource.setBundles(business);
    }

    private void syncServerBundles()
    {

        // Wraps the config's "data" array as {"business": [...]} so BundleConfig can parse it. No
        // "base" key is added, so config.getBase() is null here and only business bundles are
        // queued.
        JsonArray bundleArray = ConfigManager.getInstance().getJsonArray("data");
        try
        {
            JsonObject configObject = new JsonObject();
            configObject.add("business",bundleArray);
            BundleConfig config = new BundleConfig(configObject.toString());
            applyConfig(config);

            BaseBundle2 base = config.getBase();

            List<Bundle2> asyncList = new ArrayList<>();

            if (base != null)
            {
                asyncList.add(base);
            }
            if (config.getBusiness() != null)
            {
                asyncList.addAll(config.getBusiness());
            }

            if (asyncList.size() > 0)
            {
                // The whole list goes to SyncExecutor in one call; an empty list submits nothing.
                SyncExecutor.getInstance().submitAll(asyncList);
            }
        } catch (Exception e)
        {
            // Errors are logged and swallowed. A failure before applyConfig leaves the memory
            // source unchanged.
            XmrnLog.logErrorWithThrowable("---syncServerBundles---error---",e);
        }

    }

    public void cleanupStaleFiles(Bundle2 bundle)
    {
        databaseSource.deleteStaleFiles(bundle);
    }

    /**
     * Steps run in order and stop at the first failure: unpack, save the record, then delete other
     * version folders. A failed save therefore leaves the older folders in place.
     */
    public boolean installBundle(File source, Bundle2 target) throws Exception
    {
        BundleAssembler assembler = new BundleAssembler(context);
        boolean success = assembler.installPackage(source, target);

        if (success) {
            success = saveBundle(target);

            if (success) {
                cleanupStaleFiles(target);
            }
        }

        return success;
    }

    /**
     * Example: a preset that is not installed, or is newer than the installed copy, is submitted;
     * an equal or older preset is skipped, and null entries are ignored.
     */
    public void syncPresetBundles()
    {
        List<Bundle2> assets = assetSource.getBundles();

        if (assets != null)
        {
            // The asset source parses with the assets flag, so each entry is an RnFileBundle,
            // which the cast below relies on.
            for (Bundle2 b : assets)
            {
                if (b == null) continue;
                Bundle2 cached = databaseSource.getBundle(b.getBundleName());
                if (cached == null || b.isNewerThan(cached))
                {
                    //only sync when not installed or newer than the installed one
                    SyncExecutor.getInstance().submitPreset((RnFileBundle) b, null, false);
                }
            }
        }
    }

    /**
     * Forces a sync of a single preset by name through the final true argument. When no preset has
     * that name, the listener is told at once of failure with SyncResult code 6.
     */
    public void syncBundle(String name, SyncListener listener) {
        Bundle2 bundle = assetSource.getBundle(name);
        if (bundle != null) {
            SyncExecutor.getInstance().submitPreset((RnFileBundle) bundle, listener, true);
        } else if (listener != null) {
            listener.onComplete(name, false, new SyncResult(6));
        }
    }

    public void clearCache()
    {
        bundleCache.clear();
    }

    public void registerListener()
    {
        // ConfigManager reports back through onRequestDone on this instance.
        ConfigManager.getInstance().requestConfig(this);
    }

    /**
     * The callback is stored before the request starts so that onRequestDone can reach it.
     */
    public void setCallback(ConfigRequestCallback callback)
    {
        this.callback = callback;

        registerListener();
    }

    @Override
    public void onRequestDone(boolean success)
    {
        // Server bundles are parsed only on success, but the callback is told either way.
        if (success)
        {
            syncServerBundles();
        }
        if (callback != null)
        {
            callback.onRequestDone(success);
            callback = null;
        }
    }

    /**
     * Runs once, at construction. Example: a stored base that is unavailable, or older than an
     * available preset, is discarded, and setBase(null) then clears the preference so
     * getBaseBundle falls through to the preset. A base that is kept is written back as it was.
     */
    private void initBaseBundle()
    {
        BaseBundle2 base = databaseSource.getBase();
        BaseBundle2 preset = assetSource.getBase();

        if (base != null
            && (!base.isAvailable()
            || (preset != null && preset.isAvailable() && preset.isNewerThan(base))))
        {
            base = null;
        }

        databaseSource.setBase(base);

    }
}

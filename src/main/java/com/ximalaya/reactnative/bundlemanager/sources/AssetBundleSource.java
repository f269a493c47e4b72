/*
 * Read-only source for the bundles shipped in the APK assets. The first read parses "rn/rnconfig"
 * with the assets flag, so the base is an AssetBaseBundle and the business entries are
 * RnFileBundle; every write method does nothing. If loading fails, config stays null, the getters
 * return null, and the next call tries the load again.
 */
package com.ximalaya.reactnative.bundlemanager.sources;

import android.content.Context;
import android.text.TextUtils;

import com.ximalaya.reactnative.bundle.BaseBundle2;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundlemanager.BundleConfig;
import com.ximalaya.reactnative.bundlemanager.BundleRepository;
import com.ximalaya.reactnative.utils.IoUtils;
import com.ximalaya.reactnative.utils.XmrnLog;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public class AssetBundleSource implements BundleRepository
{
    private Context context;
    private BundleConfig config;

    public AssetBundleSource(Context context)
    {
        // Keeps the application context rather than the one passed in.
        this.context = context.getApplicationContext();
    }

    @Override
    public BaseBundle2 getBase()
    {
        ensureLoaded();
        if (config != null)
        {
            return config.getBase();
        }
        return null;
    }

    @Override
    public List<Bundle2> getBundles()
    {
        ensureLoaded();
        if (config != null)
        {
            return config.getBusiness();
        }
        return null;
    }

    @Override
    public Bundle2 getBundle(String name)
    {
        // Linear scan that returns the first entry with a matching name. Returns null for an empty
        // name, a failed load or no match.
        Bundle2 ret = null;

        if (!TextUtils.isEmpty(name))
        {
            List<Bundle2> bundles = getBundles();
            if (bundles != null)
            {
                for (Bundle2 b : bundles)
                {
                    if (name.equals(b.getBundleName()))
                    {
                        ret = b;
                        break;
                    }
                }
            }
        }

        return ret;
    }

    @Override
    public void setBase(BaseBundle2 base) { }

    @Override
    public void setBundles(List<Bundle2> bundles) { }

    @Override
    public boolean saveBundle(Bundle2 bundle) {
        return false;
    }

    @Override
    public void deleteStaleFiles(Bundle2 bundle) { }

    @Override
    public void removeBundle(String name) { }

    /**
     * Loads only while config is null, so a successful parse happens once and a failed one is
     * retried.
     */
    private void ensureLoaded()
    {
        if (config == null)
        {
            config = loadConfig();
        }
    }

    private BundleConfig loadConfig()
    {
        BundleConfig config = null;
        InputStream fis = null;
        try
        {
            // Builds the path "rn/rnconfig" with the platform file separator.
            fis = context.getAssets().open("rn" + File.separator + "rnconfig");
            config = new BundleConfig(IoUtils.readString(fis),true);
        } catch (Exception e)
        {
            // A missing file, an unreadable stream or bad JSON all end here: the error is logged
            // and null is returned.
            XmrnLog.logErrorWithThrowable("preset config parse failed!",e);
        }finally{
            // The stream is closed whether or not parsing succeeded.
            IoUtils.closeQuietly(fis);
        }
        return config;
    }
}

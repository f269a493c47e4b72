/*
 * Read-only source of external bundles, each built fresh on every lookup and returned only when
 * available. BundleManager creates it only in debug builds, where it takes priority over installed
 * bundles. Listing returns null, and every write does nothing.
 */
package com.ximalaya.reactnative.bundlemanager.sources;

import com.ximalaya.reactnative.bundle.BaseBundle2;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundle.ExternalBaseBundle;
import com.ximalaya.reactnative.bundle.ExternalBundle;
import com.ximalaya.reactnative.bundlemanager.BundleRepository;
import com.ximalaya.reactnative.utils.XmrnLog;

import java.util.List;

public class DefaultBundleSource implements BundleRepository
{
    @Override
    public BaseBundle2 getBase()
    {
        // A new instance is built on each call, so availability is checked again every time.
        ExternalBaseBundle base = new ExternalBaseBundle();
        if (base.isAvailable()) return base;
        return null;
    }

    @Override
    public List<Bundle2> getBundles() {
        return null;
    }

    @Override
    public Bundle2 getBundle(String name)
    {
        try
        {
            // Construction errors are logged by message and treated as not found.
            ExternalBundle bundle = new ExternalBundle(name);
            if(bundle.isAvailable())
            {
                return bundle;
            }
        } catch (Exception e)
        {
            XmrnLog.logError(e.getMessage());
        }
        return null;
    }

    @Override
    public void setBase(BaseBundle2 base) {

    }

    @Override
    public void setBundles(List<Bundle2> bundles) {

    }

    @Override
    public boolean saveBundle(Bundle2 bundle) {
        return false;
    }

    @Override
    public void deleteStaleFiles(Bundle2 bundle) { }

    @Override
    public void removeBundle(String name) {

    }
}

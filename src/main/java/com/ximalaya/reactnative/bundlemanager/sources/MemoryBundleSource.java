/*
 * Plain holder for a base bundle and a bundle list set from outside; BundleManager uses it for the
 * latest server config. It keeps the list reference it is given, and lookups scan that list. Write
 * methods other than the two setters do nothing.
 */
package com.ximalaya.reactnative.bundlemanager.sources;

import android.text.TextUtils;

import com.ximalaya.reactnative.bundle.BaseBundle2;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundlemanager.BundleRepository;

import java.util.List;

public class MemoryBundleSource implements BundleRepository
{
    private BaseBundle2 base;
    /**
     * Null until setBundles is called, and stays null when the server list was empty.
     */
    private List<Bundle2> bundles;

    @Override
    public BaseBundle2 getBase()
    {
        return base;
    }

    @Override
    public List<Bundle2> getBundles()
    {
        return bundles;
    }

    @Override
    public Bundle2 getBundle(String name)
    {
        // Returns the first entry whose name matches. Returns null for an empty name, a missing
        // list or no match.
        Bundle2 ret = null;

        if (!TextUtils.isEmpty(name) && bundles != null)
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

        return ret;
    }

    @Override
    public void setBase(BaseBundle2 base) {
        this.base = base;
    }

    @Override
    public void setBundles(List<Bundle2> bundles) {
        this.bundles = bundles;
    }

    @Override
    public boolean saveBundle(Bundle2 bundle) {
        return false;
    }

    @Override
    public void deleteStaleFiles(Bundle2 bundle) { }

    @Override
    public void removeBundle(String name) { }
}

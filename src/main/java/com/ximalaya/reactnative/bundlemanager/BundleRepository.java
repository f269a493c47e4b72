/*
 * Common contract for bundle sources. Read-only sources implement the write methods as no-ops and
 * return false from saveBundle.
 */
package com.ximalaya.reactnative.bundlemanager;

import com.ximalaya.reactnative.bundle.BaseBundle2;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundlemanager.sources.StoreException;

import java.util.List;

public interface BundleRepository
{
    BaseBundle2 getBase();

    List<Bundle2> getBundles();

    Bundle2 getBundle(String name);

    void setBase(BaseBundle2 base);

    void setBundles(List<Bundle2> bundles);

    boolean saveBundle(Bundle2 bundle) throws StoreException;

    void deleteStaleFiles(Bundle2 bundle);

    void removeBundle(String name);
}

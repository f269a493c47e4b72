/*
 * The shared base bundle, stored per version under __baseBundle in the data directory with the
 * fixed file name base.bundle. It is available when the file exists and its md5 equals the
 * configured one. Two base bundles count as the same when their versions match, whatever their
 * names.
 */
package com.ximalaya.reactnative.bundle;

import com.ximalaya.reactnative.GlobalConfig;
import com.ximalaya.reactnative.bundlemanager.sources.ConfigException;
import com.ximalaya.reactnative.utils.Md5Utils;

import java.io.File;

import org.json.JSONObject;

public class BaseBundle2 extends Bundle2 {

    protected int loadState;

    public BaseBundle2(JSONObject json) throws ConfigException {
        super(json);
    }

    public BaseBundle2(String name, String version, String entry, String url, String md5, boolean force) {
        super(name, version, entry, url, md5, force);
    }

    @Override
    public String getBundleName() {
        return "base.bundle";
    }

    @Override
    public String getFullPath() {
        return GlobalConfig.getDataDir() + File.separator + "__baseBundle" + File.separator + getVersion() + File.separator + getBundleName();
    }

    @Override
    public boolean isAvailable() {
        // Unlike the asset subclass, a result of -1 is checked again on every call, and only a
        // verified 1 is kept.
        if (loadState <= 0) {
            if (super.isAvailable()) {
                String md5 = Md5Utils.md5(new File(getFullPath()));
                // Hashes the whole file on each check. For example, a missing file fails
                // super.isAvailable and sets -1 without any hashing.
                loadState = getMd5().equals(md5) ? 1 : -1;
            } else {
                loadState = -1;
            }
        }
        return loadState == 1;
    }

    @Override
    public boolean isSameBundle(Bundle2 bundle) {
        if (bundle == null) {
            return false;
        }
        return getVersion().equals(bundle.getVersion());
    }

    /**
     * True when the other base is not this one, so what was built on it is out of date.
     */
    public boolean differsFrom(BaseBundle2 other) {
        return !isSameBundle(other);
    }
}

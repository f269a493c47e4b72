/*
 * A component bundle described by name, version, entry file, download url, md5, and force and
 * preload flags, read from JSON or passed in directly. Its files live under
 * dataDir/bundleName/version/, and the entry is appended to form the full path; both paths are
 * computed once and cached. Identity is name plus version, and newness comes from a dot-separated
 * version comparison.
 */
package com.ximalaya.reactnative.bundle;

import com.ximalaya.reactnative.GlobalConfig;
import com.ximalaya.reactnative.bundlemanager.sources.ConfigException;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 组件包
 */
public class Bundle2 {

    private boolean preload = true;
    private String bundleName;
    private String version;
    private String entry;
    private String url;
    private String md5;
    private String json;
    private String cachedPath;
    private boolean force; // 强制更新
    private String bundleDir;

    /**
     * version and md5 are required, and a missing one becomes a ConfigException. The other keys
     * fall back to null, false for force and true for preload.
     */
    public Bundle2(JSONObject json) throws ConfigException {
        try {
            bundleName = json.optString("bundleName", null);
            version = json.getString("version");
            entry = json.optString("entry", null);
            url = json.optString("url", null);
            md5 = json.getString("md5");
            force = json.optBoolean("force", false);
            preload = json.optBoolean("preload", true);
            this.json = json.toString();
        } catch (JSONException e) {
            throw new ConfigException(e);
        }
    }

    public Bundle2(String bundleName, String version, String entry, String url, String md5, boolean force) {
        this(bundleName, version, entry, url, md5, force, true);
    }

    public Bundle2(String bundleName, String version, String entry,
                   String url, String md5, boolean force, boolean preload) {
        this.bundleName = bundleName;
        this.version = version;
        this.entry = entry;
        this.url = url;
        this.md5 = md5;
        this.force = force;
        this.preload = preload;
    }

    public String getBundleName() {
        return bundleName;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Built from getBundleDir() plus entry on the first call and then cached, so subclass
     * overrides of getBundleDir are used here as well.
     */
    public String getFullPath() {
        if (cachedPath == null) {
            cachedPath = getBundleDir() + entry;
        }
        return cachedPath;
    }

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }

    public String getJson() {
        return json;
    }

    public boolean isForce() {
        return force;
    }

    public boolean isPreload() {
        return preload;
    }

    public boolean isAvailable() {
        return new File(getFullPath()).exists();
    }

    public String getBundleDir() {
        if (bundleDir == null) {
            // Ends with a separator so the entry can be appended directly, e.g.
            // dataDir/home/1.2.0/ plus index.bundle.
            bundleDir = GlobalConfig.getDataDir() + File.separator + bundleName + File.separator + version + File.separator;
        }
        return bundleDir;
    }

    public boolean isSameBundle(Bundle2 bundle) {
        if (bundle == null) {
            return false;
        }
        // Requires this bundle's name and version to be non-null, since equals is called on them.
        return bundleName.equals(bundle.bundleName) && version.equals(bundle.version);
    }

    /**
     * A null argument counts as older, so any bundle is newer than nothing.
     */
    public boolean isNewerThan(Bundle2 bundle) {
        if (bundle == null) {
            return true;
        }

        return compareVersion(getVersion(), bundle.getVersion()) > 0;
    }

    /**
     * Compares segment by segment as integers and falls back to string comparison when a segment
     * is not a number. A null version ranks lowest. If all shared segments tie, the version with
     * more segments wins. For example, 1.10 vs 1.9 gives 10 > 9 and returns 1. 1.2 vs 1.2.0 ties
     * on two segments and returns -1. 1.a vs 1.b returns the compareTo result, -1.
     */
    private int compareVersion(String v1, String v2) {
        if (v1 == null && v2 == null) {
            return 0;
        }

        if (v1 == null) {
            return -1;
        }

        if (v2 == null) {
            return 1;
        }

        String[] sv1 = v1.split("\\.");
        String[] sv2 = v2.split("\\.");
        int v1l = sv1.length;
        int v2l = sv2.length;
        for (int i = 0, l = Math.min(v1l, v2l); i < l; i++) {
            try {
                int s1 = Integer.parseInt(sv1[i]);
                int s2 = Integer.parseInt(sv2[i]);
                if (s1 > s2) {
                    return 1;
                } else if (s1 < s2) {
                    return -1;
                }
            } catch (Exception ignored) {
                int c = sv1[i].compareTo(sv2[i]);
                if (c != 0) {
                    return c;
                }
            }
        }
        return v1l > v2l ? 1 : (v1l < v2l ? -1 : 0);
    }
}

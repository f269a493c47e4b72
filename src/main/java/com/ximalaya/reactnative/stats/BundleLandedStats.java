/*
 * Collects bundle name, version and an error-framework flag through setters. Each reportSuccess or
 * reportFailure call then uploads one bundleLanded event, and failure events also carry the flag
 * and the message. After each upload the framework flag is cleared, while name, version and
 * message are kept.
 */
package com.ximalaya.reactnative.stats;

import com.ximalaya.reactnative.services.statistics.StatUploader;

import java.util.HashMap;

/**
 * 组件的着陆情况: JSBundle的名字，版本，是否成功，错误信息（是否为JS框架错误）
 */
public class BundleLandedStats {

    private String bundleName;
    private String version;
    private boolean errorFramework;
    private String errorMsg;

    public void setBundleName(String bundleName) {
        this.bundleName = bundleName;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setErrorFramework(boolean errorFramework) {
        this.errorFramework = errorFramework;
    }

    public void reportSuccess() {
        report(true);
    }

    public void reportFailure(String errorMsg) {
        this.errorMsg = errorMsg;
        report(false);
    }

    /**
     * Clears only errorFramework. errorMsg stays until the next reportFailure overwrites it, and
     * success events never include it.
     */
    public void reset() {
        this.errorFramework = false;
    }

    private void report(boolean success) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("bundle", bundleName);
        map.put("version", version);
        if (!success) {
            map.put("errorframework", errorFramework);
            map.put("errormsg", errorMsg);
        }

        map.put("suc", success);

        StatUploader.getInstance().log("bundleLanded", map);

        reset();
    }
}

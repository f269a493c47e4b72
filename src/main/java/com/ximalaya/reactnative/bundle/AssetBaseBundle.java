package com.ximalaya.reactnative.bundle;

import com.ximalaya.reactnative.GlobalConfig;
import com.ximalaya.reactnative.bundlemanager.sources.ConfigException;
import com.ximalaya.reactnative.utils.IoUtils;
import com.ximalaya.reactnative.utils.Md5Utils;
import com.ximalaya.reactnative.utils.XmrnLog;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

public class AssetBaseBundle extends BaseBundle2 {

    private String fileName;

    public AssetBaseBundle(JSONObject json) throws ConfigException {
        super(json);
        fileName = json.optString("file", null);
    }

    @Override
    public String getFullPath() {
        return "assets://" + getAssetPath();
    }

    @Override
    public boolean isAvailable() {
        // Only the unchecked state 0 triggers a read. A match sets 1 and a mismatch sets -1 for
        // good. An exception leaves 0, so the next call reads the asset again.
        if (loadState == 0) {
            InputStream inputStream = null;
            try {
                inputStream = GlobalConfig.getApplication().getAssets().open(getAssetPath());
                byte[] bytes = IoUtils.readBytes(inputStream);
                String md5 = Md5Utils.md5(bytes);
                loadState = getMd5().equals(md5) ? 1 : -1;
            } catch (Exception e) {
                XmrnLog.logErrorWithThrowable("valid base bundle from assets error", e);
            } finally {
                IoUtils.closeQuietly(inputStream);
            }
        }

        return loadState == 1;
    }

    private String getAssetPath() {
        return "rn" + File.separator + fileName;
    }
}

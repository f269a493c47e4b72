/*
 * A Bundle2 that also reads a file name from the config's file key and exposes it as a path
 * relative to an rn folder, e.g. file main.js gives rn/main.js.
 */
package com.ximalaya.reactnative.bundle;

import com.ximalaya.reactnative.bundlemanager.sources.ConfigException;

import java.io.File;

import org.json.JSONObject;

public class RnFileBundle extends Bundle2 {

    private String fileName;

    public RnFileBundle(JSONObject json) throws ConfigException {
        super(json);
        fileName = json.optString("file", null);
    }

    public String getRelativePath() {
        return "rn" + File.separator + fileName;
    }
}

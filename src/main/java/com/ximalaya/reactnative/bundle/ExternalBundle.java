/*
 * A per-module bundle read from Downloads/xmrn/<name>/, with entry index.unbundle.bundle and the
 * fixed version 10000.0.0. getBundleDir returns null unless external storage is mounted and the
 * xmrn folder exists, and isNewerThan returns true for every argument.
 */
package com.ximalaya.reactnative.bundle;

import android.os.Environment;

import com.ximalaya.reactnative.bundlemanager.sources.ConfigException;

import java.io.File;

public class ExternalBundle extends Bundle2 {

    public ExternalBundle(String name) throws ConfigException {
        super(name, "10000.0.0", "index.unbundle.bundle", null, "", true);
    }

    @Override
    public String getBundleDir() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }

        final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "xmrn/");
        if (file.exists() && file.isDirectory()) {
            // Ends with a separator because Bundle2.getFullPath appends the entry directly.
            return file.getAbsolutePath() + File.separator + getBundleName() + File.separator;
        }

        return null;
    }

    @Override
    public boolean isNewerThan(Bundle2 bundle) {
        return true;
    }
}

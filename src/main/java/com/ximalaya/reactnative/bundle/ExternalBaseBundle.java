/*
 * A base bundle read from an xmrn folder in the public Downloads directory, with the fixed version
 * 10000.0.0 and an empty md5. Its path resolves only when external storage is mounted and the
 * folder exists. Availability is just file existence, and isNewerThan returns true for every
 * argument.
 */
package com.ximalaya.reactnative.bundle;

import android.os.Environment;

import java.io.File;

public class ExternalBaseBundle extends BaseBundle2 {

    public ExternalBaseBundle() {
        super("base.bundle", "10000.0.0", "base.bundle", null, "", true);
    }

    @Override
    public String getBundleDir() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }

        final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "xmrn/");
        if (file.exists() && file.isDirectory()) {
            return file.getAbsolutePath();
        }

        return null;
    }

    @Override
    public String getFullPath() {
        return getBundleDir() + File.separator + getBundleName();
    }

    @Override
    public boolean isAvailable() {
        File baseBundle = new File(getFullPath());
        return baseBundle.exists();
    }

    @Override
    public boolean isNewerThan(Bundle2 bundle) {
        return true;
    }
}

/*
 * Turns a bundle zip into an installed bundle directory. The zip is unpacked into a uniquely named
 * directory under the app's tmp folder and then renamed onto the bundle's own directory, so a
 * half-written unzip never sits at the target path. assemble does this for a zip read from assets,
 * first copying it to tmp and checking its md5. installPackage does it for a zip already on disk,
 * or moves the file as is for a BaseBundle2. Every failure throws an AssembleException whose code
 * names the failing step, and temp files are removed on both success and failure.
 */
package com.ximalaya.reactnative.bundlemanager.sync;

import android.content.Context;
import android.text.TextUtils;

import com.ximalaya.reactnative.bundle.BaseBundle2;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundle.RnFileBundle;
import com.ximalaya.reactnative.utils.FileUtils;
import com.ximalaya.reactnative.utils.IoUtils;
import com.ximalaya.reactnative.utils.Md5Utils;
import com.ximalaya.reactnative.utils.XmrnLog;
import com.ximalaya.reactnative.utils.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * 解压，校验，重命名，copy到temp目录
 */
public class BundleAssembler {
    private Context context;
    /**
     * temp目录
     */
    private File tempDir;

    /**
     * tempDir is the "tmp" entry under the app's files directory; it is not created here, so
     * writing into it depends on the directory already existing.
     */
    public BundleAssembler(Context context) {
        this.context = context;
        tempDir = new File(context.getFileStreamPath("tmp").getAbsolutePath());
    }

    /**
     * 解压assets文件夹中的Zip包
     */
    public File assemble(RnFileBundle bundle) throws AssembleException{
        // An empty relative path returns null rather than throwing; PresetBundleSyncTask treats a
        // null result as ASSEMBLE_FAIL.
        if (bundle == null) throw new IllegalArgumentException();

        long start = System.nanoTime();
        String assetPath = bundle.getRelativePath();
        if(TextUtils.isEmpty(assetPath)){
            XmrnLog.logDebug("assemble cost " + ((System.nanoTime() - start) / 1000000f) + " ms");
            return null;
        }
        File targetFile = null;

        String bundleName = bundle.getBundleName();
        String version = bundle.getVersion();

        Random random = new Random(System.currentTimeMillis());
        // nextInt(0xF000) gives 0 to 0xEFFF, and adding 0x1000 gives 0x1000 to 0xFFFF, so the
        // suffix is always four hex digits: 0 gives "1000", 0xEFFF gives "ffff".
        String hash = Integer.toHexString(random.nextInt(0xF000)+0x1000);
        File tempBundleFile = new File(tempDir, bundleName+"." + hash);

        targetFile = getTargetFile(bundle);

        // The unzip directory is emptied and recreated so the archive is unpacked into a directory
        // holding nothing else.
        File tempUnzipDir = createTempFile(bundleName, version);

        FileUtils.silentlyDelete(tempUnzipDir);
        tempUnzipDir.mkdirs();

        // Any old target is removed before the rename, because renaming a directory onto an
        // existing path can fail; when it is absent, its parent is created so the rename has
        // somewhere to land.
        if (targetFile.exists()) {
            FileUtils.silentlyDelete(targetFile);
        } else {
            File parent = targetFile.getParentFile();
            if (parent != null) {
                //矫正目录
                parent.mkdirs();
            }
        }

        FileOutputStream zipOutput = null;
        InputStream assetInput = null;
        try {
            zipOutput = new FileOutputStream(tempBundleFile);
            assetInput = context.getAssets().open(assetPath);
            IoUtils.copy(assetInput, zipOutput);
        } catch (IOException e) {
            FileUtils.silentlyDelete(tempBundleFile);
            FileUtils.silentlyDelete(targetFile);
            FileUtils.silentlyDelete(tempUnzipDir);

            XmrnLog.logErrorWithThrowable("read big file to temp dir failed", e);
            throw new AssembleException(AssembleError.COPY_FAIL, "read big file to temp dir failed"+'\n'+e.getMessage());
        } finally {
            IoUtils.closeQuietly(zipOutput);
            IoUtils.closeQuietly(assetInput);
        }
        try {
            FileUtils.silentlyDelete(tempUnzipDir);
            tempUnzipDir.mkdirs();

            // The copied zip must match the bundle's expected md5 before it is unpacked; on a
            // mismatch it is deleted and VALIDATE_FAIL is thrown.
            if (!bundle.getMd5().equals(Md5Utils.getMd5(tempBundleFile))) {
                FileUtils.silentlyDelete(tempBundleFile);
                throw new AssembleException(AssembleError.VALIDATE_FAIL, "invalid md5！！！");
            }

            try {
                ZipUtils.unzip(tempBundleFile.getAbsolutePath(), tempUnzipDir.getAbsolutePath());
            } catch (IOException e) {
                XmrnLog.logDebug("unzip error");
                throw new AssembleException(AssembleError.UNZIP_FAIL, e.getMessage());
            }

            // The rename is the step that puts the files in place: until it succeeds, the target
            // path holds nothing.
            if (!tempUnzipDir.renameTo(targetFile)) {
                XmrnLog.logDebug("unzip succeed, but rename bundle: " + bundleName + "(" + version + ") failed");
                FileUtils.silentlyDelete(targetFile);
                throw new AssembleException(AssembleError.RENAME_FAIL, "rename " + tempUnzipDir.getAbsolutePath() + " --> " + targetFile.getAbsolutePath() + " failed");
            }
            XmrnLog.logDebug("unzip and rename preset bundle: " + bundleName + "(" + version + ") success");

            // isAvailable is checked only after the rename, so it inspects the installed
            // directory; if it fails, the target is deleted and BUNDLE_ENTRY_LOST is thrown.
            if (!bundle.isAvailable()) {
                XmrnLog.logDebug("unzip and rename succeed, but validate: " + bundleName + "(" + version + ") failed");
                FileUtils.silentlyDelete(targetFile);
                throw new AssembleException(AssembleError.BUNDLE_ENTRY_LOST);
            }

            XmrnLog.logDebug("validate bundle: " + bundleName + "(" + version + ") success");
        } finally {
            // Runs on every outcome of the block above; after a successful rename the unzip
            // directory no longer exists, so deleting it does nothing.
            XmrnLog.logDebug("delete temp file: " + tempUnzipDir.getAbsolutePath());
            FileUtils.silentlyDelete(tempUnzipDir);

            XmrnLog.logDebug("delete temp file: " + tempBundleFile.getAbsolutePath());
            FileUtils.silentlyDelete(tempBundleFile);
        }

        return targetFile;
    }

    /**
     * Moves src straight to the bundle's full path with no unzip: the parent directory is removed
     * when possible, recreated, and the result of the rename is returned.
     */
    public synchronized boolean renameToPath(File src , BaseBundle2 bundle){
        File target = new File(bundle.getFullPath());
        File destParentDir=target.getParentFile();
        if(destParentDir.exists())
            destParentDir.delete();
        destParentDir.mkdirs();
        return src.renameTo(target);
    }

    /**
     * 安装：从临时目录rename到Bundle目录
     * @throws AssembleException
     */
    public synchronized boolean installPackage(File file, Bundle2 bundle) throws AssembleException {
        if (file == null) {
            throw new AssembleException(AssembleError.ZIP_NOT_EXIST);
        }
        if (bundle instanceof BaseBundle2){
            return renameToPath(file, (BaseBundle2) bundle);
        }

        boolean isSuccess = false;
        String bundleName = bundle.getBundleName();
        String version = bundle.getVersion();
        File targetFile = getTargetFile(bundle);

        if (targetFile.exists()) {
            FileUtils.silentlyDelete(targetFile);
        } else {
            File parent = targetFile.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
        }

        File tempUnzipDir = createTempFile(bundleName, version);
        FileUtils.silentlyDelete(tempUnzipDir);
        tempUnzipDir.mkdirs();

        try {
            FileUtils.silentlyDelete(tempUnzipDir);
            tempUnzipDir.mkdirs();

            try {
                ZipUtils.unzip(file.getAbsolutePath(), tempUnzipDir.getAbsolutePath());
            } catch (IOException e) {
                throw new AssembleException(AssembleError.UNZIP_FAIL, e.getMessage());
            }
            XmrnLog.logDebug("unzip comp package: " + bundleName + "(" + bundle.getVersion() + ") success");

            if (!tempUnzipDir.renameTo(targetFile)) {
                throw new AssembleException(AssembleError.RENAME_FAIL, "rename " + tempUnzipDir.getAbsolutePath() + " --> " + targetFile.getAbsolutePath() + " failed");
            }
            XmrnLog.logDebug("rename from " + tempUnzipDir.getAbsolutePath() + " --> " + targetFile.getAbsolutePath() + " succeed");

            // isSuccess turns true only here, so the finally block deletes the target after any
            // failure, including a failed unzip or rename.
            isSuccess = bundle.isAvailable();
            if (!isSuccess) {
                throw new AssembleException(AssembleError.BUNDLE_ENTRY_LOST);
            }
        } finally {
            FileUtils.silentlyDelete(tempUnzipDir);
            if (!isSuccess) {
                FileUtils.silentlyDelete(targetFile);
            }
        }
        return isSuccess;
    }

    /**
     * Builds name.version.hash under tmp without creating it; for example "home", "2.0" and suffix
     * "1a2b" give tmp/home.2.0.1a2b.
     */
    public File createTempFile(String bundleName , String version){
        Random random = new Random(System.currentTimeMillis());
        String hash = Integer.toHexString(random.nextInt(0xF000)+0x1000);
        return new File(tempDir, bundleName+"."+version+"."+hash);
    }

    /**
     * Returns null for a null bundle; otherwise the bundle's own directory, which assemble and
     * installPackage use as the rename target.
     */
    public File getTargetFile(Bundle2 bundle){
        if(bundle==null)return null;
        return new File(bundle.getBundleDir());
    }

}

/*
 * Downloads a bundle's URL over HttpURLConnection into a file with a random suffix, inside the
 * app's private "tmp" directory, and reports percentage and speed to an optional listener as bytes
 * arrive. download blocks and runs on the caller's thread. Interrupting that thread stops the copy
 * loop, and the interrupt surfaces as an InterruptedIOException. On any exception the partial file
 * is deleted and the exception is rethrown, so a File is returned only after the stream reached
 * its end. Streams and the connection are closed in the finally block on both paths.
 */
package com.ximalaya.reactnative.bundlemanager.sync;

import android.os.SystemClock;

import com.ximalaya.reactnative.GlobalConfig;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.utils.FileUtils;
import com.ximalaya.reactnative.utils.XmrnLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * 文件下载工具
 *
 */
public class FileDownloader2 {

    /**
     * Resolved once when the class initializes, so GlobalConfig must already hold the Application
     * before FileDownloader2 is first touched.
     */
    private static final String tempPath = GlobalConfig.getApplication().getFileStreamPath("tmp").getAbsolutePath();
    private File tempDir;

    public FileDownloader2() {
        tempDir = new File(tempPath);

    }

    public File download(Bundle2 bundle, ProgressListener listener) throws Exception {
        InputStream is = null;
        FileOutputStream os = null;
        HttpURLConnection connection = null;
        boolean success = false;
        // nextInt(0xF000) gives 0 to 0xEFFF, and adding 0x1000 shifts that to 0x1000 to 0xFFFF, so
        // the hex suffix always has four digits: 0 becomes "1000" and 0xEFFF becomes "ffff".
        String fileName = Integer.toHexString(new Random(System.currentTimeMillis()).nextInt(0xF000) + 0x1000);
        File file = new File(tempDir, bundle.getVersion() + "." + fileName);
        // The mkdirs result is not checked; if the directory is still missing, the
        // FileOutputStream constructor throws and the failure path runs.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        try {
            String host = new URL(bundle.getUrl()).getHost();
            connection = (HttpURLConnection) new URL(bundle.getUrl()).openConnection();
            // Asks the server not to compress the body, so the bytes read are the file bytes and
            // the content length matches what the loop counts.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Host", host);
            try {
                connection.getRequestProperties();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // A connect or read that stalls for 15 seconds throws a SocketTimeoutException, which
            // goes through the catch block, so the partial file is deleted.
            connection.setConnectTimeout(15 * 1000);
            connection.setReadTimeout(15 * 1000);
            connection.connect();
            is = connection.getInputStream();
            // getContentLength returns -1 when the response gives no length.
            int totalLength = connection.getContentLength();

            if (totalLength == -1) {
                // unknown length: assume 1 MB for progress reporting
                totalLength = (1 << 20);
            }
            os = new FileOutputStream(file);

            byte[] buffer = new byte[4096];
            int len = 0;
            // A float, so the progress and speed divisions below are done in floating point rather
            // than integer division.
            float currLength = 0;
            long startTime = SystemClock.elapsedRealtime();
            // The interrupt flag is checked before each 4 KB read, so cancellation takes effect
            // between chunks, not in the middle of a blocking read.
            while (!Thread.currentThread().isInterrupted()) {
                len = is.read(buffer, 0, buffer.length);
                if (len == -1) {
                    break;
                }
                os.write(buffer, 0, len);
                currLength += len;
                if (listener != null) {
                    long now = SystemClock.elapsedRealtime();
                    // Bytes per millisecond, truncated to a long, then scaled to bytes per second.
                    // For example, 3000 bytes after 2 ms gives 1500 * 1000 = 1,500,000. The max
                    // with 1 avoids dividing by zero on the first chunk.
                    long speed = (long) (currLength / Math.max(1, now - startTime)) * 1000;
                    // Float division, so 524288 of 1048576 bytes reports 50; a body past the 1 MB
                    // guess stays at 100.
                    listener.onProgress(Math.min(100, (int) (currLength / totalLength * 100)), speed, totalLength);
                }
            }
            // An interrupt ends the loop early; throwing here keeps success false, so the finally
            // block deletes the incomplete file.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException();
            }
            if (listener != null) {
                // Sends a final 100 with speed 0, even when the total was the 1 MB guess.
                listener.onProgress(100, 0, totalLength);
            }
            success = true;
            XmrnLog.logDebug("[down] download success: " + bundle.getBundleName() + " from " + bundle.getUrl());
        } catch (Exception e) {
            XmrnLog.logErrorWithThrowable("[down] fail to download: " + bundle.getBundleName() + " from " + bundle.getUrl(), e);
            throw e;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            // success is set only after the whole body is written, so every exception path removes
            // the file before rethrowing.
            if (!success) {
                // if error, delete partial files
                FileUtils.deleteFile(file);
            }
        }
        return file;
    }

    public interface ProgressListener {
        /**
         * progress is a percentage, speed is in bytes per second, and
         * totalSize is the content length or the 1 MB fallback.
         */
        void onProgress(int progress, long speed, long totalSize);
    }
}

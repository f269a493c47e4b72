/*
 * Extracts each entry of a zip file into a destination directory. It resolves every target to a
 * canonical path and throws IOException for any entry that would land outside that directory.
 * Directory entries create folders, replacing a plain file in the way, while file entries replace
 * any existing file and stream the entry bytes out. Entries written before a rejected one stay on
 * disk.
 */
package com.ximalaya.reactnative.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    /**
     * 解压zip文件至destDir目录
     * @param absolutePath zip文件路径
     * @param destDir 目标文件输出路径
     * @throws IOException
     */
    public static void unzip(String absolutePath, String destDir) throws IOException {

        ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(absolutePath));
        ZipEntry zipEntry;
        // entries must stay inside destDir
        String destPath = new File(destDir).getCanonicalPath();

        try {
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String zipEntryName = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    // Removes the trailing separator of a directory entry name; for example,
                    // "a/b/" becomes "a/b".
                    String tempName = zipEntryName.substring(0, zipEntryName.length()-1);
                    File file = new File(destDir + File.separator + tempName);
                    String filePath = file.getCanonicalPath();
                    // A directory entry may resolve to destDir itself, but anything else must
                    // start with destDir plus a separator, so a sibling such as "/dest2" does not
                    // pass for "/dest".
                    if (!filePath.equals(destPath) && !filePath.startsWith(destPath + File.separator)) {
                        zipInputStream.close();
                        throw new IOException("Illegal zip entry: " + zipEntryName);
                    }
                    if (file.exists() && !file.isDirectory()) {
                        file.delete();
                    }
                    file.mkdirs();

                } else {
                    File file = new File(destDir + File.separator + zipEntryName);
                    // Unlike a directory entry, a file entry may not resolve to destDir itself.
                    if (!file.getCanonicalPath().startsWith(destPath + File.separator)) {
                        zipInputStream.close();
                        throw new IOException("Illegal zip entry: " + zipEntryName);
                    }
                    // Parent folders are created here because a file entry can arrive before its
                    // directory entry, or without one.
                    file.getParentFile().mkdirs();

                    if (file.exists()) {
                        FileUtils.delete(file);
                    }
                    file.createNewFile();
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        byte[] temp = new byte[1024];
                        int i;
                        // ZipInputStream.read returns -1 at the end of the current entry, so this
                        // loop copies exactly one entry.
                        while ((i = zipInputStream.read(temp)) != -1) {
                            out.write(temp, 0, i);
                            out.flush();
                        }
                    } finally {
                        out.close();
                    }
                }
            }
        } finally {
            zipInputStream.close();
        }
    }
}

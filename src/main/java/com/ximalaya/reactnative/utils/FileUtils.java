package com.ximalaya.reactnative.utils;

import java.io.File;

/**
 * Deletes files and folders (folders with their contents). Never throws; a failed delete leaves
 * what it could not remove.
 */
public class FileUtils {

    public static void deleteRecursively(File file) {
        if (file == null) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    public static void silentlyDelete(File file) {
        try {
            deleteRecursively(file);
        } catch (Exception ignored) {
        }
    }

    public static void deleteFile(File file) {
        silentlyDelete(file);
    }

    public static void delete(File file) {
        silentlyDelete(file);
    }
}

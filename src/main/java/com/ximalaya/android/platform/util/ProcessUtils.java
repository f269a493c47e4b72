/*
 * Tells whether the calling code runs in the app's main process. It finds the current pid among
 * the running app processes and compares that process's name with the package name.
 */
package com.ximalaya.android.platform.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * function: 用于判断当前进程是否为主进程
 */
public class ProcessUtils {

    /**
     * 判断是否为主进程
     *
     * @param context 上下文
     */
    public static boolean isMainProcess(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String processName = null;
        List<ActivityManager.RunningAppProcessInfo> infoList = null;
        // If the query throws or returns null, processName stays null and the method returns
        // false.
        try {
            infoList = manager.getRunningAppProcesses();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (infoList != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : infoList) {
                if (processInfo.pid == pid) {
                    processName = processInfo.processName;
                    break;
                }
            }
        }

        return context.getPackageName().equals(processName);
    }
}

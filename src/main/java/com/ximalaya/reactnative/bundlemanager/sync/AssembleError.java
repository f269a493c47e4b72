/*
 * Defines the integer error codes raised when a bundle zip is copied, checked, unzipped, renamed
 * or saved, and maps each code to a short Chinese message used in logs and stat uploads.
 */
package com.ximalaya.reactnative.bundlemanager.sync;

public class AssembleError {
    /**
     * Used by both sync tasks when an unexpected exception is caught during install; describe has
     * no case for it, so it reads as 未知错误.
     */
    public static final int PLACE_HOLDER = -1;
    /**
     * 错误码：zip包复制失败
     */
    public static final int COPY_FAIL = 1;
    /**
     * 错误码：zip包校验失败
     */
    public static final int VALIDATE_FAIL = 2;
    /**
     * 错误码：解压失败
     */
    public static final int UNZIP_FAIL = 3;
    /**
     * 错误码：bundle入口文件丢失
     */
    public static final int BUNDLE_ENTRY_LOST = 4;
    /**
     * 错误码：解压成功，从临时目录rename到目标目录失败
     */
    public static final int RENAME_FAIL = 5;
    /**
     * 错误码：zip包不存在
     */
    public static final int ZIP_NOT_EXIST = 6;
    /**
     * 错误码：保存到数据库失败
     */
    public static final int FAIL_TO_SAVE = 7;

    /**
     * 错误描述
     */
    public static String describe(@Error int code) {
        // Any code without a case, including PLACE_HOLDER and unknown values, falls to the default
        // branch, so the result is never empty.
        String errorMsg = "";

        switch (code) {
            case COPY_FAIL:
                errorMsg = "zip包复制失败";
                break;
            case VALIDATE_FAIL:
                errorMsg = "zip包校验失败";
                break;
            case UNZIP_FAIL:
                errorMsg = "解压失败";
                break;
            case BUNDLE_ENTRY_LOST:
                errorMsg = "bundle入口文件丢失";
                break;
            case RENAME_FAIL:
                errorMsg = "解压后重命名失败";
                break;
            case ZIP_NOT_EXIST:
                errorMsg = "zip包不存在";
                break;
            case FAIL_TO_SAVE:
                errorMsg = "保存到数据库失败";
                break;
            default:
                errorMsg = "未知错误";
        }

        return errorMsg;
    }


    /**
     * Declared with no target, retention or list of allowed values, so it only marks that an int
     * holds one of these codes and checks nothing.
     */
    public @interface Error {}
}

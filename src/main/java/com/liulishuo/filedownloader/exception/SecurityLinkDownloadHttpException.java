/*
 * Exception for a failed HTTP download that keeps the response code and an error message, passing
 * empty header maps to the parent.
 */
package com.liulishuo.filedownloader.exception;

import java.util.HashMap;

public class SecurityLinkDownloadHttpException extends FileDownloadHttpException {

    private String errMsg;
    public SecurityLinkDownloadHttpException(int responseCode, final String errMsg) {
        super(responseCode, new HashMap<>(), new HashMap<>());
        this.errMsg = errMsg;
    }

    public String getErrMsg() {
        return errMsg;
    }
}

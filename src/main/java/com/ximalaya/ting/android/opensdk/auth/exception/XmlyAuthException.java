/*
 * Carries a server-reported error code and its description next to the message, and stays
 * unchecked because it extends XmlyException.
 */
package com.ximalaya.ting.android.opensdk.auth.exception;

public class XmlyAuthException extends XmlyException {

    private String mErrorCode;
    private String mErrorDesc;

    public XmlyAuthException(String message, String errorCode, String errorDesc) {
        super(message);
        mErrorCode = errorCode;
        mErrorDesc = errorDesc;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public String getErrorDesc() {
        return mErrorDesc;
    }
}

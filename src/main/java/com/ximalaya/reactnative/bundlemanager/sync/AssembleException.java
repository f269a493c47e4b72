/*
 * Checked exception carrying one AssembleError code: the message holds free-form detail, while
 * getErrorMessage returns the fixed text for the code.
 */
package com.ximalaya.reactnative.bundlemanager.sync;

public class AssembleException extends Exception {
    @AssembleError.Error
    private int errorCode;

    public AssembleException(@AssembleError.Error int errorCode) {
        this.errorCode = errorCode;
    }

    public AssembleException(@AssembleError.Error int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return AssembleError.describe(errorCode);
    }
}

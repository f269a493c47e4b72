/*
 * An IOException that keeps a detail message in its own field and returns it from getDetail.
 */
package com.ximalaya.ting.android.clean.error;

import java.io.IOException;

public class ErrorMessageException extends IOException
{
    public ErrorMessageException(String message) {
        this.message = message;
    }

    private String message = "";

    public String getDetail() {
        return message;
    }
}

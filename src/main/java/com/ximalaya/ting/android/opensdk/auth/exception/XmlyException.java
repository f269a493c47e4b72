/*
 * Serves as the unchecked base exception; each constructor passes its message and cause straight
 * to RuntimeException, so callers need not declare it.
 */
package com.ximalaya.ting.android.opensdk.auth.exception;

/**
 * 异常基类
 */
public class XmlyException extends RuntimeException {

	public XmlyException() {
		super();
	}

	public XmlyException(final String detailMessage) {
		super(detailMessage);
	}

	public XmlyException(final String detailMessage, final Throwable throwable) {
		super(detailMessage, throwable);
	}

	public XmlyException(final Throwable throwable) {
		super(throwable);
	}

}

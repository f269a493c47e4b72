/*
 * Callback run when a root view's default back handling shows an error.
 */
package com.ximalaya.reactnative.widgets;

public interface ErrorCallback {
	public void showError();
}

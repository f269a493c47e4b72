/*
 * Checked error raised when a bundle config is empty or not valid JSON.
 */
package com.ximalaya.reactnative.bundlemanager.sources;

public class ConfigException extends Exception
{
    public ConfigException(String msg) {
        super(msg);
    }

    public ConfigException(Throwable cause) {
        super(cause);
    }
}

/*
 * Checked error raised when a bundle cannot be written to the database.
 */
package com.ximalaya.reactnative.bundlemanager.sources;

public class StoreException extends Exception
{
    public StoreException()
    {
        super();
    }
    public StoreException(Throwable throwable)
    {
        super(throwable);
    }
}

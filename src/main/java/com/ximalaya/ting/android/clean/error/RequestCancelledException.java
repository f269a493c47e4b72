/*
 * An IOException subtype with no fields or constructors of its own, used as a distinct error type.
 */
package com.ximalaya.ting.android.clean.error;

import java.io.IOException;

public class RequestCancelledException extends IOException
{
}

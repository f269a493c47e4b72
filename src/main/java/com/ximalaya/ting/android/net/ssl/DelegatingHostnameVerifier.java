/*
 * Hostname verifier that forwards each check to a wrapped verifier, with equality based on that
 * wrapped verifier. When the delegate is null, verify returns true for any hostname.
 */
package com.ximalaya.ting.android.net.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import okhttp3.internal.Util;

public class DelegatingHostnameVerifier implements HostnameVerifier {

    private final HostnameVerifier delegate;

    public DelegatingHostnameVerifier(HostnameVerifier verifier) {
        delegate = verifier;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        if (delegate != null) {
            return delegate.verify(hostname, session);
        } else {
            return true;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (o instanceof DelegatingHostnameVerifier) {
            DelegatingHostnameVerifier verifier = (DelegatingHostnameVerifier) o;
            // Util.equal treats two nulls as equal, so two instances that both wrap null compare
            // equal.
            return Util.equal(this.delegate,verifier.delegate);
        }
        return false;
    }
}

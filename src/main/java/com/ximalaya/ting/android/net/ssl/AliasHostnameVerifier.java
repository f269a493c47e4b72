/*
 * Hostname verifier that checks a TLS session against the registered aliases of a host when the
 * registry has any, and against the hostname itself otherwise. Each single check is passed to the
 * wrapped verifier. RemoteRepository wraps OkHttp's own verifier with it.
 */
package com.ximalaya.ting.android.net.ssl;

import com.ximalaya.ting.android.net.filter.registry.HostAliasRegistry;

import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class AliasHostnameVerifier extends DelegatingHostnameVerifier
{
    public AliasHostnameVerifier(HostnameVerifier verifier) {
        super(verifier);
    }

    /**
     * Returns null when no registry exists, and verify treats that like an empty alias set.
     */
    private Set<String> lookupAliases(String host) {
        HostAliasRegistry registry = HostAliasRegistry.getInstance();
        if(registry != null) {
            return registry.getAliases(host);
        }
        return null;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        Set<String> aliases = lookupAliases(hostname);

        // with registered aliases, one of them has to match the session instead of the hostname
        if (aliases != null && aliases.size() > 0) {
            // Example: host a with aliases {b, c} passes if the session matches b or c, and fails
            // even if it matches only a.
            for (String alias : aliases) {
                if (super.verify(alias,session)) {
                    return true;
                }
            }
            return false;
        } else {
            return super.verify(hostname,session);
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
        // Equality then depends on the wrapped delegate, as the parent compares it.
        if (o instanceof AliasHostnameVerifier) {
            return super.equals(o);
        }
        return false;
    }
}

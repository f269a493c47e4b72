/*
 * Singleton lookup from a host to its set of alias hosts, read by AliasHostnameVerifier.
 * getInstance returns null until instance is assigned.
 */
package com.ximalaya.ting.android.net.filter.registry;

import java.util.Map;
import java.util.Set;

public class HostAliasRegistry{

    private static HostAliasRegistry instance;

    private Map<String,Set<String>> aliases;

    public static HostAliasRegistry getInstance() {
        return instance;
    }

    public Set<String> getAliases(String host){
        return aliases.get(host);
    }
}

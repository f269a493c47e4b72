package com.ximalaya.ting.android.player.cdn;

import java.net.InetAddress;
import java.net.URI;

/**
 * Stand-in for the player SDK's CdnUtil: the address the system resolver gives for a URL's host,
 * or "" when it has none.
 */
public class CdnUtil {

    public static String getUrlIp(String url) {
        try {
            return InetAddress.getByName(URI.create(url).getHost()).getHostAddress();
        } catch (Exception e) {
            return "";
        }
    }
}

package com.ximalaya.ting.android.host.util.common;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the host app's EncryptUtil, which DnsConfigLoader finds by reflection. It reads the
 * HTTP-DNS stand-in server's rtn_data, which is the config JSON in Base64 (no real encryption).
 */
public class EncryptUtil {

    private static final EncryptUtil INSTANCE = new EncryptUtil();

    public static EncryptUtil getInstance(Context context) {
        return INSTANCE;
    }

    public String decryptByPublicKeyNative(String data) {
        return new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8);
    }
}

package com.ximalaya.ting.android.opensdk.httputil;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Stands in for the open SDK's BaseResponse (not in this tree): only the body parsing the tree
 * calls, with Gson.
 */
public class BaseResponse {

    private static final Gson GSON = new Gson();

    public static <T> T getResponseBodyStringToObject(Type type, String body) throws Exception {
        return GSON.fromJson(body, type);
    }
}

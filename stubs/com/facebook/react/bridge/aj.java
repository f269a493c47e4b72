package com.facebook.react.bridge;

/**
 * TEMPORARY (issue 8): stands in for React Native's ReactContext (obfuscated name) only so that
 * RNUtils compiles before issue 3's React Native stand-in lands; drop it when merging issue 3.
 */
public abstract class aj {

    public abstract <T> T a(Class<T> jsInterface);
}

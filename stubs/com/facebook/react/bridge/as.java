package com.facebook.react.bridge;

/**
 * TEMPORARY (issue 8): stands in for React Native's WritableMap (obfuscated name) only so that
 * RNUtils compiles before issue 3's React Native stand-in lands; drop it when merging issue 3.
 */
public interface as {
}

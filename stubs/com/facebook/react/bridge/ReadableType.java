// Stands in for React Native (runs no JavaScript): the type of a map or array value.
package com.facebook.react.bridge;

public enum ReadableType {
    Null,
    Boolean,
    Number,
    String,
    Map,
    Array,
}

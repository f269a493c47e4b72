// Stands in for React Native (runs no JavaScript): a view manager (the tree registers none).
package com.facebook.react.uimanager;

public abstract class ViewManager {
    public abstract String getName();
}

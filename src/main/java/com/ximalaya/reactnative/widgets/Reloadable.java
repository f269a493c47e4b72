/*
 * Restart hook; XMReactView implements it by reloading its root view.
 */
package com.ximalaya.reactnative.widgets;

public interface Reloadable {
    void reload();
}

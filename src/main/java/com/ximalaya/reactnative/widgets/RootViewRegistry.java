/*
 * Process-wide singleton, created lazily through its holder class, that finds the XMReactView
 * showing a given React context; views are weakly held map keys, so collected views drop out by
 * themselves.
 */
package com.ximalaya.reactnative.widgets;

import com.facebook.react.bridge.ReactContext;

import java.util.WeakHashMap;

/**
 * View/React Context间建立的桥梁
 */
public class RootViewRegistry {

    private WeakHashMap<XMReactView, Integer> views = new WeakHashMap<>();
    private RootViewRegistry(){}

    private static class Holder{
        private static final RootViewRegistry instance = new RootViewRegistry();
    }

    public static RootViewRegistry getInstance(){
        return Holder.instance;
    }

    public void register(XMReactView view){
        // The value is unused; putting an existing key again leaves one entry.
        views.put(view, 0);
    }

    public XMReactView findByContext(ReactContext context){
        for(XMReactView target : views.keySet()){
            // Compares contexts by identity and returns the first match, or null when none
            // matches.
            if(target != null && target.getReactApplicationContext() == context){
                return target;
            }
        }
        return null;
    }

    public void unregister(XMReactView view){
        views.remove(view);
    }
}

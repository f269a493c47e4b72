/*
 * Single process-wide front for instance reuse. Each call resolves a bundle name through
 * BundleManager and hands the resulting bundle to one pool. Holders taken with acquireHolder leave
 * the pool, so callers give them back with releaseHolder or end them with destroyHolder.
 */
package com.ximalaya.reactnative.services.instance;

import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundlemanager.BundleManager;

public class ReactInstanceCache {
    private ReactInstancePool pool;

    private ReactInstanceCache() {
        // The limit of five applies to the pooled list only; the pool keeps its spare instance
        // outside that count.
        pool = new ReactInstancePool(5);
    }

    public static ReactInstanceCache getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder{
        private static final ReactInstanceCache INSTANCE = new ReactInstanceCache();
    }

    public void prepareSpare(){
        pool.ensureSpare();
    }

    public void preloadBundle(String bundleName){
        Bundle2 bundle = BundleManager.getInstance().getBundle(bundleName);
        if(null != bundle && bundle.isAvailable()){
            BundleManager.getInstance().cacheBundle(bundle);
        }

        // An unknown name yields a null bundle, which still reaches the pool; the pool then only
        // makes sure a spare instance exists.
        pool.preload(bundle);
    }

    public ReactInstanceHolder acquireHolder(String bundleName){
        Bundle2 bundle = BundleManager.getInstance().getBundle(bundleName);
        return pool.acquire(bundle);
    }

    public void releaseHolder(ReactInstanceHolder holder){
        pool.release(holder);
    }

    public void trimPool(){
        pool.trim();
    }

    public void destroyHolder(ReactInstanceHolder holder){
        pool.destroyHolder(holder);
    }
}

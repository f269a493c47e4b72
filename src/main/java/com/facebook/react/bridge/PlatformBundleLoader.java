package com.facebook.react.bridge;

import com.ximalaya.reactnative.GlobalConfig;
import com.ximalaya.reactnative.bundle.BaseBundle2;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundlemanager.BundleManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The platform's JS bundle loader: the instance first loads the current base bundle, then each
 * business bundle handed to it, once per bundle. The listener is told when a business bundle has
 * loaded.
 */
public class PlatformBundleLoader extends JSBundleLoader {

    public interface BundleListener {
        void onBundleLoaded();
    }

    private CatalystInstance instance;
    private BaseBundle2 base;
    private final List<Bundle2> pending = new ArrayList<>();
    private final List<Bundle2> loaded = new ArrayList<>();
    private BundleListener listener;

    public PlatformBundleLoader() {
    }

    @Override
    public String loadScript(CatalystInstance instance) {
        BaseBundle2 base = BundleManager.getInstance().getBaseBundle();
        if (base == null) {
            throw new RuntimeException("no base bundle");
        }
        load(instance, base);
        List<Bundle2> waiting;
        synchronized (this) {
            this.base = base;
            this.instance = instance;
            waiting = new ArrayList<>(pending);
            pending.clear();
        }
        for (Bundle2 bundle : waiting) {
            loadBusiness(instance, bundle);
        }
        return base.getFullPath();
    }

    /** The base bundle this instance loaded; null before loadScript. */
    public synchronized BaseBundle2 getBaseBundle() {
        return base;
    }

    /** Loads the business bundle after the base; a bundle already loaded or waiting is skipped. */
    public void loadBundle(Bundle2 bundle) {
        CatalystInstance target;
        synchronized (this) {
            if (contains(loaded, bundle) || contains(pending, bundle)) {
                return;
            }
            target = instance;
            if (target == null) {
                pending.add(bundle);
                return;
            }
        }
        loadBusiness(target, bundle);
    }

    /** Sets the listener; it is told at once when a business bundle has already loaded. */
    public void setListener(BundleListener listener) {
        boolean done;
        synchronized (this) {
            this.listener = listener;
            done = !loaded.isEmpty();
        }
        if (done && listener != null) {
            listener.onBundleLoaded();
        }
    }

    public synchronized void release() {
        instance = null;
        listener = null;
        pending.clear();
    }

    private void loadBusiness(CatalystInstance instance, Bundle2 bundle) {
        load(instance, bundle);
        BundleListener l;
        synchronized (this) {
            loaded.add(bundle);
            l = listener;
        }
        if (l != null) {
            l.onBundleLoaded();
        }
    }

    private static void load(CatalystInstance instance, Bundle2 bundle) {
        String path = bundle.getFullPath();
        if (path.startsWith("assets://")) {
            instance.loadScriptFromAssets(GlobalConfig.getApplication().getAssets(), path, false);
        } else {
            instance.loadScriptFromFile(path, path, false);
        }
    }

    private static boolean contains(List<Bundle2> list, Bundle2 bundle) {
        for (Bundle2 one : list) {
            if (one.isSameBundle(bundle)) {
                return true;
            }
        }
        return false;
    }
}

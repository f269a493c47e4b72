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
public class d extends JSBundleLoader {

    public interface a_2 {
        void a();
    }

    private CatalystInstance instance;
    private BaseBundle2 base;
    private final List<Bundle2> pending = new ArrayList<>();
    private final List<Bundle2> loaded = new ArrayList<>();
    private a_2 listener;

    public d() {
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
    public synchronized BaseBundle2 a() {
        return base;
    }

    /** Loads the business bundle after the base; a bundle already loaded or waiting is skipped. */
    public void a(Bundle2 bundle) {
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
    public void a(a_2 listener) {
        boolean done;
        synchronized (this) {
            this.listener = listener;
            done = !loaded.isEmpty();
        }
        if (done && listener != null) {
            listener.a();
        }
    }

    public synchronized void b() {
        instance = null;
        listener = null;
        pending.clear();
    }

    private void loadBusiness(CatalystInstance instance, Bundle2 bundle) {
        load(instance, bundle);
        a_2 l;
        synchronized (this) {
            loaded.add(bundle);
            l = listener;
        }
        if (l != null) {
            l.a();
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

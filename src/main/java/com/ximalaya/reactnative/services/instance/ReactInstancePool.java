/*
 * Keeps React instances warm for reuse. It holds a list of holders whose bundles are already
 * loaded, newest at the front and capped at maxSize, plus one spare holder with no bundle. preload
 * and acquire draw on the spare first and build a new instance only when there is none. acquire
 * removes the holder it returns; release puts a holder back at the front, destroys the same-named
 * entries it supersedes and destroys whatever falls past the cap. trim discards entries whose
 * bundle or base bundle no longer matches what BundleManager reports.
 */
package com.ximalaya.reactnative.services.instance;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.PlatformBundleLoader;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.shell.MainReactPackage;
import com.ximalaya.reactnative.GlobalConfig;
import com.ximalaya.reactnative.ReactNativeApi;
import com.ximalaya.reactnative.bundle.BaseBundle2;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundledelegate.ExceptionHandler;
import com.ximalaya.reactnative.bundlemanager.BundleManager;
import com.ximalaya.reactnative.modules.ModulesReactPackage;
import com.ximalaya.reactnative.utils.XmrnLog;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ReactInstancePool {
    /**
     * Instance created without a bundle and waiting to be handed out; it is null from the moment
     * it is used until ensureSpare runs again.
     */
    private ReactInstanceHolder spareHolder;
    /**
     * Entries added by preload and release always carry a non-null bundle, which trim relies on
     * when it reads bundle names.
     */
    private LinkedList<ReactInstanceHolder> holders = new LinkedList<>();
    private int maxSize;

    public ReactInstancePool(int maxSize){
        this.maxSize = maxSize;
    }

    public synchronized void ensureSpare(){
        if(spareHolder == null){
            spareHolder = createHolder(null);
        }
    }

    public synchronized void preload(Bundle2 bundle){
        if(bundle == null){
            ensureSpare();
            return;
        }

        // A pooled holder already has this bundle, so nothing is built and the spare is kept.
        for(ReactInstanceHolder holder : holders){
            if(bundle.isSameBundle(holder.getBundle())){
                return;
            }
        }

        ReactInstanceHolder holder = spareHolder;
        if(null == holder){
            holder = createHolder(bundle);
        }

        // Past the duplicate check the spare is always given up, but the holder only enters the
        // pool when the bundle is preloadable; otherwise it is destroyed.
        if(bundle.isPreload()){
            holder.setBundle(bundle);
            holders.add(0, holder);
            // Example: with maxSize 5 and five entries, adding a sixth destroys the entry at the
            // tail, the least recently added.
            while(holders.size() > maxSize){
                destroyHolder(holders.removeLast());
            }
        } else {
            destroyHolder(holder);
        }

        spareHolder = null;
    }

    /**
     * Returns a holder the caller now owns: a pooled match, taken out of the list, or else the
     * spare or a fresh instance. The fallback gets the bundle loaded only when the bundle is
     * preloadable, so otherwise the caller receives an instance with no bundle set. A null bundle
     * always takes the fallback path.
     */
    public synchronized ReactInstanceHolder acquire(Bundle2 bundle) throws NullPointerException{
        ReactInstanceHolder holder = null;

        if(null != bundle){
            // find exist instance.
            for(Iterator<ReactInstanceHolder> it = holders.iterator(); it.hasNext();){
                ReactInstanceHolder temp = it.next();
                if(bundle.isSameBundle(temp.getBundle())) {
                    // remove from pool.
                    it.remove();
                    holder = temp;
                    break;
                }
            }
        }

        // none, create new.
        if(null == holder){
            holder = spareHolder;
            if(null == holder){
                holder = createHolder(null);
            }

            if(bundle != null && bundle.isPreload()) {
                holder.setBundle(bundle);
            }

            spareHolder = null;
        }

        return holder;
    }

    public synchronized void release(ReactInstanceHolder holder){
        try{
            // A holder whose bundle is null is neither pooled nor destroyed here; the cap is still
            // enforced in the finally block.
            if(null != holder){
                Bundle2 bundle = holder.getBundle();
                if(null != bundle){
                    for(Iterator<ReactInstanceHolder> it = holders.iterator(); it.hasNext();){
                        ReactInstanceHolder temp = it.next();
                        Bundle2 tempBundle = temp.getBundle();
                        if(bundle.getBundleName().equals(tempBundle.getBundleName())){
                            // Example: the list holds A and B under the released name, and the
                            // released bundle is newer than A but not B. Only A is destroyed, and
                            // B stays alongside the released holder.
                            if(bundle.isSameBundle(tempBundle) || bundle.isNewerThan(tempBundle)){
                                it.remove();
                                // discard older instance.
                                destroyHolder(temp);
                            }
                        }
                    }

                    // add current into pool.
                    holders.add(0, holder);
                }
            }
        } finally {
            // clear redundant instance.
            while(holders.size() > maxSize){
                // This loop runs even if a name comparison above throws, so the list is back
                // within maxSize whenever release returns.
                ReactInstanceHolder temp = holders.removeLast();
                destroyHolder(temp);
            }
        }
    }

    public void trim(){
        // The base bundle is read once and compared against every entry and against the spare.
        BaseBundle2 baseBundle = BundleManager.getInstance().getBaseBundle();

        // An entry goes when the built-in bundle is newer, when there is no base bundle, or when
        // the base bundle differs from its bundle info.
        if(holders.size() > 0){
            for (Iterator<ReactInstanceHolder> it = holders.iterator(); it.hasNext(); ) {
                ReactInstanceHolder temp = it.next();
                Bundle2 bundle = temp.getBundle();
                BaseBundle2 bundleInfo = temp.getBundleInfo();
                // Looked up again by name, so an entry survives only while BundleManager still
                // knows the name and holds nothing newer than the pooled bundle.
                Bundle2 buildIn = BundleManager.getInstance().getBundle(bundle.getBundleName());
                if(buildIn == null || buildIn.isNewerThan(bundle) || baseBundle == null || baseBundle.differsFrom(bundleInfo)){
                    it.remove();
                    destroyHolder(temp);
                }
            }
        }

        // rebuild spare instance.
        if(spareHolder != null && baseBundle != null){
            // The spare has no bundle, so only its base bundle is compared; a mismatch replaces
            // the spare at once. When baseBundle is null, the spare is left as it is.
            BaseBundle2 bundleInfo = spareHolder.getBundleInfo();
            if (baseBundle.differsFrom(bundleInfo)) {
                destroyHolder(spareHolder);
                spareHolder = null;
                ensureSpare();
            }
        }
    }

    public void destroyHolder(ReactInstanceHolder holder){
        if(holder != null){
            holder.destroy();
        }
    }

    /**
     * Builds a manager that uses the new bridge as its JS bundle loader and the new handler for
     * native call exceptions. Developer support is off, the initial lifecycle state is
     * BEFORE_CREATE, and any packages supplied by ReactNativeApi are appended.
     */
    private ReactInstanceHolder createHolder(Bundle2 bundle){
        XmrnLog.logError("---initReactInstanceHolder---" + (bundle == null ? bundle : bundle.getBundleName()));

        PlatformBundleLoader reactBridge = new PlatformBundleLoader();

        ExceptionHandler bundleDelegate = new ExceptionHandler();

        ReactInstanceManagerBuilder builder = ReactInstanceManager.builder()
                .setApplication(GlobalConfig.getApplication())
                .setJSBundleLoader(reactBridge)
                .addPackage(new MainReactPackage())
                .addPackage(new ModulesReactPackage())
                .setNativeModuleCallExceptionHandler(bundleDelegate)
                .setUseDeveloperSupport(false)
                .setInitialLifecycleState(LifecycleState.BEFORE_CREATE);

        List<ReactPackage> reactPackageList = ReactNativeApi.getReactPackages();
        if(reactPackageList != null && reactPackageList.size() > 0){
            builder.addPackages(reactPackageList);
        }
        ReactInstanceManager instanceManager = builder.build();

        instanceManager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
            @Override
            public void onReactContextInitialized(ReactContext reactContext) {
            }
        });

        final ReactInstanceHolder holder = new ReactInstanceHolder(instanceManager, reactBridge, bundle, bundleDelegate);

        // Context creation starts before any bundle is loaded, so a holder built without a bundle,
        // such as the spare, has its context under way when a bundle is set later.
        instanceManager.createReactContextInBackground();

        if(bundle != null && bundle.isPreload()){
            holder.setBundle(bundle);
        }

        return holder;
    }
}

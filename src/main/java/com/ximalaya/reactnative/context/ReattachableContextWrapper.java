/*
 * Wraps a Context whose underlying base can be swapped for a different Activity at runtime, using
 * reflection on ContextWrapper's private mBase field. Because the base can change, each service
 * connection and broadcast receiver is recorded with the base that was current when it was
 * registered. Unbinding or unregistering is then sent to that same base, so it matches the context
 * that did the registering. Entries are weakly keyed, so a connection or receiver that is no
 * longer referenced elsewhere drops out of the map.
 */
package com.ximalaya.reactnative.context;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;

import java.lang.reflect.Field;
import java.util.WeakHashMap;

/**
 * 储存传递进来的原Context，可在必要时重新绑定
 */
public class ReattachableContextWrapper extends ContextWrapper {

    private static Field baseField;
    private static volatile boolean fieldAccessible;
    private static volatile boolean fieldChecked;

    private final WeakHashMap<Object, Context> boundContexts = new WeakHashMap<>();

    public ReattachableContextWrapper(Context base) {
        super(base);
    }

    /**
     * 重新绑定Activity
     *
     * @param baseActivity 需要绑定的新Activity
     */
    public boolean setBaseActivity(Activity baseActivity) {
        // Returns false, leaving the old base in place, if the field cannot be found or written.
        try {
            Field field = baseField;
            if (field == null) {
                // mBase is ContextWrapper's private base-context field; setAccessible lets
                // field.set write to it.
                field = ContextWrapper.class.getDeclaredField("mBase");
                field.setAccessible(true);
            }
            field.set(this, baseActivity);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        Context context = getBaseContext();
        if (context != null) {
            // Records the base current at bind time, so a later setBaseActivity does not change
            // where unbindService goes.
            boundContexts.put(conn, context);
        }
        return super.bindService(service, conn, flags);
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        // Unbinds on the base that did the binding. A connection with no record here goes to the
        // current base instead.
        Context context = boundContexts.get(conn);
        if (context != null) {
            context.unbindService(conn);
            boundContexts.remove(conn);
        } else {
            super.unbindService(conn);
        }
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        Context context = getBaseContext();
        // A null receiver is not recorded; that form of the call only reads a sticky broadcast and
        // registers nothing.
        if (context != null && receiver != null) {
            boundContexts.put(receiver, context);
        }
        return super.registerReceiver(receiver, filter);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler) {
        Context context = getBaseContext();
        if (context != null && receiver != null) {
            boundContexts.put(receiver, context);
        }
        return super.registerReceiver(receiver, filter, broadcastPermission, scheduler);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        // Same routing as unbindService: the recorded base if there is one, otherwise the current
        // base.
        Context context = boundContexts.get(receiver);
        if (context != null) {
            context.unregisterReceiver(receiver);
            boundContexts.remove(receiver);
        } else {
            super.unregisterReceiver(receiver);
        }
    }
}

package com.ximalaya.ting.android.routeservice;

import com.ximalaya.ting.android.opensdk.model.xdcs.XdcsRecord;
import com.ximalaya.ting.android.routeservice.service.xdcs.IXdcsPost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the host app's routing service: hands out one IXdcsPost that keeps what it is given.
 */
public class RouterServiceManager {

    private static final RouterServiceManager INSTANCE = new RouterServiceManager();
    private final KeptXdcsPost xdcsPost = new KeptXdcsPost();

    public static RouterServiceManager getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> service) {
        return service == IXdcsPost.class ? (T) xdcsPost : null;
    }

    /** Keeps the posted records and the reported errors ("code: reason"). */
    public static class KeptXdcsPost implements IXdcsPost {
        public final List<XdcsRecord> records = new CopyOnWriteArrayList<>();
        public final List<String> errors = new CopyOnWriteArrayList<>();

        @Override
        public void postError(XdcsRecord record) {
            records.add(record);
        }

        @Override
        public void statErrorToXDCS(String errorCode, String errorReason) {
            errors.add(errorCode + ": " + errorReason);
        }

        @Override
        public boolean getItemSettingValue() {
            return true;
        }
    }
}

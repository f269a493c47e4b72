/*
 * Lets JavaScript, through the module named "Page", open a URL as an ACTION_VIEW intent from the
 * current activity, optionally wait for that activity's result, and end the current activity with
 * a result. startForResult stores its promise against the launching activity, and onActivityResult
 * settles it when a result with this module's request code comes back to that activity. Because
 * the map is weak, an entry disappears along with its activity if no result ever arrives.
 */
package com.ximalaya.reactnative.modules;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

@ReactModule(name = StartPageModule.NAME, canOverrideExistingModule = true)
public class StartPageModule extends ReactContextBaseJavaModule implements ActivityEventListener {
    private static final String STATE_RESULT_OK = "OK";
    private static final String STATE_RESULT_CANCEL = "CANCEL";
    public static final String NAME = "Page";
    /**
     * Any activity result that carries this code is treated as the answer to a startForResult
     * call.
     */
    private static final int CODE_REQUEST = 10000;

    /**
     * Holds at most one pending promise per activity; a second startForResult from the same
     * activity replaces the first promise.
     */
    private WeakHashMap<Activity, Promise> callbackMap = new WeakHashMap<>();

    public StartPageModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public boolean canOverrideExistingModule() {
        return true;
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        // Exposed to JS as Page.OK and Page.CANCEL, with the platform values RESULT_OK (-1) and
        // RESULT_CANCELED (0), for passing to finish.
        constants.put(STATE_RESULT_OK, Activity.RESULT_OK);
        constants.put(STATE_RESULT_CANCEL, Activity.RESULT_CANCELED);
        return constants;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void start(String url, Promise callback) {
        // When there is no current activity, the call below throws a NullPointerException, which
        // is caught and rejects the promise; an ActivityNotFoundException, thrown when no app
        // handles the URL, is rejected the same way.
        Activity activity = getReactApplicationContext().getCurrentActivity();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
            // Resolves as soon as the activity is launched, not when it returns.
            callback.resolve("0");
        } catch (Exception e) {
            callback.reject(e);
        }
    }

    @ReactMethod
    public void startForResult(String url, Promise callback) {
        // Registered on every call so that the result reaches onActivityResult.
        getReactApplicationContext().addActivityEventListener(this);
        Activity activity = getReactApplicationContext().getCurrentActivity();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivityForResult(intent, CODE_REQUEST);
            // Stored only after the launch succeeds, so a failed launch leaves no entry.
            callbackMap.put(activity, callback);
        } catch (Exception e) {
            callback.reject(e);
        }
    }


    @ReactMethod
    public void finish(int resultCode, String result) {
        Activity activity = getReactApplicationContext().getCurrentActivity();
        if (activity != null) {
            Intent data = new Intent();
            // The string is sent in the "result" extra; a caller waiting in startForResult
            // receives the extras as a map, for example {result: "ok"}.
            data.putExtra("result", result);
            activity.setResult(resultCode, data);
            activity.finish();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == CODE_REQUEST) {
            Promise callback = callbackMap.remove(activity);
            if (callback == null) {
                return;
            }
            // A cancel, including leaving with the back button, rejects; any other code resolves
            // with the extras as a map, or with an empty map when no data or extras came back.
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.reject(new Exception("user cancelled"));
            } else {
                callback.resolve(data == null || data.getExtras() == null ? Arguments.createMap() : Arguments.fromBundle(data.getExtras()));
            }
        }
    }
}

/*
 * A ReactRootView that drives one bundle from fetch to running app: loadBundle takes or checks an
 * instance holder and either replays the current state or calls fetchBundle, whose loader callback
 * maps codes onto load states. Every state change goes through setState and the weak handler,
 * which tells the ReactStateListener. Once the bundle is loaded and the view is attached,
 * startReactInstance gives the holder a bridge listener that later calls startReactApplication on
 * the main looper, arming a three-second check that markAppStarted must beat. Failures before
 * loading finishes destroy the holder; onHostDestroy returns it to the cache and clears callbacks.
 */
package com.ximalaya.reactnative.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.IntDef;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.PlatformBundleLoader;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.ximalaya.reactnative.ReactStateListener;
import com.ximalaya.reactnative.stats.BundleLandedStats;
import com.ximalaya.reactnative.stats.BundleLoadTimer;
import com.ximalaya.reactnative.bundle.BundleLoader;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.bundledelegate.ExceptionHandler;
import com.ximalaya.reactnative.context.ReattachableContextWrapper;
import com.ximalaya.reactnative.services.ActivityCallback;
import com.ximalaya.reactnative.services.ActivityLifecycleTracker;
import com.ximalaya.reactnative.services.instance.ReactInstanceCache;
import com.ximalaya.reactnative.services.instance.ReactInstanceHolder;
import com.ximalaya.reactnative.utils.ErrorReporter;
import com.ximalaya.reactnative.utils.WeakHandler;
import com.ximalaya.reactnative.utils.XmrnLog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class XMReactRootView extends ReactRootView
        implements DefaultHardwareBackBtnHandler,
		ExceptionHandler.ExceptionCallback,
		WeakHandler.MessageListener {

	//加载使用的activity
	private WeakReference<Activity> activityRef;
	//生命周期监听者
	private ActivityCallback lifecycleListener = new RootViewLifecycleListener(this);
	//RN实例
    private ReactInstanceHolder session;
	//错误消息、状态
	private Handler handler = new WeakHandler(this);
	/**
	 * Volatile so a write on one thread is seen on another; zero is idle, positive values are
	 * progress or loaded, negative values are failures.
	 */
	private volatile int loadState = STATE_DEFAULT;
	//当前加载的bundle name
	private String bundleName;
	/**
	 * Launch options saved by fetchBundle so onAttachedToWindow can start the instance with them
	 * when loading finished while detached.
	 */
	private Bundle launchBundle;
	//上报工具
	private BundleLoadTimer loadStateTracker;
	private BundleLandedStats errorTracker;
	/**
	 * Set only by markAppStarted; the delayed MSG_MAYBE_NO_RUN check reports a failure while it is
	 * still false.
	 */
	private boolean appRunCalled;
	/**
	 * Lets the loader callback decide whether to start the instance now or leave it to
	 * onAttachedToWindow.
	 */
	private volatile boolean attached;

	//回调
	private ReactStateListener loadCallback;
	/**
	 * Cleared in onHostDestroy, after which back presses show nothing.
	 */
	private ErrorCallback errorCallback;

	//bundle信息
	private Bundle2 rnBundle;
	//启动参数
	private Bundle launchOptions;
	
	public XMReactRootView(Context context, ReactInstanceHolder holder) {
		super(context);
		session = holder;
		XmrnLog.logError("---XMReactRootView---" + holder);
		// The same registration is repeated whenever loadBundle or reload acquires a new holder.
		holder.setBundleListener(this);
		initTrackers();
	}
	
	@Override
	public void onAttachedToReactInstance() {
		super.onAttachedToReactInstance();
	}
	
	/**
	 * 加载bundle
	 * @param activity	加载使用的activity
	 * @param loadCallback	状态监听
	 * @param errorCallback	错误回调
	 * @param bundleName	业务名
	 * @param launchOptions 启动参数
	 */
	@MainThread
	public void loadBundle(@NonNull Activity activity,
						   String bundleName, ReactStateListener loadCallback,
						   ErrorCallback errorCallback,
						   Bundle launchOptions) {
		// A reattachable context is pointed at the activity doing this load.
		Context context = getContext();
		//调整基准activity的位置
		if(context instanceof ReattachableContextWrapper){
			((ReattachableContextWrapper)context).setBaseActivity(activity);
		}
		this.activityRef = new WeakReference<>(activity);
		this.loadCallback = loadCallback;
		this.errorCallback = errorCallback;
		this.bundleName = bundleName;
		this.launchOptions = launchOptions;
		this.errorTracker.setBundleName(bundleName);

		// Registered before the holder check, so resume, pause and destroy reach this view even
		// when the load stops on a bundle mismatch.
		ActivityLifecycleTracker.getInstance().registerCallback(activity, lifecycleListener);

		//获取已缓存的RN，或者请求bundle
		if(session == null){
			// No holder, because none was kept or it was released or destroyed: take one from the
			// cache for this bundle name.
			session = ReactInstanceCache.getInstance().acquireHolder(bundleName);
			session.setBundleListener(this);
		}else{
			//对比bundleName
			Bundle2 preLoadBundle = session.getBundle();
			// A holder with no bundle yet is accepted; one preloaded with bundle "a" when "b" is
			// asked for stops the load and nothing is fetched.
			boolean bundleValid = preLoadBundle == null || bundleName.equals(preLoadBundle.getBundleName());
			if(!bundleValid){
				XmrnLog.logError("the preloaded bundleName is: " + preLoadBundle.getBundleName() + ", but the load bundleName is: " + bundleName);
				this.loadCallback.onStop();
				return;
			}
		}
		//根据rn状态决定回调
		switch (loadState){
			// A load already under way just reports its current state, so a second loadBundle call
			// does not start a second fetch.
			case STATE_LOADING:
			case STATE_DOWNLOADING:
			case STATE_INSTALLING:
				loadCallback.onStateChanged(loadState);
				break;
			// Already loaded: report start without fetching again.
			case STATE_LOADED:
				loadCallback.onStart();
				break;
			// The idle state and every failure state start a new fetch.
			default:
				fetchBundle(bundleName, launchOptions);
				break;
		}
	}
	
	/**
	 * ReactInstanceListener calls this once the bundle is on the bridge; with no holder it only
	 * reports stop.
	 */
	@Override
	public void startReactApplication(ReactInstanceManager instanceManager, String bundleName, @Nullable Bundle launchBundle) {
		XmrnLog.logError("---startReactApplication---");
		if(session == null){
			if(loadCallback != null) {
				loadCallback.onStop();
			}
			return;
		}

		Activity activity = this.activityRef.get();
		if(activity != null){
			// Resumes the instance against the loading activity, if that activity is still alive,
			// before the app starts.
			session.getInstanceManager().onHostResume(activity, this);
		}
		// If markAppStarted has not set appRunCalled within 3000 ms, onMessage reports a failure
		// and stops the listener.
		handler.sendEmptyMessageDelayed(MSG_MAYBE_NO_RUN, 3 * 1000); //3秒没响应，报无runApp错误
		try {
			// Launch options pass through filterBundle first, so only the value types it keeps
			// reach the app.
			super.startReactApplication(instanceManager, bundleName, filterBundle(launchBundle));
		} catch (Exception e) {
			//加载异常的上报
			Bundle2 bundle = session == null ? null : session.getBundle();
			// Extra report fields are sent only when the holder has a bundle; otherwise the error
			// goes out with null extras.
			HashMap<String, Object> ext = null;
			if(bundle != null) {
				ext = new HashMap<>();
				ext.put("bundle", bundle.getBundleName());
				ext.put("version", bundle.getVersion());
			}
			ErrorReporter.reportError("loadBundleException", e, ext);

			// With the state already set to error, onException always goes on to stop the listener
			// and release the holder.
			this.loadState = STATE_ERROR;
			this.errorTracker.setErrorFramework(true);
			this.errorTracker.reportFailure(e.getMessage());
			onException(e);
		}
	}
	
	/**
	 * Exceptions count only before loading finishes and are ignored once loaded; earlier ones stop
	 * the listener and queue MSG_RELEASE_RN so the holder is destroyed from the handler.
	 */
	@Override
	public void onException(Exception e) {
		//加载完成后的异常不再处理
		if(this.loadState != STATE_LOADED){
			if(this.loadCallback != null) {
				this.loadCallback.onStop();
			}
			this.loadState = STATE_ERROR;
			handler.sendEmptyMessage(MSG_RELEASE_RN);
		}
	}
	
	//重新加载bundle
	public final void reload(){
		// Clears the timer's direct flag, as the download, install and code 32768 paths also do.
		loadStateTracker.setDirect(false);
		if(!TextUtils.isEmpty(bundleName)){
			// A failed load released the session; the reload runs on a new one.
			if(session == null){
				session = ReactInstanceCache.getInstance().acquireHolder(bundleName);
				session.setBundleListener(this);
			}
			// Fetches whatever the current state is, unlike loadBundle, which skips fetching while
			// loading or loaded.
			fetchBundle(bundleName, launchOptions);
		}else{
			// Without a bundle name there is nothing to fetch, so the load is stopped.
			loadCallback.onStop();
		}
	}
	
	public void onActivityResult(Activity activity,
								 int requestCode,
								 int resultCode,
								 Intent data) {
		// Results and intents are forwarded only when a holder and a current React context both
		// exist; otherwise they are dropped.
		if(session == null){
			return;
		}
	    ReactContext context = session.getInstanceManager().getCurrentReactContext();
	    if (context != null) {
	        context.onActivityResult(activity, requestCode, resultCode, data);
	    }
	}

	public void onNewIntent(Activity activity, Intent intent) {
		if(session == null){
			return;
		}
		ReactContext context = session.getInstanceManager().getCurrentReactContext();
		if (context != null) {
			context.onNewIntent(activity, intent);
		}
	}

	public void onHostResume(Activity activity) {
		if(session != null) {
			session.getInstanceManager().onHostResume(activity, this);
		}
	}

	public void onHostPause(Activity activity) {
		if(session != null) {
			session.getInstanceManager().onHostPause(activity);
		}
	}

	public void onHostDestroy(Activity activity) {
		// Returns the holder to the cache and unmounts, then drops the pending run check and the
		// callbacks; with session null the forwarding methods do nothing until loadBundle or
		// reload acquires a new holder.
		if(session != null) {
			session.getInstanceManager().onHostDestroy(activity);
			ReactInstanceCache.getInstance().releaseHolder(session);
			unmountReactApplication();
		}

		if(handler != null){
			handler.removeMessages(MSG_MAYBE_NO_RUN);
		}
		errorCallback = null;
		session = null;
		lifecycleListener = null;
		loadCallback = null;
	}
	
	@Override
	public void invokeDefaultOnBackPressed() {
		// Back presses that reach the default handler show the error callback instead.
		if(this.errorCallback != null){
			this.errorCallback.showError();
		}
	}
	
	public void retry() {
		// Before loading finishes, or with no holder, retry shows the error callback; once loaded
		// it forwards a back press to the React instance.
		if(session == null || loadState != STATE_LOADED){
			invokeDefaultOnBackPressed();
		}else{
			session.getInstanceManager().onBackPressed();
		}
	}

	//请求并加载bundle
	public final void fetchBundle(String bundleName, final Bundle launchBundle) {
		// Loading is set first, so a repeated loadBundle during the fetch reports progress rather
		// than fetching again.
		setState(STATE_LOADING);
		this.launchBundle = launchBundle;

		new BundleLoader().load(bundleName, new BundleLoader.LoadCallback() {
			@Override
			public void onStateChanged(Bundle2 bundle, int state, int progress, long speed, long totalSize) {
				switch (state) {
					case 1:
					case 32768:
						// The bundle is kept for onAttachedToWindow; the instance is started
						// before the state turns loaded, so onStart is queued after the bridge
						// listener is in place.
						rnBundle = bundle;
						if (attached) {
							startReactInstance(bundle, launchBundle);
						}
						setState(STATE_LOADED);
						// Code 32768 also clears the direct flag, while code 1 leaves it
						// unchanged.
						if(state == 32768){
							loadStateTracker.setDirect(false);
						}
						loadStateTracker.setBundle(bundle);
						break;
					case 2:
					case 16384:
						setState(STATE_DOWNLOADING);
						// Downloading and installing both leave the timer's direct flag false.
						loadStateTracker.setDirect(false);
						break;
					case 4:
					case 512:
						setState(STATE_INSTALLING);
						loadStateTracker.setDirect(false);
						break;
					case 8:
						setState(STATE_BUNDLE_GONE);
						break;
					case 32:
						setState(STATE_SERVER);
						break;
					case 64:
						setState(STATE_INVALID_BUNDLE);
						break;
					case 128:
						setState(STATE_CONTENT_INFO);
						break;
					case 1024:
						setState(STATE_BUNDLE_DOWNLOAD);
						break;
					case 4096:
						setState(STATE_BUNDLE_INSTALL);
						break;
					// Any unlisted code becomes the generic error, reported with the unknown-error
					// message.
					default:
						setState(STATE_ERROR);
						break;
				}
			}
		});
	}

	@Override
	protected void onAttachedToWindow() {
		attached = true;
		super.onAttachedToWindow();
		//如果载入完成
		if(loadState == STATE_LOADED){
			// Loading finished while detached, so the loader callback skipped the start and it
			// happens here with the saved bundle and launch options; each later reattach while
			// loaded runs it again and replaces the bridge listener.
			startReactInstance(rnBundle, launchBundle);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		attached = false;
	}

	@Override
	public void onMessage(Message msg) {
		// Runs the work queued by setState, startReactApplication, onException and markAppStarted.
		switch (msg.what){
			case MSG_LOAD_STATE_CHANGE:
				handleLoadState();
				break;
			case MSG_MAYBE_NO_RUN:
				//runApplication没有被调用
				if(!appRunCalled){
					errorTracker.setErrorFramework(true);
					errorTracker.reportFailure("runApplication has not been called");
					if(loadCallback != null) {
						loadCallback.onStop();
					}
				}
				break;
			case MSG_RELEASE_RN:
				// Destroys the holder and nulls session; reload or loadBundle later acquires a new
				// one.
				releaseSession();
				break;
			case MSG_PREPARE_SPARE:
				// Once the app has started, the cache readies another instance.
				ReactInstanceCache.getInstance().prepareSpare();
				break;
		}
	}

	//记录开始时间
	public void setStartTime(long time){
		// XMReactView passes its own creation time, so load timing starts when that view was
		// built.
		loadStateTracker.recordStart(time);
	}

	//在bundle启动运行结束后，可以标记展示时间
	public void reportLoadSuccess() {
		loadStateTracker.onRunLoopEnd();
		// Requires a holder, since session is used without a null check.
		Bundle2 bundle = session.getBundle();
		if(bundle != null){
			errorTracker.setVersion(bundle.getVersion());
		}
		errorTracker.reportSuccess();
	}
	
	public void reportLoadError(String msg) {
		Bundle2 bundle = session.getBundle();
		if(bundle != null){
			errorTracker.setVersion(bundle.getVersion());
		}
		errorTracker.reportFailure(msg);
	}

	public Bundle2 getRNBundle() {
		return rnBundle;
	}

	//标志RN应用启动完成了，runApplication已被调用
	public void markAppStarted() {
		appRunCalled = true;
		loadStateTracker.onFrameworkEnd();
		handler.sendEmptyMessage(MSG_PREPARE_SPARE);
	}

	/**
	 * Zero is idle and positive values are progress or loaded; negative values are failures, each
	 * with its own message in getErrorMessage except STATE_ERROR, which gets the unknown-error
	 * text.
	 */
	private static final int STATE_DEFAULT = 0;
	private static final int STATE_LOADING = 1;
	private static final int STATE_DOWNLOADING = 2;
	private static final int STATE_INSTALLING = 3;
	private static final int STATE_LOADED = 4;
	private static final int STATE_SERVER = -1;
	private static final int STATE_INVALID_BUNDLE = -2;
	private static final int STATE_CONTENT_INFO = -3;
	private static final int STATE_BUNDLE_DOWNLOAD = -4;
	private static final int STATE_BUNDLE_INSTALL = -5;
	private static final int STATE_BUNDLE_GONE = -6;
	private static final int STATE_ERROR = -7;

	/**
	 * Source-only annotation letting lint check that setState and getErrorMessage receive one of
	 * these values.
	 */
	@IntDef({STATE_DEFAULT, STATE_LOADING, STATE_DOWNLOADING, STATE_INSTALLING, STATE_LOADED,
			STATE_SERVER, STATE_INVALID_BUNDLE, STATE_CONTENT_INFO,
			STATE_BUNDLE_DOWNLOAD, STATE_BUNDLE_INSTALL,
			STATE_BUNDLE_GONE, STATE_ERROR})
	@Retention(RetentionPolicy.SOURCE)

	public @interface LoadState {}
	
	/*
	加载状态变化，在handler中通知
	 */
	private void setState(@LoadState int state){
		// handleLoadState reads the field when the message runs, not the value passed here, so two
		// quick changes such as downloading then loaded both report loaded.
		loadState = state;
		handler.sendEmptyMessage(MSG_LOAD_STATE_CHANGE);
	}

	/*
	RN状态展示、RN异常
	在handler中控制
	 */
	private static final int MSG_LOAD_STATE_CHANGE = 1;
	//3秒没收到runApp调用
	private static final int MSG_MAYBE_NO_RUN = 2;
	//释放bundle占用的session
	private static final int MSG_RELEASE_RN = 3;
	//准备一个备用的RN实例
	private static final int MSG_PREPARE_SPARE = 4;

	private void handleLoadState() {
		if(loadCallback != null){
			// Progress states pass their code on and loaded reports start; every other state is
			// reported to the error tracker with its message before stopping.
			switch (loadState){
				case STATE_LOADING:
				case STATE_DOWNLOADING:
				case STATE_INSTALLING:
					this.loadCallback.onStateChanged(loadState);
					break;
				case STATE_LOADED:
					this.loadCallback.onStart();
					break;
				default:
					errorTracker.setErrorFramework(true);
					errorTracker.reportFailure(getErrorMessage(loadState));
					loadCallback.onStop();
					break;
			}
		}
	}

	private void initTrackers() {
		loadStateTracker = new BundleLoadTimer();
		errorTracker = new BundleLandedStats();
	}

	/**
	 * RN实例的监听
	 */
	private static class ReactInstanceListener implements PlatformBundleLoader.BundleListener {
		//弱引用
		private WeakReference<XMReactRootView> viewRef;
		/**
		 * Launch options to start the app with, captured when startReactInstance ran.
		 */
		private Bundle bundle;

		public ReactInstanceListener(XMReactRootView view, Bundle bundle) {
			this.viewRef = new WeakReference<>(view);
			this.bundle = bundle;
		}

		@Override
		public void onBundleLoaded() {
			//切换到主线程
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// The view may have been collected, or its holder released, before the posted
					// task runs; either case ends quietly.
					XMReactRootView view = viewRef.get();
					if(view == null){
						return;
					}

					ReactInstanceHolder session = view.session;
					if(session == null){
						return;
					}
					ReactInstanceManager instance = session.getInstanceManager();
					Bundle2 loadedBundle = session.getBundle();
					String bundleName = loadedBundle == null ? null : loadedBundle.getBundleName();
					// Without an instance manager or a bundle name on the holder the app cannot
					// start, so the load stops.
					if(instance == null || bundleName == null){
						view.loadCallback.onStop();
						return;
					}
					view.startReactApplication(instance, bundleName, bundle);
				}
			});
		}
	}

	private void startReactInstance(Bundle2 bundle2, Bundle bundle) {
		// The holder keeps the bundle, which ReactInstanceListener reads back for its name; a new
		// bridge listener then carries the launch options.
		session.setBundle(bundle2);
		XmrnLog.logError("---ReactInstanceManager---" + session.getInstanceManager());
		session.setBridgeListener(new ReactInstanceListener(this, bundle));
	}

	private void releaseSession() {
		ReactInstanceCache.getInstance().destroyHolder(session);
		session = null;
	}

	//过滤掉RN不支持的参数类型
	private Bundle filterBundle(Bundle bundle){
		// A null bundle passes through as null.
		if(bundle == null){
			return null;
		}

		Bundle newBundle = new Bundle(bundle);
		Set<String> keys = bundle.keySet();
		// Keys come from the original while removals hit the copy, so the loop never changes what
		// it iterates; null values are kept, and for example {id: 5, user: a Parcelable} becomes
		// {id: 5}.
		for(String key : keys){
			Object value = bundle.get(key);
			if(value == null){
				continue;
			}

			if(!(value.getClass().isArray() ||
					value instanceof String ||
					value instanceof Number ||
					value instanceof Boolean ||
					value instanceof Bundle ||
					value instanceof List)){
				newBundle.remove(key);
			}
		}
		return newBundle;
	}

	private String getErrorMessage(@LoadState int code){
		// STATE_ERROR and any unlisted code fall through to the unknown-error text.
		switch (code){
			case STATE_BUNDLE_GONE :
				return "入口文件丢失";
			case STATE_BUNDLE_INSTALL :
				return "bundle安装失败";
			case STATE_BUNDLE_DOWNLOAD :
				return "bundle下载失败";
			case STATE_CONTENT_INFO :
				return "config接口获取失败";
			case STATE_INVALID_BUNDLE :
				return "bundle配置不存在";
			case STATE_SERVER :
				return "server连接失败";
			default:
				return "未知错误";
		}
	}
}

/*
 * A FrameLayout that shows a tip view above a cached XMReactRootView and serves as that root
 * view's state listener. loadBundle registers the view with RootViewRegistry, takes a root view
 * for the bundle from the cache, inserts it beneath the tip view and starts the load with itself
 * as listener. Listener calls and the public show methods only queue messages on a weak handler,
 * and onMessage applies them to the tip view. The other methods forward activity results, intents,
 * host lifecycle, retries and app-start marks to the root view when one exists.
 */
package com.ximalaya.reactnative.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.ximalaya.reactnative.R;
import com.ximalaya.reactnative.ReactStateListener;
import com.ximalaya.reactnative.bundle.Bundle2;
import com.ximalaya.reactnative.services.instance.ReactRootViewCache;
import com.ximalaya.reactnative.utils.WeakHandler;

import java.lang.ref.WeakReference;

/**
 * 加载状态展示View
 * 屏幕展示层，继承自原生FrameLayout
 */
public class XMReactView extends FrameLayout
		implements ReactStateListener, WeakHandler.MessageListener, Reloadable {
	/**
	 * Null until loadBundle runs; most forwarders check it, but reload, showLoadedTip and
	 * showErrorMessage use it directly.
	 */
	private XMReactRootView rootView;
	//提示view
	protected TipView tipView;
	//创建时间
	private long createTime;
	//有权限需要处理的activity
	private WeakReference<PermissionAwareActivity> permissionActivity;
	private WeakHandler handler = new WeakHandler(this);

	public XMReactView(@NonNull Context context) {
		super(context);
		// init calls createTipView from the constructor, so an override runs before a subclass's
		// own fields are initialized.
		init();
	}

	/**
	 * @return 提示view
	 */
	public TipView getTipView(){
		return tipView;
	}

	/**
	 * TipView的创建，默认实现为DefaultTipView
	 * @return 展示的tipView
	 */
	protected TipView createTipView(){
		return new DefaultTipView(getContext(), this);
	}

	/**
	 * 加载bundle，交给XMReactRootView处理
	 * @param activity	加载使用的activity，用于获取上下文和生命周期回调
	 * @param bundleName	业务名
	 * @param errorCallback	错误回调
	 * @param launchOptions 启动参数
	 */
	public void loadBundle(@NonNull Activity activity, String bundleName,
						   ErrorCallback errorCallback, Bundle launchOptions){
		if(this.tipView != null) {
			this.tipView.showLoading();
		}

		// Registration is keyed by view, so repeating it here and in onAttachedToWindow keeps one
		// entry.
		RootViewRegistry.getInstance().register(this);
		//从缓存获取RootView
		rootView = ReactRootViewCache.getInstance().takeRootView(bundleName);
		//记录创建时间
		rootView.setStartTime(createTime);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Index 0 places the root view beneath the tip view added in init, so the tip stays drawn
		// on top.
		addView(rootView, 0, params);
		// This view is the listener, so progress comes back through onStateChanged, onStart and
		// onStop.
		rootView.loadBundle(activity, bundleName, this, errorCallback, launchOptions);
	}

	/**
	 * Loading finishing shows nothing here; the success tip appears only when showLoadedTip is
	 * called.
	 */
	@Override
	public void onStart() {
	}

	@Override
	public void onStateChanged(int state) {
		showLoadingTip();
	}

	@Override
	public void onStop() {
		Message msg = handler.obtainMessage();
		msg.what = MSG_ERROR;
		Bundle bd = new Bundle();
		// A stop carries no reason, so the default error string from resources is shown.
		bd.putString("msg", getContext().getString(R.string.xm_rn_error_default));
		msg.setData(bd);
		handler.sendMessage(msg);
	}

	@Override
	public void reload() {
		rootView.reload();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Re-registers on every attach, since detaching removes the entry.
		RootViewRegistry.getInstance().register(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		RootViewRegistry.getInstance().unregister(this);
		super.onDetachedFromWindow();
	}

	private static final int MSG_LOADING = 1;
	private static final int MSG_SUCCESS = 2;
	private static final int MSG_ERROR = 3;

	@Override
	public void onMessage(Message msg) {
		switch (msg.what){
			case MSG_LOADING:
				if(tipView != null){
					tipView.showLoading();
				}
				break;
			case MSG_SUCCESS:
				if(tipView != null) {
					tipView.showSuccess();
				}
				break;
			case MSG_ERROR:
				if(tipView != null) {
					tipView.showError(msg.getData().getString("msg"));
				}
				break;
		}
	}

	//app处于加载状态
	public void showLoadingTip(){
		handler.sendEmptyMessage(MSG_LOADING);
	}

	//已经完成加载
	public void showLoadedTip(){
		handler.sendEmptyMessage(MSG_SUCCESS);
		// Requires a prior loadBundle, since rootView is used without a null check.
		rootView.reportLoadSuccess();
	}

	public boolean retryLoad(){
		// Returns false only when no load was ever started; otherwise the root view chooses
		// between showing the error and a back press.
		if(rootView != null) {
			rootView.retry();
			return true;
		}
		return false;
	}

	//显示错误信息
	public void showErrorMessage(String msg){
		Message message = handler.obtainMessage();
		message.what = MSG_ERROR;
		Bundle bd = new Bundle();
		bd.putString("msg", msg);
		message.setData(bd);
		handler.sendMessage(message);

		//上报失败
		rootView.reportLoadError(msg);
	}

	public ReactContext getReactApplicationContext(){
		if(rootView != null){
			// Null until the root view has an instance manager, and while that manager has no
			// current context.
			ReactInstanceManager instanceManager = rootView.getReactInstanceManager();
			if(instanceManager != null) {
				return instanceManager.getCurrentReactContext();
			}
		}
		return null;
	}

	/**
	 * 转发activity相关回调
	 */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data){
		if(rootView != null){
			rootView.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	public void onNewIntent(Activity activity, Intent intent){
		if(rootView != null){
			rootView.onNewIntent(activity, intent);
		}
	}

	//标记RN应用已启动
	public void markAppStarted(){
		if(rootView != null){
			rootView.markAppStarted();
		}
	}

	public Bundle2 getLoadedBundle(){
		return rootView == null ? null : rootView.getRNBundle();
	}

	public void onHostResume(Activity activity){
		if(rootView != null){
			rootView.onHostResume(activity);
		}
	}

	public void onHostPause(Activity activity){
		if(rootView != null) {
			rootView.onHostPause(activity);
		}
	}

	public void onHostDestroy(Activity activity){
		if(rootView != null) {
			rootView.onHostDestroy(activity);
		}
	}

	public PermissionAwareActivity getPermissionAwareActivity() {
		return permissionActivity == null ? null : permissionActivity.get();
	}

	public void setPermissionAwareActivity(PermissionAwareActivity activity) {
		// Null clears the reference; otherwise a weak reference is kept, which does not hold the
		// activity in memory.
		if (activity == null) {
			permissionActivity = null;
		} else {
			permissionActivity = new WeakReference<>(activity);
		}
	}

	private void init(){
		// Creation time, later handed to the root view as the load start.
		createTime = System.currentTimeMillis();
		tipView = createTipView();

		if(tipView != null) {
			View view = this.tipView.getTipView();
			if(view != null) {
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				addView(view, params);
			}
			this.tipView.showLoading();
		}
	}
}

/*
 * Full-size overlay that shows a loading layout, an error layout with a message and retry button,
 * or neither, for a host that adds getTipView() to its view tree. Each layout is inflated on first
 * use and afterwards only shown or hidden, and each show method hides the other layout. The retry
 * button calls the Reloadable given at construction.
 */
package com.ximalaya.reactnative.widgets;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ximalaya.reactnative.R;

public class DefaultTipView extends FrameLayout implements TipView {

    private View loadingView;
    private View errorView;
    private TextView retryView;
    private TextView errorMsgView;
    private Reloadable listener;

    public DefaultTipView(@NonNull Context context, Reloadable listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public void showLoading() {
        if (loadingView == null) {
            // Inflated once and added to fill this frame; later calls only change its visibility.
            loadingView = LayoutInflater.from(getContext()).inflate(R.layout.xm_rn_tip_loading, null, false);
            final LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            addView(loadingView, layoutParams);
        }
        loadingView.setVisibility(View.VISIBLE);
        if (errorView != null) {
            errorView.setVisibility(GONE);
        }
    }

    @Override
    public void showError(String msg) {
        if (errorView == null) {
            errorView = LayoutInflater.from(getContext()).inflate(R.layout.xm_rn_tip_error, null, false);
            retryView = errorView.findViewById(R.id.xm_rn_retry);
            errorMsgView = errorView.findViewById(R.id.xm_rn_error_msg);

            // When the listener is null, taps do nothing.
            retryView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.reload();
                    }
                }
            });

            final LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            addView(errorView, layoutParams);
        }
        // The message is updated on every call, even when the view already exists.
        errorMsgView.setText(msg);
        errorView.setVisibility(View.VISIBLE);
        if (loadingView != null) {
            loadingView.setVisibility(GONE);
        }
    }

    @Override
    public void showSuccess() {
        // Success hides both layouts but leaves them attached, so they can be shown again.
        if (loadingView != null) {
            loadingView.setVisibility(GONE);
        }
        if (errorView != null) {
            errorView.setVisibility(GONE);
        }
    }

    @Override
    public View getTipView() {
        // The frame itself is the view that hosts attach.
        return this;
    }
}

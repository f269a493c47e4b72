package com.ximalaya.reactnative.widgets;

import android.view.View;

/**
 * 展示RN状态提示标签
 */
public interface TipView {
    /*
    1. RN加载中使用的状态
     */
    public void showLoading();

    /*
    2. 显示错误信息，传递错误信息，具体显示交给实现
     */
    public void showError(String error);

    /*
    3. RN加载完成时使用的状态。
     */
    public void showSuccess();

    //返回view实例
    public View getTipView();
}

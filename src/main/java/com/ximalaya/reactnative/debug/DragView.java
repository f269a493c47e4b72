/*
 * An image button in its own window that follows the finger by rewriting the window's
 * LayoutParams. It reports a tap to its click listener only when the finger lifts within the touch
 * slop of where it went down. The LayoutParams object is shared with whoever creates the view, and
 * that caller must add the view to the window manager before it is touched.
 */
package com.ximalaya.reactnative.debug;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

public class DragView extends ImageView {
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

    /**
     * The touch point inside the view at ACTION_DOWN, subtracted later so the same spot stays
     * under the finger while the button moves.
     */
    private float downX;
    private float downY;

    private float rawX;
    private float rawYOffset;

    private int touchSlop;
    private float touchDownRawX;
    private float touchDownRawY;

    /**
     * Held here instead of being passed to the base view, so clicks come only from the slop test
     * in ACTION_UP.
     */
    private View.OnClickListener clickListener;

    public DragView(Context context, WindowManager.LayoutParams layoutParams) {
        super(context);

        this.layoutParams = layoutParams;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Rect frame = new Rect();
        getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        rawX = event.getRawX();
        // The screen y is shifted up by the status bar height, taken from the top of the visible
        // frame, to match the coordinates used for the window's y.
        rawYOffset = event.getRawY() - statusBarHeight;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //获取相对View的坐标
                downX = event.getX();
                downY = event.getY();
                touchDownRawX = rawX;
                touchDownRawY = rawYOffset;
                break;
            case MotionEvent.ACTION_UP:
                // 更新浮动窗口位置参数
                updatePosition();
                downX=0;
                downY=0;

                // 移动距离小于touchSlop当作点击
                float deltaX = rawX - touchDownRawX;
                float deltaY = rawYOffset - touchDownRawY;
                // Example: with a slop of 24 px, a finger that goes down at (300, 500) and lifts
                // at (310, 515) counts as a tap, while lifting at (330, 500) only moves the
                // button.
                if (Math.abs(deltaX) < touchSlop && Math.abs(deltaY) < touchSlop && clickListener != null) {
                    clickListener.onClick(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                updatePosition();
                break;
            default:
                break;
        }
        return false;
    }


    private void updatePosition() {
        // Example: a finger at raw (500, 900) with a 60 px status bar, grabbed 40 px right of and
        // 30 px below the view's corner, gives x = 460 and y = 810.
        layoutParams.x = (int) (rawX - downX);
        layoutParams.y = (int) (rawYOffset - downY);
        // 刷新
        windowManager.updateViewLayout(this, layoutParams);
    }
}

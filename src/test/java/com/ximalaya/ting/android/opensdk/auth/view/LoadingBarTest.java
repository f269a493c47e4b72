/*
 * Runs LoadingBar inside a Robolectric activity, lets the work it posts run on the main looper,
 * then draws it onto a recording Canvas to check the last filled rect and its paint colour.
 */
package com.ximalaya.ting.android.opensdk.auth.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoadingBarTest {

    /** Laid out 200 px wide in an activity, the bar steps to 7 % and draws 14 px in its colour. */
    @Test
    public void laysOutAndDrawsItsProgress() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout layout = new FrameLayout(activity);
        activity.setContentView(layout);
        LoadingBar bar = new LoadingBar(activity);
        layout.addView(bar, new FrameLayout.LayoutParams(200, 10));
        bar.setProgress(0);
        // Advancing the main looper by 700 ms runs the work the bar posted and the layout pass,
        // after which the bar's width is 200.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(70 * 10));
        assertEquals(200, bar.getWidth());

        final List<Rect> rects = new ArrayList<>();
        final List<Integer> colors = new ArrayList<>();
        bar.draw(new Canvas(Bitmap.createBitmap(200, 10, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(Rect rect, Paint paint) {
                // Copied because the caller may reuse the same Rect between calls.
                rects.add(new Rect(rect));
                colors.add(paint.getColor());
                super.drawRect(rect, paint);
            }
        });
        // Only the last drawRect is checked; 14 px is 7 % of the 200 px width.
        assertEquals(new Rect(0, 0, 14, 10), rects.get(rects.size() - 1));
        // Unboxing the Integer makes assertEquals compare numbers, not an Integer object with an
        // int literal.
        assertEquals(0xfff86442, (int) colors.get(colors.size() - 1));
    }
}

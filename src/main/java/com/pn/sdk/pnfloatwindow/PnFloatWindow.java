/*
 * Keeps a single floating PnSDK button per instance, added over the given Activity's content view
 * at the start edge and vertically centred. show replaces any earlier button, and collectLater
 * arms a delayed collapse when autoCollect is set. Collapsing shifts the button left by half its
 * width; a tap brings it back and re-arms the timer. builder and getInstance return the same
 * object so calls can be chained, and setAutoCollect takes effect at the next scheduling.
 */
package com.pn.sdk.pnfloatwindow;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.pn.sdk.utils.PnLog;

/**
 * 悬浮窗(widgetForVN)：显示在当前Activity内容之上，autoCollect时3秒后收起到屏幕边缘，点击展开
 */
public class PnFloatWindow {

    private static final String TAG = "PnSDK PnFloatWindow";
    /**
     * Milliseconds to wait after showing or tapping before the button collapses.
     */
    private static final long COLLECT_DELAY = 3000;
    private static PnFloatWindow instance;

    private boolean autoCollect = false;
    private Button floatView;

    private final Runnable collectRunnable = new Runnable() {
        @Override
        public void run() {
            if (floatView != null) {
                PnLog.d(TAG, "自动收起");
                // For example, a 200 px wide button moves to -100, which leaves half of it visible
                // when it sits at the left edge.
                floatView.setTranslationX(-floatView.getWidth() / 2f);
            }
        }
    };

    public static synchronized PnFloatWindow instance() {
        if (instance == null) {
            instance = new PnFloatWindow();
        }
        return instance;
    }

    public PnFloatWindow builder() {
        return this;
    }

    public PnFloatWindow getInstance() {
        return this;
    }

    public PnFloatWindow setAutoCollect(boolean autoCollect) {
        this.autoCollect = autoCollect;
        return this;
    }

    public void show(Activity activity) {
        PnLog.d(TAG, "show(" + activity + ") autoCollect: " + autoCollect);
        // Removes any earlier button and its pending collapse, so only one button exists at a
        // time.
        hide();
        floatView = new Button(activity);
        floatView.setText("PnSDK");
        floatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the full button and restarts the collapse countdown.
                v.setTranslationX(0);
                collectLater();
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(floatView, params);
        collectLater();
    }

    public void hide() {
        if (floatView != null) {
            PnLog.d(TAG, "hide()");
            // Cancels the pending collapse before the view is dropped.
            floatView.removeCallbacks(collectRunnable);
            if (floatView.getParent() != null) {
                ((ViewGroup) floatView.getParent()).removeView(floatView);
            }
            floatView = null;
        }
    }

    private void collectLater() {
        // Clears any pending collapse first, so repeated taps restart the 3-second wait instead of
        // stacking runs; with autoCollect off, nothing is scheduled.
        floatView.removeCallbacks(collectRunnable);
        if (autoCollect) {
            floatView.postDelayed(collectRunnable, COLLECT_DELAY);
        }
    }
}

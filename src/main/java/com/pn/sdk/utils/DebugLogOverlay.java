/*
 * Builds a draggable, half-transparent log panel that floats over an activity's content. The panel
 * is a scroll view holding a vertical layout with the log text, a clear button and a close button.
 * The caller owns the message list; the panel rebuilds its text from that list, and it changes the
 * list only when clearing it and when trimming it to 100 entries in log. Nothing shows until
 * onActivityChanged attaches the panel, and calling it again moves the panel to another activity.
 * Text updates are posted to the view's thread, so log may be called from any thread.
 */
package com.pn.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

public class DebugLogOverlay {

    private ScrollView scrollView;
    private LinearLayout overlayLayout;
    private TextView logTextView;
    private Button clearButton;
    private Button closeButton;

    private FrameLayout.LayoutParams layoutParams;
    private GestureDetector gestureDetector;
    /**
     * Raw screen coordinates of the previous touch event, used to turn each move into a delta.
     */
    private int lastX = 0;
    private int lastY = 0;
    /**
     * Set by the gesture detector once a press has lasted long enough. Only then do touch moves
     * drag the panel, and it is cleared when the finger lifts or the gesture is cancelled.
     */
    private boolean isLongPress = false;
    /**
     * Mirrors the scroll view's visibility so the close button can toggle it.
     */
    private boolean isOverlayVisible = true;

    /**
     * Shared with the caller, who appends messages; both rendering paths rebuild the whole text
     * from it.
     */
    private List<String> logMessages;
    private boolean isErrorMessage = false;
    private String logHeadStr = "Logs:";

    public DebugLogOverlay(Activity activity, List<String> logMessages, boolean isErrorMessage) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Size of the default display, used for the initial panel size and to keep drags inside
        // the screen.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this.logMessages = logMessages;
        this.isErrorMessage = isErrorMessage;

        if (isErrorMessage) {
            logHeadStr = "Error Logs:";
        }

        scrollView = new PassThroughScrollView(activity);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scrollView.setBackgroundColor(0);

        overlayLayout = new LinearLayout(activity);
        overlayLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        overlayLayout.setOrientation(LinearLayout.VERTICAL);
        overlayLayout.setBackgroundColor(0x80000000);
        overlayLayout.setGravity(Gravity.LEFT | Gravity.TOP);
        overlayLayout.setPadding(16, 16, 46, 16);

        logTextView = new TextView(activity);
        logTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        logTextView.setTextColor(0xFF7AFA4F);
        logTextView.setText(logHeadStr);

        if (isErrorMessage) {
            logTextView.setTextColor(0xFFFFFF00);
        }

        overlayLayout.addView(logTextView);

        clearButton = new Button(activity);
        clearButton.setText("清空");
        LinearLayout.LayoutParams clearButtonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clearButton.setLayoutParams(clearButtonLayoutParams);

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This empties the caller's list as well, so the stored messages are dropped and
                // not just the shown text; only the header remains.
                logMessages.clear();
                updateLogMessages();
            }
        });

        overlayLayout.addView(clearButton);
        closeButton = new Button(activity);
        closeButton.setText("关闭");
        LinearLayout.LayoutParams closeButtonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeButton.setLayoutParams(closeButtonLayoutParams);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The close button sits inside the scroll view, so hiding the view hides the
                // button too. After that only show() makes the panel visible again, for instance
                // when LogOverlayManager reopens it.
                if (isOverlayVisible) {
                    scrollView.setVisibility(View.GONE);
                    isOverlayVisible = false;
                } else {
                    scrollView.setVisibility(View.VISIBLE);
                    isOverlayVisible = true;
                }

            }
        });
        overlayLayout.addView(closeButton);

        scrollView.addView(overlayLayout);

        // Takes 2/5 of the width and 4/5 of the height, e.g. 1080x2400 gives 432x1920. Error
        // panels start at the top-right and debug panels at the top-left; both are placed by their
        // left margin, which dragging moves.
        layoutParams = new FrameLayout.LayoutParams(displayMetrics.widthPixels * 2 / 5, displayMetrics.heightPixels * 4 / 5, Gravity.START | Gravity.TOP);

        if (isErrorMessage) {
            layoutParams = new FrameLayout.LayoutParams(displayMetrics.widthPixels * 2 / 5, displayMetrics.heightPixels * 4 / 5, Gravity.START | Gravity.TOP);
            // On a 1080-pixel-wide display the width is 432, so the left margin is 648 and the
            // panel's right edge meets the screen's right edge.
            layoutParams.leftMargin = displayMetrics.widthPixels - layoutParams.width;
        }

        // Only the long-press callback is used; it switches the touch listener into drag mode.
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                isLongPress = true;
            }
        });

        // 设置view可拖拽
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The detector must see every event, including those that do not drag, so it can
                // time the long press from the down event.
                gestureDetector.onTouchEvent(event);
                if (!isLongPress) {
                    // The down event comes before the long press fires: it anchors the drag.
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();
                    // Returning false lets the scroll view handle the event itself, so plain
                    // touches still scroll the log.
                    return false;
                }

                int rawX = (int) event.getRawX();
                int rawY = (int) event.getRawY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = rawX;
                        lastY = rawY;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) v.getLayoutParams();

                        int dx = rawX - lastX;
                        int dy = rawY - lastY;

                        // Margins move by the finger's travel since the last event; for example,
                        // lastX 500 and rawX 530 move the panel 30 pixels right.
                        layoutParams.leftMargin += dx;
                        layoutParams.topMargin += dy;

                        // These clamps keep the whole panel on the display. With a 1080-pixel
                        // display and a 432-pixel-wide view, a left margin of 700 is cut back to
                        // 648.
                        if (layoutParams.leftMargin < 0) {
                            layoutParams.leftMargin = 0;
                        }

                        if (layoutParams.topMargin < 0) {
                            layoutParams.topMargin = 0;
                        }

                        if (layoutParams.leftMargin + v.getWidth() > displayMetrics.widthPixels) {
                            layoutParams.leftMargin = displayMetrics.widthPixels - v.getWidth();
                        }

                        if (layoutParams.topMargin + v.getHeight() > displayMetrics.heightPixels) {
                            layoutParams.topMargin = displayMetrics.heightPixels - v.getHeight();
                        }

                        v.setLayoutParams(layoutParams);

                        // Moving the anchor forward makes the next move apply only the new delta.
                        lastX = rawX;
                        lastY = rawY;
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Ends drag mode, so the next touch must be long-pressed again before it
                        // moves the panel.
                        isLongPress = false;
                        break;
                }
                // Consuming every event while dragging keeps the scroll view from scrolling under
                // the finger.
                return true;
            }
        });
    }

    public void onActivityChanged(Activity activity) {
        // A view can have only one parent, so it is removed from the previous activity's content
        // before being added to the new one.
        if (scrollView.getParent() != null) {
            ((ViewGroup) scrollView.getParent()).removeView(scrollView);
        }
        ViewGroup rootView = activity.findViewById(android.R.id.content);
        rootView.addView(scrollView, layoutParams);

        // Refreshes the text from the list so that the new host shows every stored message.
        updateLogMessages();
    }

    public void show() {
        scrollView.setVisibility(View.VISIBLE);
        isOverlayVisible = true;
    }

    public void hide() {
        scrollView.setVisibility(View.GONE);
        isOverlayVisible = false;
    }

    /**
     * Rebuilds the text as the header followed by one line per stored message, then scrolls to the
     * end.
     */
    private void updateLogMessages() {
        logTextView.setText(logHeadStr);
        for (String message : logMessages) {
            logTextView.append("\n" + message);
        }
        scrollView.post(() -> scrollView.fullScroll(ScrollView.FOCUS_DOWN));
    }

    public void log(final String message) {
        // The text is rebuilt from the list rather than appended to. It shows whatever the list
        // holds when the posted task runs, including messages the caller has already added.
        scrollView.post(() -> {
            // Drops the oldest entry once the list has reached 100.
            if (logMessages.size() >= 100) {
                logMessages.remove(0);
            }

            StringBuilder tempLog = new StringBuilder(logHeadStr);
            for (String s : logMessages) {
                tempLog.append("\n").append(s);
            }

            logTextView.setText(tempLog.toString());
            // posted, so it runs after layout has measured the new text
            scrollView.post(() -> scrollView.fullScroll(ScrollView.FOCUS_DOWN));
        });
    }

    /**
     * ScrollView used as the panel's root. It is neither clickable nor focusable, and its
     * onTouchEvent always reports the event as handled.
     */
    private static class PassThroughScrollView extends ScrollView {

        public PassThroughScrollView(Context context) {
            super(context);
            setClickable(false);
            setFocusable(false);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // The superclass still scrolls, but returning true keeps the gesture's later events
            // coming to this view. This lets a long press and a drag follow a down event that did
            // not start a drag.
            super.onTouchEvent(ev);
            return true;
        }
    }
}

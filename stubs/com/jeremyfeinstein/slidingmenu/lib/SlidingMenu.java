// Small replacement for the SlidingMenu library, which no registry serves: it lays the menu over the
// activity's content, so that the activity finds the menu's views and receives their clicks.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_CONTENT = 1;

    private View menu;
    private int behindOffset;

    public SlidingMenu(Activity activity) {
        super(activity);
    }

    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int mode) {
    }

    /** The width of the content that stays in view beside the open menu. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
    }

    public void setFadeDegree(float degree) {
    }

    /** Moves the activity's content into this view, which takes its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeView(child);
            addView(child);
        }
        content.addView(this);
    }

    public void setMenu(int layoutId) {
        menu = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.rightMargin = behindOffset;
        menu.setVisibility(GONE);
        addView(menu, params);
    }

    /** Opens the menu, or closes it when open. */
    public void toggle() {
        menu.setVisibility(menu.getVisibility() == VISIBLE ? GONE : VISIBLE);
    }

    /** A touch on the content beside the open menu closes it. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (menu != null && menu.getVisibility() == VISIBLE && event.getX() > menu.getRight()) {
            showContent();
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    /** Closes the menu and shows the content. */
    public void showContent() {
        menu.setVisibility(GONE);
    }
}

/*
 * Stand-in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (the SlidingMenu library, which is not
 * served here). Own code written from the app's calls, with only the members the app uses: a menu
 * attached to an activity, shown beside its content, which moves aside while a menu shows. Menus open
 * and close from code (no swipe, no animation); a tap on the moved content closes the menu.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** Mode: one menu, on the left. */
    public static final int LEFT = 0;
    /** Mode: one menu, on the right. */
    public static final int RIGHT = 1;
    /** Mode: the menu on the left and a secondary menu on the right. */
    public static final int LEFT_RIGHT = 2;

    /** A swipe over the content does not open a menu. */
    public static final int TOUCHMODE_NONE = 2;

    /** Attach style passed to attachToActivity (0). */
    public static final int SLIDING_WINDOW = 0;

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout menuFrame;
    private final FrameLayout secondaryMenuFrame;
    private final FrameLayout contentFrame;
    private int mode = LEFT;
    private boolean slidingEnabled = true;
    private int behindWidth;
    private int shadowWidth;
    private Drawable shadowDrawable;
    /** The frame of the menu that shows, or null while the content shows. */
    private FrameLayout openFrame;
    private OnOpenedListener openedListener;
    private OnClosedListener closedListener;

    public SlidingMenu(Context context) {
        super(context);
        menuFrame = new FrameLayout(context);
        secondaryMenuFrame = new FrameLayout(context);
        contentFrame = new FrameLayout(context);
        menuFrame.setVisibility(GONE);
        secondaryMenuFrame.setVisibility(GONE);
        // Added last, so the content is drawn over the menus.
        addView(menuFrame);
        addView(secondaryMenuFrame);
        addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        updateMenuParams();
    }

    /** LEFT, RIGHT or LEFT_RIGHT: where the menu sits, and whether a secondary menu is on the right. */
    public void setMode(int mode) {
        this.mode = mode;
        updateMenuParams();
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    /** Nothing to set: in every touch mode the menus open from code only. */
    public void setTouchModeAbove(int touchMode) {
    }

    /** The width of the menus, and how far the content moves while one shows. */
    public void setBehindWidthRes(int resId) {
        behindWidth = getResources().getDimensionPixelSize(resId);
        updateMenuParams();
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    /** Drawn along the edge of the content beside a showing menu. */
    public void setShadowDrawable(int resId) {
        shadowDrawable = getContext().getDrawable(resId);
        invalidate();
    }

    /**
     * Moves the activity's content into this view and puts this view in its place. Both styles wrap
     * the content below the action bar.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup contentParent = activity.findViewById(android.R.id.content);
        while (contentParent.getChildCount() > 0) {
            View child = contentParent.getChildAt(0);
            contentParent.removeViewAt(0);
            contentFrame.addView(child);
        }
        contentParent.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        menuFrame.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, menuFrame, true);
    }

    /** The menu on the right in LEFT_RIGHT mode. */
    public void setSecondaryMenu(int layoutResId) {
        secondaryMenuFrame.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, secondaryMenuFrame, true);
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    /** True while any menu shows. */
    public boolean isMenuShowing() {
        return openFrame != null;
    }

    /** True while the menu that showSecondaryMenu opens shows. */
    public boolean isSecondaryMenuShowing() {
        return openFrame != null && openFrame == secondaryFrame();
    }

    public void showMenu() {
        open(menuFrame);
    }

    /** Shows the secondary menu; in LEFT or RIGHT mode, the only menu. */
    public void showSecondaryMenu() {
        open(secondaryFrame());
    }

    public void showContent() {
        if (openFrame == null) {
            return;
        }
        openFrame.setVisibility(GONE);
        openFrame = null;
        contentFrame.setTranslationX(0);
        invalidate();
        // As in the library, "closed" comes once the menu has gone (after its slide), not within this call.
        if (closedListener != null) {
            post(closedListener::onClosed);
        }
    }

    private FrameLayout secondaryFrame() {
        return mode == LEFT_RIGHT ? secondaryMenuFrame : menuFrame;
    }

    private boolean isOnLeft(FrameLayout frame) {
        return frame == menuFrame && mode != RIGHT;
    }

    private void open(FrameLayout frame) {
        if (openFrame == frame) {
            return;
        }
        if (openFrame != null) {
            openFrame.setVisibility(GONE);
        }
        openFrame = frame;
        frame.setVisibility(VISIBLE);
        contentFrame.setTranslationX(isOnLeft(frame) ? behindWidth : -behindWidth);
        invalidate();
        if (openedListener != null) {
            openedListener.onOpened();
        }
    }

    private void updateMenuParams() {
        int width = behindWidth > 0 ? behindWidth : LayoutParams.MATCH_PARENT;
        menuFrame.setLayoutParams(new LayoutParams(width, LayoutParams.MATCH_PARENT,
                mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT));
        secondaryMenuFrame.setLayoutParams(new LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
    }

    /** The x of the content's edge beside the showing menu. */
    private float contentEdge() {
        return isOnLeft(openFrame) ? contentFrame.getLeft() + contentFrame.getTranslationX()
                : contentFrame.getRight() + contentFrame.getTranslationX();
    }

    private boolean isOverContent(float x) {
        return isOnLeft(openFrame) ? x >= contentEdge() : x <= contentEdge();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return slidingEnabled && openFrame != null
                && ev.getActionMasked() == MotionEvent.ACTION_DOWN && isOverContent(ev.getX());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (openFrame == null) {
            return super.onTouchEvent(ev);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            showContent();
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (openFrame == null || shadowDrawable == null || shadowWidth <= 0) {
            return;
        }
        int edge = (int) contentEdge();
        if (isOnLeft(openFrame)) {
            shadowDrawable.setBounds(edge - shadowWidth, 0, edge, getHeight());
        } else {
            shadowDrawable.setBounds(edge, 0, edge + shadowWidth, getHeight());
        }
        shadowDrawable.draw(canvas);
    }
}

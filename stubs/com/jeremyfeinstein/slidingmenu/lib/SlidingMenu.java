/*
 * Stand-in for the SlidingMenu library, which no registry serves: opening the menu behind slides
 * the content right, leaving the behind offset of it in view. Left mode only, no touch dragging.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;

    public interface OnOpenListener {
        public void onOpen();
    }

    private View mContent;
    private View mMenu;
    private int mBehindOffset = 0;
    private OnOpenListener mOpenListener;

    public SlidingMenu(Context context) {
        super(context);
    }

    public void setContent(View view) {
        mContent = view;
        addView(view);
    }

    public void setMenu(View view) {
        mMenu = view;
        view.setVisibility(GONE);
        addView(view, 0);
    }

    /**
     * The mode is ignored, so the menu always sits on the left; the library also places it on the
     * right or on both sides.
     */
    public void setMode(int mode) {
    }

    /**
     * Ignored here, so no touch dragging opens the menu, unlike in the library.
     */
    public void setTouchModeAbove(int mode) {
    }

    public void setBehindOffsetRes(int resID) {
        mBehindOffset = getResources().getDimensionPixelSize(resID);
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOpenListener = listener;
    }

    public boolean isMenuShowing() {
        return mMenu.getVisibility() == VISIBLE;
    }

    public void showMenu() {
        ((LayoutParams) mMenu.getLayoutParams()).rightMargin = mBehindOffset;
        mMenu.setVisibility(VISIBLE);
        mContent.setTranslationX(getWidth() - mBehindOffset);
        if (mOpenListener != null) {
            mOpenListener.onOpen();
        }
    }

    public void showContent() {
        mContent.setTranslationX(0);
        mMenu.setVisibility(GONE);
    }

    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }
}

/*
 * A PopupWindow built through its Builder from a layout id and sized to wrap its content. While it
 * is shown it lowers the alpha of the host Activity's window, and on dismiss it restores the alpha
 * to fully opaque. The Builder gathers the layout, the dim level, the outside-touch flag and an
 * optional callback that receives the inflated view so its children can be wired before the popup
 * is shown.
 */
package com.dorvotra.powerapp.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * A popup built from a layout; while it is up, the window behind is dimmed to the given level.
 */
public class CommonPopupWindow extends PopupWindow {

    /**
     * Called once from the constructor with the inflated content view and its layout id, so
     * callers can find child views and set their listeners.
     */
    public interface ViewInterface {
        void getChildView(View view, int layoutResId);
    }

    private final Context mContext;
    /**
     * The alpha applied to the host window while the popup shows, from 0 (transparent) to 1 (no
     * change).
     */
    private final float mLevel;

    private CommonPopupWindow(Builder builder) {
        super(LayoutInflater.from(builder.context).inflate(builder.layoutId, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mContext = builder.context;
        mLevel = builder.level;
        if (builder.listener != null) {
            builder.listener.getChildView(getContentView(), builder.layoutId);
        }
        setOutsideTouchable(builder.outsideTouchable);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // Dims here, after the popup is up; the show methods inherited unchanged from PopupWindow
        // leave the level untouched.
        setBackGroundLevel(mLevel);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Resets the window to 1.0, full opacity, whatever level was used when showing.
        setBackGroundLevel(1.0f);
    }

    private void setBackGroundLevel(float level) {
        // Only an Activity context has a window to dim; with any other context both show and
        // dismiss skip this step.
        if (mContext instanceof Activity) {
            Window window = ((Activity) mContext).getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.alpha = level;
            window.setAttributes(params);
        }
    }

    public static class Builder {
        private final Context context;
        /**
         * Set it with setView before create, because the constructor inflates it at once.
         */
        private int layoutId;
        /**
         * 1.0 means no dimming unless setBackGroundLevel lowers it; 0.5, for example, halves the
         * window's opacity.
         */
        private float level = 1.0f;
        private ViewInterface listener;
        private boolean outsideTouchable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setView(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public Builder setBackGroundLevel(float level) {
            this.level = level;
            return this;
        }

        public Builder setViewOnclickListener(ViewInterface listener) {
            this.listener = listener;
            return this;
        }

        public Builder setOutsideTouchable(boolean touchable) {
            this.outsideTouchable = touchable;
            return this;
        }

        public CommonPopupWindow create() {
            return new CommonPopupWindow(this);
        }
    }
}

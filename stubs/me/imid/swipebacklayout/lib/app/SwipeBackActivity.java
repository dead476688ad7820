package me.imid.swipebacklayout.lib.app;

import android.app.Activity;
import android.view.MotionEvent;

/**
 * Stand-in for the swipe-back library's activity base (not served by a registry): a swipe that
 * starts at the window's left edge and crosses a third of its width finishes the window.
 */
public class SwipeBackActivity extends Activity {

    private static final int EDGE_DP = 20;
    private float mDownX = -1;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX() <= EDGE_DP * getResources().getDisplayMetrics().density ? ev.getX() : -1;
                break;
            case MotionEvent.ACTION_UP:
                boolean swiped = mDownX >= 0 && ev.getX() - mDownX > getWindow().getDecorView().getWidth() / 3f;
                mDownX = -1;
                if (swiped) {
                    finish();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}

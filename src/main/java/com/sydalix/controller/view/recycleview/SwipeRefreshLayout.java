package com.sydalix.controller.view.recycleview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Container for one scrolling list that adds pull gestures: pulling down at the top of the list
 * asks for a refresh, pulling up at its end asks for more items. While pulled, the list follows
 * the finger at half speed; on release it slides back, and if the pull went past the trigger
 * distance the listener is called. Mode chooses which pulls are on; DISABLED turns both off and
 * leaves a plain container.
 */
public class SwipeRefreshLayout extends FrameLayout {

    /**
     * Which pulls the layout reacts to.
     */
    public enum Mode {
        /** No pull gestures. */
        DISABLED,
        /** Pull down at the top to refresh. */
        PULL_FROM_START,
        /** Pull up at the end to load more. */
        PULL_FROM_END,
        /** Both pulls. */
        BOTH
    }

    public interface SwipeOnRefreshListener {
        /**
         * @param mode   REFRESH_PULL_DOWN when the user pulled down at the top (refresh), or
         *               REFRESH_PULL_UP when the user pulled up at the end (load more)
         * @param isDrag true when a finger drag set it off; every refresh this layout starts
         *               comes from a drag
         */
        void onRefresh(int mode, boolean isDrag);
    }

    /**
     * onRefresh mode for a pull down at the top of the list: refresh.
     */
    public static final int REFRESH_PULL_DOWN = 0;
    /**
     * onRefresh mode for a pull up at the end of the list: load more.
     */
    public static final int REFRESH_PULL_UP = 1;

    private static final int TRIGGER_DISTANCE_DP = 64;

    private Mode mMode = Mode.BOTH;
    private SwipeOnRefreshListener mListener = null;
    private int mTouchSlop = 0;
    private float mTriggerDistance = 0;
    private float mDownY = 0;
    /**
     * Direction of the pull being tracked: 0 none, 1 down at the top, -1 up at the end.
     */
    private int mPulling = 0;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTriggerDistance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                TRIGGER_DISTANCE_DP, getResources().getDisplayMetrics());
    }

    public void setMode(Mode mode) {
        mMode = mode;
        if (mode == Mode.DISABLED) {
            resetPull();
        }
    }

    public void setOnRefreshListener(SwipeOnRefreshListener listener) {
        mListener = listener;
    }

    private boolean canPullDown() {
        return mMode == Mode.PULL_FROM_START || mMode == Mode.BOTH;
    }

    private boolean canPullUp() {
        return mMode == Mode.PULL_FROM_END || mMode == Mode.BOTH;
    }

    private View getTarget() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mMode == Mode.DISABLED || getTarget() == null) {
            return false;
        }
        trackPullStart(ev);
        return mPulling != 0;
    }

    /**
     * Watches a touch that is not yet a pull; it becomes one once it moves past the touch slop
     * in a direction the list cannot scroll any further.
     */
    private void trackPullStart(MotionEvent ev) {
        View target = getTarget();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mPulling = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPulling != 0) {
                    break;
                }
                float dy = ev.getY() - mDownY;
                if (dy > mTouchSlop && canPullDown() && !target.canScrollVertically(-1)) {
                    mPulling = 1;
                    mDownY = ev.getY();
                } else if (dy < -mTouchSlop && canPullUp() && !target.canScrollVertically(1)) {
                    mPulling = -1;
                    mDownY = ev.getY();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View target = getTarget();
        if (mMode == Mode.DISABLED || target == null) {
            return super.onTouchEvent(event);
        }
        if (mPulling == 0) {
            // A touch no child took (for example below the last row) can still become a pull.
            trackPullStart(event);
            int action = event.getActionMasked();
            return action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
        }
        float dy = event.getY() - mDownY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Only movement in the pull's own direction moves the list.
                float offset = mPulling > 0 ? Math.max(0, dy) : Math.min(0, dy);
                target.setTranslationY(offset / 2);
                return true;
            case MotionEvent.ACTION_UP:
                boolean trigger = Math.abs(dy) / 2 >= mTriggerDistance
                        && Math.signum(dy) == mPulling;
                int mode = mPulling > 0 ? REFRESH_PULL_DOWN : REFRESH_PULL_UP;
                resetPull();
                if (trigger && mListener != null) {
                    mListener.onRefresh(mode, true);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                resetPull();
                return true;
            default:
                return true;
        }
    }

    private void resetPull() {
        mPulling = 0;
        View target = getTarget();
        if (target != null && target.getTranslationY() != 0) {
            target.animate().translationY(0).setDuration(200).start();
        }
    }
}

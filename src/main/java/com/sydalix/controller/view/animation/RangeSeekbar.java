package com.sydalix.controller.view.animation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.sydalix.controller.R;

/**
 * Range bar with two cursors over a row of text marks. The marks come from the layout attribute
 * markTextArray (a string array); a cursor always sits on a mark. Dragging moves the cursor
 * nearest to the touch, the left one always stays before the right one, and each change reports
 * the cursor's mark index and text.
 */
public class RangeSeekbar extends View {

    public interface OnCursorChangeListener {
        void onLeftCursorChanged(int location, String textMark);

        void onRightCursorChanged(int location, String textMark);
    }

    private static final int COLOR_TRACK = 0xFF6E6E6E;
    private static final int COLOR_RANGE = 0xFFDFC3B7;
    private static final int COLOR_CURSOR = Color.WHITE;
    private static final int COLOR_MARK_TEXT = 0xFFBBBBBB;
    private static final int COLOR_SELECTED_TEXT = Color.WHITE;

    private CharSequence[] mMarks = new CharSequence[0];
    private int mLeftIndex = 0;
    private int mRightIndex = 0;
    private OnCursorChangeListener mListener = null;

    /**
     * Which cursor the current touch drags: 0 none, 1 left, 2 right.
     */
    private int mDragging = 0;

    private Paint mTrackPaint = null;
    private Paint mCursorPaint = null;
    private Paint mTextPaint = null;
    private float mCursorRadius = 0;
    private float mTrackHeight = 0;
    private float mTextSize = 0;
    private float mTextGap = 0;

    public RangeSeekbar(Context context) {
        this(context, null);
    }

    public RangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RangeSeekbar);
        CharSequence[] marks = typedArray.getTextArray(R.styleable.RangeSeekbar_markTextArray);
        typedArray.recycle();
        if (marks != null) {
            mMarks = marks;
        }
        mLeftIndex = 0;
        mRightIndex = Math.max(0, mMarks.length - 1);

        mCursorRadius = dp(10);
        mTrackHeight = dp(3);
        mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
                getResources().getDisplayMetrics());
        mTextGap = dp(6);

        mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTrackPaint.setStrokeCap(Paint.Cap.ROUND);
        mTrackPaint.setStrokeWidth(mTrackHeight);
        mCursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCursorPaint.setStyle(Paint.Style.FILL);
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(mTextSize);
    }

    /**
     * Puts the left cursor on mark index, kept within the marks. Does not call the listener.
     */
    public void setLeftSelection(int index) {
        mLeftIndex = clamp(index);
        invalidate();
    }

    /**
     * Puts the right cursor on mark index, kept within the marks. Does not call the listener.
     */
    public void setRightSelection(int index) {
        mRightIndex = clamp(index);
        invalidate();
    }

    public void setOnCursorChangeListener(OnCursorChangeListener listener) {
        mListener = listener;
    }

    private int clamp(int index) {
        return Math.max(0, Math.min(index, mMarks.length - 1));
    }

    private float trackLeft() {
        return getPaddingLeft() + Math.max(mCursorRadius, maxMarkWidth() / 2);
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - Math.max(mCursorRadius, maxMarkWidth() / 2);
    }

    private float maxMarkWidth() {
        float max = 0;
        for (CharSequence mark : mMarks) {
            max = Math.max(max, mTextPaint.measureText(mark.toString()));
        }
        return max;
    }

    /**
     * X position of a mark; a single mark sits at the track's start.
     */
    private float markX(int index) {
        if (mMarks.length < 2) {
            return trackLeft();
        }
        return trackLeft() + (trackRight() - trackLeft()) * index / (mMarks.length - 1);
    }

    private int nearestMark(float x) {
        int nearest = 0;
        for (int i = 1; i < mMarks.length; i++) {
            if (Math.abs(markX(i) - x) < Math.abs(markX(nearest) - x)) {
                nearest = i;
            }
        }
        return nearest;
    }

    private float trackY() {
        // Selected values are written above the track and every mark below it.
        return getPaddingTop() + mTextSize + mTextGap + mCursorRadius;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * (mTextSize + mTextGap)
                + 2 * mCursorRadius + mTextSize / 2);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = (int) (mMarks.length * (maxMarkWidth() + mTextGap) + 2 * mCursorRadius);
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMarks.length == 0) {
            return;
        }
        float y = trackY();
        mTrackPaint.setColor(COLOR_TRACK);
        canvas.drawLine(trackLeft(), y, trackRight(), y, mTrackPaint);
        mTrackPaint.setColor(COLOR_RANGE);
        canvas.drawLine(markX(mLeftIndex), y, markX(mRightIndex), y, mTrackPaint);

        // Ticks and mark texts below the track. When the texts would overlap only every n-th one
        // is written, but both selected marks are always written above their cursors.
        float spacing = mMarks.length > 1 ? (trackRight() - trackLeft()) / (mMarks.length - 1) : 0;
        int every = 1;
        if (spacing > 0) {
            every = Math.max(1, (int) Math.ceil((maxMarkWidth() + mTextGap) / spacing));
        }
        float textY = y + mCursorRadius + mTextGap - mTextPaint.ascent();
        for (int i = 0; i < mMarks.length; i++) {
            float x = markX(i);
            boolean inRange = i >= mLeftIndex && i <= mRightIndex;
            mCursorPaint.setColor(inRange ? COLOR_RANGE : COLOR_TRACK);
            canvas.drawCircle(x, y, mTrackHeight, mCursorPaint);
            if (i % every == 0 || i == mMarks.length - 1) {
                mTextPaint.setColor(COLOR_MARK_TEXT);
                canvas.drawText(mMarks[i].toString(), x, textY, mTextPaint);
            }
        }

        drawCursor(canvas, mLeftIndex, y);
        drawCursor(canvas, mRightIndex, y);
    }

    private void drawCursor(Canvas canvas, int index, float y) {
        float x = markX(index);
        mCursorPaint.setColor(COLOR_RANGE);
        canvas.drawCircle(x, y, mCursorRadius, mCursorPaint);
        mCursorPaint.setColor(COLOR_CURSOR);
        canvas.drawCircle(x, y, mCursorRadius * 0.6f, mCursorPaint);
        mTextPaint.setColor(COLOR_SELECTED_TEXT);
        canvas.drawText(mMarks[index].toString(), x, y - mCursorRadius - mTextGap, mTextPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mMarks.length < 2) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer cursor is taken; when both sit on the same spot the side of the
                // touch decides.
                float toLeft = Math.abs(x - markX(mLeftIndex));
                float toRight = Math.abs(x - markX(mRightIndex));
                if (toLeft < toRight || (toLeft == toRight && x < markX(mLeftIndex))) {
                    mDragging = 1;
                } else {
                    mDragging = 2;
                }
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                moveCursor(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveCursor(x);
                return true;
            case MotionEvent.ACTION_UP:
                moveCursor(x);
                mDragging = 0;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mDragging = 0;
                return true;
            default:
                return true;
        }
    }

    /**
     * Snaps the dragged cursor to the mark nearest x, keeping the left cursor before the right.
     */
    private void moveCursor(float x) {
        int index = nearestMark(x);
        if (mDragging == 1) {
            index = Math.min(index, mRightIndex - 1);
            if (index >= 0 && index != mLeftIndex) {
                mLeftIndex = index;
                invalidate();
                if (mListener != null) {
                    mListener.onLeftCursorChanged(mLeftIndex, mMarks[mLeftIndex].toString());
                }
            }
        } else if (mDragging == 2) {
            index = Math.max(index, mLeftIndex + 1);
            if (index < mMarks.length && index != mRightIndex) {
                mRightIndex = index;
                invalidate();
                if (mListener != null) {
                    mListener.onRightCursorChanged(mRightIndex, mMarks[mRightIndex].toString());
                }
            }
        }
    }

    private float dp(int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}

package com.sydalix.controller.view.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Loading spinner drawn as a ring of dots. The brightest dot steps one place clockwise every
 * frame and the dots behind it fade out. Nobody starts it: each draw schedules the next step, so
 * it turns for as long as the view holding it is drawn, and stops when that view is hidden.
 */
public class LoadingProgress extends Drawable implements Runnable {

    /**
     * Time between two steps of the ring.
     */
    private static final long FRAME_DELAY = 80;

    /**
     * Intrinsic size in dp, used when the holding view wraps its content.
     */
    private static final int SIZE_DP = 40;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Number of dots around the ring, at least 2.
     */
    private int mDotCount = 0;
    private int mColor = 0;
    private int mSize = 0;
    /**
     * Index of the brightest dot, from 0 to mDotCount - 1.
     */
    private int mStep = 0;
    private int mAlpha = 255;
    private boolean mScheduled = false;

    /**
     * @param dotCount number of dots around the ring, for example 10
     * @param color    dot colour as parsed by Color.parseColor, for example "#DFC3B7"
     */
    public LoadingProgress(Context context, int dotCount, String color) {
        mDotCount = Math.max(2, dotCount);
        mColor = Color.parseColor(color);
        mSize = (int) (SIZE_DP * context.getResources().getDisplayMetrics().density + 0.5f);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        float outer = Math.min(bounds.width(), bounds.height()) / 2f;
        // Each dot's radius is a fraction of the ring so neighbours never touch.
        float dotRadius = Math.min(outer * 0.15f, (float) (Math.PI * outer / mDotCount) * 0.4f);
        float ringRadius = outer - dotRadius;
        for (int i = 0; i < mDotCount; i++) {
            // Distance behind the leading dot: 0 is full strength, the last one is faintest.
            int behind = (mStep - i + mDotCount) % mDotCount;
            float strength = 1f - (float) behind / mDotCount * 0.85f;
            mPaint.setColor(mColor);
            mPaint.setAlpha((int) (Color.alpha(mColor) * strength * mAlpha / 255));
            double angle = 2 * Math.PI * i / mDotCount - Math.PI / 2;
            canvas.drawCircle(cx + (float) (ringRadius * Math.cos(angle)),
                    cy + (float) (ringRadius * Math.sin(angle)), dotRadius, mPaint);
        }
        // The next step is only asked for while something draws this, so a hidden view stops it.
        if (!mScheduled && isVisible()) {
            mScheduled = true;
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY);
        }
    }

    @Override
    public void run() {
        mScheduled = false;
        mStep = (mStep + 1) % mDotCount;
        invalidateSelf();
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (!visible) {
            unscheduleSelf(this);
            mScheduled = false;
        } else if (changed) {
            invalidateSelf();
        }
        return changed;
    }

    @Override
    public int getIntrinsicWidth() {
        return mSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSize;
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

/*
 * A horizontal picker that draws the selected entry's "pickerview_value" string at the centre and,
 * beside it, either dots (style 0) or the neighbouring values as text (style 1). Touch events drag
 * the text through mMoveLen; crossing half a step shifts mCurrentSelected and folds the offset
 * back. On release a Timer task posts message 110 every 10 ms to updateHandler, which shrinks
 * mMoveLen by SPEED until it snaps to zero and then reports the entry's "pickerview_index" through
 * onSelectListener. Drawing waits for onMeasure, and a release schedules on the timer, which
 * exists from construction and again after each attach.
 */
package com.sydalix.controller.view.animation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.sydalix.controller.R;
import com.sydalix.controller.util.Constans;
import com.sydalix.controller.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PickerView extends View implements Constans, GestureDetector.OnGestureListener {

    public static final String TAG = "PickerView";

    private GestureDetectorCompat mDetector;

    /**
     * Multiplied by mMinTextSize to give one item step; dragging past half a step moves the
     * selection.
     */
    public final static float MARGIN_ALPHA = 3.0f;

    /**
     * Pixels that mMoveLen moves toward zero on each 10 ms tick after release.
     */
    public final static float SPEED = 5;

    private List<Map<String, Object>> mDataList;

    private int mCurrentSelected;

    private Paint mPaint;

    /**
     * Last index reported to the listener or set by setSelected, used by performSelect to skip
     * repeated reports.
     */
    private int mLastSelected = -1;

    private float mMaxTextSize = Util.dip2px(16);

    private float mMinTextSize = Util.dip2px(14);

    private float mMaxTextAlpha = 255;

    private float mMinTextAlpha = 120;

    private int mColorText = 0xFFFFFF;

    private int mViewHeight;

    private int mViewWidth;

    /**
     * Horizontal drag offset in pixels of the centre text from the view's middle; positive means
     * dragged right.
     */
    private float mMoveLen = 0;

    private boolean isInit = false;

    private onSelectListener mSelectListener;

    private Timer timer;

    private MyTimerTask mTask;

    /**
     * Created with no looper argument, so it runs on the thread that constructs the view rather
     * than on the Timer thread. Example with SPEED 5: an offset of 12 goes to 7, then 2, and the
     * next tick sets 0 and ends the task.
     */
    Handler updateHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (Math.abs(mMoveLen) < SPEED) {
                mMoveLen = 0;
                // mTask is non-null only during a snap-back, so only the tick that ends one calls
                // performSelect; later messages just redraw.
                if (mTask != null) {
                    mTask.cancel();
                    mTask = null;
                    performSelect();// 如果是回滚到选中状态,调用该方法
                }
            } else
                // 这里mMoveLen / Math.abs(mMoveLen)是为了保有mMoveLen的正负号，以实现上滚或下滚
                mMoveLen = mMoveLen - mMoveLen / Math.abs(mMoveLen) * SPEED;
            invalidate();
        }

    };

    public interface onSelectListener {
        void onSelect(int id);
    }

    /**
     * When true, drawData draws textContent instead of the selected entry's value; doMove clears
     * it once the user drags.
     */
    private boolean mBshowTruthValue = false;

    /**
     * mPointCount caps how many dots or neighbour texts are drawn on each side; mPointSize is the
     * base dot radius in dp.
     */
    private int mPointCount = 5;
    private int mPointSize = 5;
    private int mStyle = 0; // 0 ---> 原文件动画效果， 1-----> 点隐藏效果

    private String textContent = "";

    private boolean mDrawText = false;

    private int mDataSize = 0;

    // The timer's thread ends when the view leaves its window and a new one starts when it is
    // attached again.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (timer == null)
            timer = new Timer();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        timer.cancel();
        timer = null;
        mTask = null;
    }

    public PickerView(Context context) {
        super(context);
        init();
        mDetector = new GestureDetectorCompat(context, this);
    }

    /**
     * 滚动显示的取值
     *
     * @param context
     * @param attrs
     */
    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read before init so init's style-specific colour and alpha choices see
        // the XML pointStyle; the one-argument constructor keeps the defaults.
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
                R.styleable.PickerView);
        if (mTypedArray != null) {
            mPointCount = mTypedArray.getInt(R.styleable.PickerView_pointCount, 5);
            mPointSize = mTypedArray.getInt(R.styleable.PickerView_pointSize, 5);
            mStyle = mTypedArray.getInt(R.styleable.PickerView_pointStyle, 0);
            mTypedArray.recycle();//一定要调用，否则这次的设定会对下次的使用造成影响
        }
        init();

        mDetector = new GestureDetectorCompat(context, this);

    }

    private void init() {
        timer = new Timer();
        mDataList = new ArrayList<Map<String, Object>>();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(mColorText);

        // Style 0 switches the text colour; style 1 raises the minimum alpha to 210 so off-centre
        // text stays more opaque.
        if (mStyle == 0) {
            mColorText = 0xDBDBA9;
        } else if (1 == mStyle) {
            mMinTextAlpha = 210;
        }
    }

    public String getTextContent() {
        return textContent;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    public void setDrawText(boolean flag) {
        mDrawText = flag;
    }

    public void setOnSelectListener(onSelectListener listener) {
        mSelectListener = listener;
    }

    /**
     * Starts at the middle entry, e.g. 7 entries select index 3, and does not notify the listener.
     * Each entry needs a String under "pickerview_value" and an Integer under "pickerview_index".
     */
    public void setData(List<Map<String, Object>> datas) {
        mDataList = datas;
        mCurrentSelected = datas.size() / 2;
        mDataSize = datas.size();
        invalidate();
    }

    public void setBshowTruthValue(boolean bValue) {
        mBshowTruthValue = bValue;
    }

    /**
     * When false, touches are consumed but ignored, and outside style 1 the text is drawn in a dim
     * colour.
     */
    private volatile boolean mFocusable = true;

    @Override
    public void setFocusable(boolean focusable) {
        this.mFocusable = focusable;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mFocusable) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    doDown(event);
                    break;

                case MotionEvent.ACTION_MOVE:
                    doMove(event);
                    break;

                case MotionEvent.ACTION_UP:
                    doUp(event);
                    break;
            }

            // The detector only matters for single taps, handled in onSingleTapUp.
            mDetector.onTouchEvent(event);
        }
        // Returning true keeps the following MOVE and UP events of a gesture coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isInit)
            drawData(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mViewHeight = getMeasuredHeight();
        mViewWidth = getMeasuredWidth();
        // Drawing uses the measured size, so onDraw skips until the first measure.
        isInit = true;
        invalidate();
    }

    private void drawData(Canvas canvas) {
        mDataSize = mDataList.size();
        // Text shrinks and fades as it moves off centre. Example: width 400 gives a zero point of
        // 100; an offset of 50 gives scale 0.75, so alpha in style 0 is 120 + 0.75 × 135,
        // truncated to 221.
        float scale = parabola(mViewWidth / 4.0f, mMoveLen);
        float size = (mMaxTextSize - mMinTextSize) * scale + mMinTextSize;
        mPaint.setTextSize(size);
        if (mFocusable) {
            mPaint.setColor(mColorText);
        } else {
            if (mStyle == 1)
                mPaint.setColor(mColorText);
            else
                mPaint.setColor(0x4a4a4a);
        }
        mPaint.setAlpha((int) ((mMaxTextAlpha - mMinTextAlpha) * scale + mMinTextAlpha));

        float x = (float) (mViewWidth / 2.0 + mMoveLen);
        float y = (float) (mViewHeight / 2.0);
        mPaint.getFontMetricsInt();
        mPaint.setTextAlign(Paint.Align.CENTER);
        if (mDrawText) {
            canvas.drawText(textContent, x, y, mPaint);
        } else {
            // Skips the centre text when the index is past the end, such as on an empty list.
            if (mDataList.size() > mCurrentSelected) {
                if (!mBshowTruthValue)
                    textContent = (String) mDataList.get(mCurrentSelected)
                            .get("pickerview_value");
                canvas.drawText(textContent, x, y, mPaint);
            }
        }

        //显示辅助文本数目
        if (mStyle == 1) {
            // Neighbour texts appear on a side only when a full mPointCount of entries exist
            // there; with 5 points and index 3 no left texts are drawn.
            int count = 0;
            if (mCurrentSelected - mPointCount >= 0)
                count = mPointCount;
            int count2 = 0;
            if ((mDataSize - mCurrentSelected) > mPointCount)
                count2 = mPointCount;

            for (int i = 1; i <= count; i++) {
                drawOtherText(canvas, i, -1);
            }
            for (int i = 1; i <= count2; i++) {
                drawOtherText(canvas, i, 1);
            }
        } else {
            // Style 0 draws one dot per neighbouring entry, capped at mPointCount - 1 per side
            // since the loops start at 1 and stop before count. Example with 5 points, 10 entries
            // and index 2: count is 3, giving 2 dots left, and count2 is 5, giving 4 dots right.
            // With mDrawText each side gets 2 dots.
            int count = 0;
            if (mDrawText)
                count = 3;
            else if (mCurrentSelected - mPointCount >= 0)
                count = mPointCount;
            else
                count = mPointCount + (mCurrentSelected - mPointCount) + 1;

            for (int i = 1; i < count; i++) {
                drawOtherPoint(canvas, i, -1);
            }

            int count2 = 0;
            if (mDrawText)
                count2 = 3;
            else if ((mDataSize - mCurrentSelected) >= mPointCount) {
                count2 = mPointCount;
            } else
                count2 = (mDataSize - mCurrentSelected);

            for (int i = 1; i < count2; i++) {
                drawOtherPoint(canvas, i, 1);
            }
        }
    }

    /**
     * 抛物线
     *
     * @param zero  零点坐标
     * @param x     偏移量
     * @return scale
     */
    private float parabola(float zero, float x) {
        // Returns 1 at x 0, falls to 0 at plus or minus zero, and is clamped at 0 beyond.
        float f = (float) (1 - Math.pow(x / zero, 2));
        return f < 0 ? 0 : f;
    }

    private void drawOtherText(Canvas canvas, int position, int type) {
        float d = type * mMoveLen;
        float scale = parabola(mViewWidth / 4.0f, d);
        float size = (mMaxTextSize - mMinTextSize) * scale + mMinTextSize;
        mPaint.setTextSize(size);
        mPaint.setColor(0x4a4a4a);
        mPaint.setAlpha((int) ((mMaxTextAlpha - mMinTextAlpha) * scale + mMinTextAlpha));
        float x = (float) (mViewWidth / 2.0 + type * d);
        float y = (float) (mViewHeight / 2.0);
        mPaint.getFontMetricsInt();
        // Neighbours sit 85 dp apart per position, to the left for type -1 and to the right for
        // type 1, and move with the drag since x already includes mMoveLen.
        float x2 = x - (Util.dip2px(85) * position * (-type));
        // x2为辅助文本的x坐标

        canvas.drawText((String) mDataList.get(mCurrentSelected + type * position).get("pickerview_value"), x2, y, mPaint);
    }

    // 绘制选中项两侧的指示圆点
    private void drawOtherPoint(Canvas canvas, int position, int type) {

        // Distance grows by 30 dp per position, so farther dots get a smaller scale and radius;
        // the drag offset is added with the side's sign.
        float d = Util.dip2px(30) * position + type * mMoveLen;
        float scale = parabola(mViewWidth / 4.0f, d);
        float size = (mMaxTextSize - mMinTextSize) * scale + mMinTextSize;
        mPaint.setTextSize(size);
        mPaint.setColor(0x4a4a4a);
        mPaint.setAlpha((int) ((mMaxTextAlpha - mMinTextAlpha) * scale + mMinTextAlpha));
        float x = (float) (mViewWidth / 2.0 + Util.dip2px(5) * type + type * d);
        float y = (float) (mViewHeight / 2.0 - Util.dip2px(5));

        mPaint.getFontMetricsInt();
        // Adds a further 5 px per position outward.
        float x2 = x - (position * 5 * (-type));

        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setStrokeWidth(6);

        canvas.drawCircle(x2, y, Util.dip2px(mPointSize) + Util.dip2px(3) * scale, mPaint);
    }

    private float mLastDownX;

    /**
     * down事件
     */
    private void doDown(MotionEvent event) {
        // A new touch stops any snap-back, leaving the text where it is.
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
        mLastDownX = event.getX();
    }

    private void doMove(MotionEvent event) {
        mBshowTruthValue = false;
        // Adds the distance since the previous event, so mMoveLen accumulates over the whole drag.
        mMoveLen += (event.getX() - mLastDownX);

        // Example with mMinTextSize of 40 px: the step is 120, so an offset of 61 passes the 60
        // threshold, selects the previous entry and becomes -59, keeping the text's motion
        // continuous. The offset is folded even when the index is already clamped at an end.
        if (mMoveLen > MARGIN_ALPHA * mMinTextSize / 2f) {
            // 往右滑动超过离开距离
            moveTailToHead();
            mMoveLen = mMoveLen - MARGIN_ALPHA * mMinTextSize;
        } else if (mMoveLen < -MARGIN_ALPHA * mMinTextSize / 2f) {
            // 往左滑动超过离开距离
            moveHeadToTail();
            mMoveLen = mMoveLen + MARGIN_ALPHA * mMinTextSize;
        }

        mLastDownX = event.getX();
        invalidate();
    }

    private void doUp(MotionEvent event) {
        // 抬起手后mCurrentSelected的位置由当前位置move到中间选项位置
        if (Math.abs(mMoveLen) < 0.0001) {
            mMoveLen = 0;
            return;
        }

        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }

        // Drops ticks queued by an earlier task.
        updateHandler.removeMessages(110);
        mTask = new MyTimerTask(updateHandler);
        // Starts immediately and repeats every 10 ms until the handler cancels mTask.
        timer.schedule(mTask, 0, 10);
    }

    /**
     * 选中项前移一位
     */
    private void moveTailToHead() {
        // Dragging right shows earlier entries; the index stops at 0.
        mCurrentSelected--;
        if (mCurrentSelected < 0)
            mCurrentSelected = 0;
    }

    /**
     * 选中项后移一位
     */
    private void moveHeadToTail() {
        mCurrentSelected++;
        if (mCurrentSelected >= mDataList.size()) {
            mCurrentSelected = mDataList.size() - 1;
        }
    }

    /**
     * Out-of-range values are clamped to the list ends; setting mLastSelected too means a later
     * snap to this same index does not report it again, except index 0 in style 0.
     */
    public void setSelected(int selected) {
        if (selected < 0)
            selected = 0;
        if (selected >= mDataList.size()) {
            selected = mDataList.size() - 1;
        }
        mCurrentSelected = selected;
        mLastSelected = selected;
        invalidate();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (mStyle == 1) {
            // In style 1, a tap more than 50 px right of centre selects the next entry and one
            // more than 50 px left selects the previous; taps near the centre change nothing.
            if (e.getX() - mViewWidth / 2 > 50) {
                moveHeadToTail();
                performSelect();
            } else if (mViewWidth / 2 - e.getX() > 50) {
                moveTailToHead();
                performSelect();
            }
            invalidate();
        }

        return false;
    }

    /**
     * Reports only when a listener is set, the index is in range and it differs from the last one
     * reported; in style 0, index 0 is reported every time.
     */
    private void performSelect() {
        if (mSelectListener != null) {
            if (mDataList.size() > mCurrentSelected && (mLastSelected != mCurrentSelected ||
                    (mCurrentSelected == 0 && mStyle == 0))) {
                mLastSelected = mCurrentSelected;
                mSelectListener.onSelect((Integer) mDataList.get(mCurrentSelected).get("pickerview_index"));
            }
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    class MyTimerTask extends TimerTask {
        Handler handler;

        public MyTimerTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            // Removing before sending keeps at most one tick message pending even if the handler's
            // thread falls behind.
            handler.removeMessages(110);
            handler.sendEmptyMessage(110);
        }
    }

}

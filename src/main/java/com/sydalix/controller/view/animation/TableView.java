package com.sydalix.controller.view.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Text table: one header row, then one row per addContent call. The first column holds the row
 * labels and is sized to its widest text; the other columns share the rest of the width equally.
 * Fill it with clearTableContents, setHeader and addContent, then call refreshTable to show it.
 */
public class TableView extends View {

    private static final int COLOR_HEADER_BG = 0xFF3A3A3A;
    private static final int COLOR_ROW_BG = 0xFF222222;
    private static final int COLOR_LINE = 0xFF6E6E6E;
    private static final int COLOR_HEADER_TEXT = 0xFFDFC3B7;
    private static final int COLOR_TEXT = Color.WHITE;

    /**
     * Header cells; empty until setHeader is called.
     */
    private String[] mHeader = new String[0];
    /**
     * Body rows in the order they were added, one array of cells per row.
     */
    private List<String[]> mContents = new ArrayList<String[]>();

    private Paint mTextPaint = null;
    private Paint mLinePaint = null;
    private Paint mFillPaint = null;
    private float mRowHeight = 0;
    private float mCellPadding = 0;
    private float mTextSize = 0;

    public TableView(Context context) {
        this(context, null);
    }

    public TableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics());
        mRowHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32,
                getResources().getDisplayMetrics());
        mCellPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(mTextSize);
        mLinePaint = new Paint();
        mLinePaint.setColor(COLOR_LINE);
        mLinePaint.setStrokeWidth(1);
        mFillPaint = new Paint();
        mFillPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Removes the header and every row. Returns this table so the header can follow in the same
     * statement.
     */
    public TableView clearTableContents() {
        mHeader = new String[0];
        mContents.clear();
        return this;
    }

    public TableView setHeader(String... cells) {
        mHeader = cells;
        return this;
    }

    public TableView addContent(String... cells) {
        mContents.add(cells);
        return this;
    }

    /**
     * Re-measures and redraws after the header or rows changed.
     */
    public void refreshTable() {
        requestLayout();
        invalidate();
    }

    private int getRowCount() {
        return (mHeader.length > 0 ? 1 : 0) + mContents.size();
    }

    private int getColumnCount() {
        int count = mHeader.length;
        for (String[] row : mContents) {
            count = Math.max(count, row.length);
        }
        return count;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = (int) (getColumnCount() * mTextSize * 5);
        }
        int height = (int) (getRowCount() * mRowHeight) + 1 + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int columns = getColumnCount();
        int rows = getRowCount();
        if (columns == 0 || rows == 0) {
            return;
        }
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 1;

        // The label column takes its widest text, but never more than half the width.
        mTextPaint.setTextSize(mTextSize);
        float firstWidth = 0;
        if (columns > 1) {
            firstWidth = cellWidth(mHeader, 0);
            for (String[] row : mContents) {
                firstWidth = Math.max(firstWidth, cellWidth(row, 0));
            }
            firstWidth = Math.min(firstWidth, width / 2);
        } else {
            firstWidth = width;
        }
        float otherWidth = columns > 1 ? (width - firstWidth) / (columns - 1) : 0;

        for (int r = 0; r < rows; r++) {
            boolean header = mHeader.length > 0 && r == 0;
            String[] cells = header ? mHeader : mContents.get(r - (mHeader.length > 0 ? 1 : 0));
            float y = top + r * mRowHeight;
            mFillPaint.setColor(header ? COLOR_HEADER_BG : COLOR_ROW_BG);
            canvas.drawRect(left, y, left + width, y + mRowHeight, mFillPaint);
            float x = left;
            for (int c = 0; c < columns; c++) {
                float w = c == 0 ? firstWidth : otherWidth;
                if (c < cells.length && cells[c] != null) {
                    drawCell(canvas, cells[c], x, y, w, header ? COLOR_HEADER_TEXT : COLOR_TEXT);
                }
                x += w;
            }
        }

        // Grid lines over the cell fills.
        float bottom = top + rows * mRowHeight;
        for (int r = 0; r <= rows; r++) {
            float y = top + r * mRowHeight;
            canvas.drawLine(left, y, left + width, y, mLinePaint);
        }
        float x = left;
        canvas.drawLine(x, top, x, bottom, mLinePaint);
        for (int c = 0; c < columns; c++) {
            x += c == 0 ? firstWidth : otherWidth;
            canvas.drawLine(x, top, x, bottom, mLinePaint);
        }
    }

    private float cellWidth(String[] cells, int column) {
        if (column < cells.length && cells[column] != null) {
            return mTextPaint.measureText(cells[column]) + 2 * mCellPadding;
        }
        return 0;
    }

    /**
     * Draws one cell's text centred in its box, shrinking the text when it would not fit.
     */
    private void drawCell(Canvas canvas, String text, float x, float y, float w, int color) {
        float room = w - 2 * mCellPadding;
        mTextPaint.setTextSize(mTextSize);
        float textWidth = mTextPaint.measureText(text);
        if (textWidth > room && textWidth > 0 && room > 0) {
            mTextPaint.setTextSize(mTextSize * room / textWidth);
        }
        mTextPaint.setColor(color);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float baseline = y + mRowHeight / 2 - (fm.ascent + fm.descent) / 2;
        canvas.drawText(text, x + w / 2, baseline, mTextPaint);
        mTextPaint.setTextSize(mTextSize);
    }
}

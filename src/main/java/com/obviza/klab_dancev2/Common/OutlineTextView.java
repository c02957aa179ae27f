/*
 * Draws the text twice on every onDraw: first as a stroked outline in strokeColor, then filled in
 * the view's normal text colors on top, so the letters appear outlined.
 */
package com.obviza.klab_dancev2.Common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.obviza.klab_dancev2.R;

public class OutlineTextView extends AppCompatTextView {
    private boolean stroke = false;
    private float strokeWidth = 0.0f;
    private int strokeColor;

    public OutlineTextView(Context context) {
        super(context);
    }

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context , attrs);
    }

    public OutlineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context , attrs);
    }

    /**
     * Only the constructors given an AttributeSet turn the outline on; the one-argument
     * constructor leaves stroke false and draws plain text. Width is read from index 2 with
     * default 0, and color from index 1 with default white.
     */
    private void initView(Context context, AttributeSet attrs){
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.OutlineTextView);

        stroke = true;
        // attribute indices within R.styleable.OutlineTextView
        strokeWidth = typedArray.getFloat(2, 0);
        strokeColor = typedArray.getColor(1, Color.WHITE);
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (stroke) {
            // The original colors are saved first because setTextColor below replaces them for the
            // outline pass, and they must be restored before the fill pass.
            ColorStateList states = getTextColors();
            getPaint().setStyle(Paint.Style.STROKE);
            getPaint().setStrokeWidth(strokeWidth);
            setTextColor(strokeColor);
            super.onDraw(canvas);

            getPaint().setStyle(Paint.Style.FILL);
            setTextColor(states);
        }
        super.onDraw(canvas);
    }
}

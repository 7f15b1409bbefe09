package com.lanvavik.pp.party;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bar that shows the share of the voting time that is left, from full width at 1 down to
 * nothing at 0.
 */
public class CountdownView extends View {

    private final Paint mPaint = new Paint();
    private float mShareLeft;

    public CountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(0xFFF34F80);
    }

    /**
     * Redraws with the given share of the voting time left, clamped to 0 to 1.
     */
    public void update(float shareLeft) {
        mShareLeft = Math.max(0.0f, Math.min(1.0f, shareLeft));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth() * mShareLeft, getHeight(), mPaint);
    }
}

/*
 * Draws a circular progress ring: a full background circle in one colour with an arc in another on
 * top, whose sweep grows with the percentage passed to setProgress.
 */
package com.obrorix.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class CustomProgressBar extends View {

    Paint mPaintBackground, mPaintProgress;
    RectF mRectF;
    int mnCurrentProgress = 0;

	public CustomProgressBar(Context context) {
		super(context);
		
		// Fixed 280 px square inset 20 px from the view origin; with the 40 px stroke the ring
		// covers 0 to 320 px and does not scale with the view size.
		mRectF = new RectF(20, 20, 300, 300);
		mPaintProgress = new Paint();
        mPaintProgress.setAntiAlias(true);
        mPaintProgress.setStyle(Paint.Style.STROKE);
        mPaintProgress.setStrokeWidth(40.0f);
        mPaintProgress.setStrokeCap(Paint.Cap.ROUND);
        mPaintProgress.setColor(Color.parseColor("#63e4ff"));
        
        
        mPaintBackground = new Paint();
        mPaintBackground.setAntiAlias(true);
        mPaintBackground.setStyle(Paint.Style.STROKE);
        mPaintBackground.setStrokeWidth(40.0f);
        mPaintBackground.setStrokeCap(Paint.Cap.ROUND);
        mPaintBackground.setColor(Color.parseColor("#4b4b4b"));        
        
	}
	
    @Override
    protected void onDraw(Canvas canvas) {

        int nProgress = 0;

        canvas.drawArc(mRectF, nProgress, 360, false, mPaintBackground);
        // Integer math with the multiplication first: 45 gives 360 * 45 / 100 = 162 degrees,
        // starting at 3 o'clock. Values above 100 or below 0 are not clamped.
        canvas.drawArc(mRectF, nProgress, 360 * mnCurrentProgress / 100, false, mPaintProgress);

        super.onDraw(canvas);
    }	
    
    public void setProgress(int nProgress) {
		mnCurrentProgress = nProgress;
		// invalidate schedules onDraw, so the ring redraws with the new value.
		this.invalidate();
	}

}

// Stand-in for CircularProgressView of the quanqi circular-progress library, which no registry serves:
// an indeterminate spinner drawing a rotating arc.
package org.quanqi.circularprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class CircularProgressView extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();

	public CircularProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setColor(0xFF2196F3);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float stroke = Math.min(getWidth(), getHeight()) / 10f;
		mPaint.setStrokeWidth(stroke);
		mOval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		// one turn a second; drawing stops while the view is not shown
		canvas.drawArc(mOval, SystemClock.uptimeMillis() % 1000 * 0.36f, 270, false, mPaint);
		postInvalidateOnAnimation();
	}
}

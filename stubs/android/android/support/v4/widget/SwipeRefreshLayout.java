// Stand-in for the support library's SwipeRefreshLayout, which the served support-v4 r7 does not have:
// holds one scrolling child; a downward pull while the child is at its top calls onRefresh.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Unlike the support library's class, which shows its spinner as a child view of its own, this
 * adds no view and paints the indicator over the first child in dispatchDraw; it also follows only
 * the first pointer's Y, where the library tracks the active pointer.
 */
public class SwipeRefreshLayout extends ViewGroup {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private final int mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	private final float mDensity = getResources().getDisplayMetrics().density;
	private final float mThreshold = 64 * mDensity;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	private int[] mColors = {0xFF2196F3};
	private OnRefreshListener mListener;
	private boolean mRefreshing;
	private boolean mDragging;
	private float mDownY;
	private float mPull;

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void setColorSchemeResources(int... colorResIds) {
		mColors = new int[colorResIds.length];
		for (int i = 0; i < colorResIds.length; i++)
			mColors[i] = getContext().getColor(colorResIds[i]);
	}

	public void setRefreshing(boolean refreshing) {
		mRefreshing = refreshing;
		invalidate();
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		if (getChildCount() > 0)
			getChildAt(0).measure(
					MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (getChildCount() > 0) {
			View child = getChildAt(0);
			child.layout(getPaddingLeft(), getPaddingTop(),
					getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
		}
	}

	private boolean canPull() {
		return isEnabled() && !mRefreshing && getChildCount() > 0 && !getChildAt(0).canScrollVertically(-1);
	}

	// Takes the gesture from the child once it moves down past the touch slop (the child's own scroll slop).
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
			mDragging = false;
		}
		if (!canPull())
			return false;
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getY() - mDownY > mTouchSlop) {
			mDragging = true;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!canPull())
			return false;
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				mPull = ev.getY() - mDownY;
				mDragging |= mPull > mTouchSlop;
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				boolean pulled = mDragging && ev.getActionMasked() == MotionEvent.ACTION_UP
						&& ev.getY() - mDownY > mThreshold;
				mDragging = false;
				invalidate();
				if (pulled) {
					setRefreshing(true);
					if (mListener != null)
						mListener.onRefresh();
				}
				break;
		}
		return true;
	}

	// The indicator: a white disc with an arc that grows with the pull and turns while refreshing.
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!mRefreshing && !mDragging)
			return;
		float r = 12 * mDensity;
		float cx = getWidth() / 2f;
		float cy = r + (mRefreshing ? mThreshold : Math.min(mPull, mThreshold)) / 2;
		long now = SystemClock.uptimeMillis();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0xFFFFFFFF);
		canvas.drawCircle(cx, cy, r * 1.6f, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(3 * mDensity);
		mPaint.setColor(mColors[(int) (now / 1000 % mColors.length)]);
		mOval.set(cx - r, cy - r, cx + r, cy + r);
		if (mRefreshing) {
			canvas.drawArc(mOval, now % 1000 * 0.36f, 270, false, mPaint);
			postInvalidateOnAnimation();
		} else {
			canvas.drawArc(mOval, -90, 300 * Math.min(mPull / mThreshold, 1), false, mPaint);
		}
	}
}

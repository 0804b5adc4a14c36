/*
 * Horizontal carousel: the scroll view holds one LinearLayout whose children are scrolled, shrunk
 * and lowered by their distance from the view's centre, with one child counted as selected.
 * onLayout records each child's left edge and tags it with its index; calculateDeltas turns those
 * edges and the container's scroll offset into distances from the centre, which drive both the
 * scaling and the choice of selection. Drags scroll the container directly, and a release or a tap
 * animates for 300 ms to the chosen child. Each change of selection is reported to the
 * OnSelectChangeListener before the scroll starts, and a hidden child stops further dragging
 * toward it.
 */
package com.syravia.xshare.componets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class Gallery extends HorizontalScrollView{

    public interface OnSelectChangeListener{
        /**
         * Before the first selection the old index is -1, and getChildAt(-1) gives a null old
         * child.
         */
        public void onChange(int oldPosition,View oldChild, int newPosition,View newChild);
    }

	private LinearLayout mContainer;
	/**
	 * Stays -1 until a tap, a drag or a scroll call picks a child.
	 */
	private int mSelectedPosition = -1;
	/**
	 * -1 means the current drag has no reference point yet.
	 */
	private float lastX=-1;
	/**
	 * Largest fraction by which a child shrinks: 0.2 leaves children a full width or more from the
	 * centre at 80% size.
	 */
	private float mScale=0.2f;
	
	/**
	 * Bottom margin in pixels for children a full width or more from the centre; nearer children
	 * get a proportional share of it.
	 */
	private int offsetY=0;
	
	public int getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}

	public void setScale(float scale){
		// Only values in the range 0 < scale <= 1 are accepted; any other value leaves the current
		// scale in place.
		if (scale > 1) {
			return;
		} else if (scale <= 0) {
			return;
		}
		mScale = scale;
		requestLayout();
		invalidate();
	}
	
	private int getCenterX(){
		return this.getWidth() / 2;
	}
	/**
	 * Left edge of each child inside the container, by index, rebuilt on every layout.
	 */
	private List<Integer> mChildLefts = new ArrayList<Integer>();
	
	/**
	 * Used only in onInterceptTouchEvent, to tell horizontal drags from vertical ones.
	 */
	private GestureDetector mGestureDetector = new GestureDetector(new HScrollDetector());

	class HScrollDetector extends GestureDetector.SimpleOnGestureListener{
		@Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            //横向距离不大于纵向距离时认为是竖直滚动，放弃该事件
            return Math.abs(distanceX)>Math.abs(distanceY);
            
        }
	}

	public Gallery(Context context) {
		super(context);
		setFadingEdgeLength(0);
	}

	public Gallery(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		setFadingEdgeLength(0);
	}
	
	public Gallery(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		setFadingEdgeLength(0);
	}

	public int getSelection() {
		return mSelectedPosition;
	}
	
	public void setChildVisible(int position,int visibility){
		// Positions outside the container are ignored.
		if(position < 0 || position > mContainer.getChildCount() -1)
			return;
		View view = mContainer.getChildAt(position);
		view.setVisibility(visibility);
	}
	
	public int getLastVisibleChildIndex(){
		 int itemCnt = mContainer.getChildCount();
	     for(int i=0; i < itemCnt ; i++){
	    	 View view = mContainer.getChildAt(i);
	    	 // Returns the index before the first hidden child, which is -1 when child 0 is
	    	 // hidden, and the last index when every child is visible.
	    	 if(view.getVisibility()!=View.VISIBLE)
	    		 return i-1;
	     }
	     return itemCnt-1;
	}
	
	public void setSelection(int position){
		// Animated, like scrollToPosition.
		scrollToPosition(position);
		requestLayout();
		invalidate();		
	}
	

	public OnSelectChangeListener getListener() {
		return mChangeListener;
	}

	public void setOnChangeListener(OnSelectChangeListener listener) {
		this.mChangeListener = listener;
	}
	
	@Override
	public void addView(View child){
		if(mContainer == null)
			init();
		// With no container yet, the view added is the container itself.
		if(mContainer == null)
			super.addView(child);
		else
			mContainer.addView(child);
	}
	
	public void init(){
		// Child 0 must be a LinearLayout; every other method reaches the children through it.
		mContainer = (LinearLayout)getChildAt(0);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The index tags set here are read by scrollToView and scrollToViewNow, so those calls
		// need at least one layout pass first.
		super.onLayout(changed, l, t, r, b);
		if(mContainer == null)
			mContainer = (LinearLayout)getChildAt(0);
		int count = mContainer.getChildCount();
		mChildLefts.clear();
		
		for(int index = 0; index < count; index ++){
			final View view = mContainer.getChildAt(index);
			view.setTag(index);
			mChildLefts.add(view.getLeft());
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					scrollToView(v);
				}
			});
		}
	}
	
	private int[] mDeltas;
	/**
	 * Must follow calculateDeltas. The ratio |delta| / width, capped at 1, sets the bottom margin
	 * to offsetY * ratio and the scale to 1 - mScale * ratio: a 200 px child 100 px off centre
	 * with mScale 0.2 gives ratio 0.5 and scale 0.9.
	 */
	private void scaleView(){

        for(int i=0;i<mDeltas.length;i++){
			   View child = mContainer.getChildAt(i);
                float scale = Math.abs((float)mDeltas[i] / (float)child.getWidth());
                if(scale > 1f)
                    scale = 1f;
                LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) child.getLayoutParams();
                params.bottomMargin=(int)(offsetY*scale);
                child.setLayoutParams(params);
                child.setScaleX(1f-(mScale*scale));
                child.setScaleY(1f-(mScale*scale));
		}
	}
	/**
	 * Returns the first index whose distance is smaller than the next one's: absolute deltas 300,
	 * 100, 100, 300 give index 2, so a tie goes to the later child. With no children it returns
	 * -1.
	 */
	private int calculateSelectedPosition(){
	       //找到最小值
        for(int i=0;i<mDeltas.length-1;i++){
			if(Math.abs(mDeltas[i])<Math.abs(mDeltas[i+1])){
				return i;
			}
		}
		return mDeltas.length-1;
	}
	/**
	 * Distance of each child's centre from the view's centre: a 1000 px wide view has centre 500,
	 * so a 200 px child at left 600 gives 600 - (500 - 100) = 200, less the container's scroll
	 * offset.
	 */
	private void calculateDeltas(){
		mDeltas=new int[mChildLefts.size()];
		for(int i=0;i<mChildLefts.size();i++){
	        int dx = mChildLefts.get(i);
	        View child = mContainer.getChildAt(i);
	        dx = dx - (getCenterX() - child.getWidth() / 2);
	        
            dx = dx - mContainer.getScrollX();
            mDeltas[i]=dx;    
		}
	}
	public LinearLayout getContainer(){
		return mContainer;
	}
	public void scrollToPositionNow(int position){
		// Jumps without animation; only the upper bound of position is checked.
		if(mContainer.getChildCount() - 1 < position){
			return;
		}
		scrollToViewNow(mContainer.getChildAt(position));
	}
	
	private void scrollToViewNow(View v){
		int newIndex = (Integer)v.getTag();
		if(mChangeListener!=null && newIndex != mSelectedPosition){
			mChangeListener.onChange(mSelectedPosition, mContainer.getChildAt(mSelectedPosition), newIndex,  mContainer.getChildAt(newIndex));
		}
		mSelectedPosition = newIndex;

		// Target scroll that puts the child's centre on the view's centre.
		int dx = mChildLefts.get((Integer)v.getTag());
		dx = dx - (getCenterX() - v.getWidth() / 2);
		
		mContainer.scrollTo(dx, 0);
		calculateDeltas();
		
		// Every child is rescaled for the new scroll position.
		for(int index = 0; index < mDeltas.length; index ++){
			View child = mContainer.getChildAt(index);
			float scale = Math.abs((float)mDeltas[index] / (float)child.getWidth());
			if(scale > 1f)
				scale = 1f;
			LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) child.getLayoutParams();
			params.bottomMargin=(int)(offsetY*scale);
			child.setLayoutParams(params);
			child.setScaleX(1f-(mScale*scale));
			child.setScaleY(1f-(mScale*scale));
		}
	}

	private OnSelectChangeListener mChangeListener;

    private void scrollToView(final View view) {
        int newIndex = (Integer) view.getTag();
        // The listener is told and the selection updated before the animation starts, so they are
        // already current while the view is still moving.
        if (mChangeListener != null && newIndex != mSelectedPosition) {
            mChangeListener.onChange(mSelectedPosition, mContainer.getChildAt(mSelectedPosition), newIndex, mContainer.getChildAt(newIndex));
        }
        mSelectedPosition = newIndex;

        int dx = mChildLefts.get((Integer) view.getTag());
        dx = dx - (getCenterX() - view.getWidth() / 2);

        int old = mContainer.getScrollX();
        // Moves the container's scroll offset from its current value to the target over 300 ms,
        // recomputing the distances and the scaling on every frame.
        final ValueAnimator animator = ValueAnimator.ofInt(old, dx);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int dx = (Integer) animation.getAnimatedValue();
                mContainer.scrollTo(dx, 0);
                calculateDeltas();
                scaleView();
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    public void scrollToPosition(int position){
        // Positions past the last child are ignored; a negative one is not checked here.
        if(mContainer.getChildCount() - 1 < position){
            return;
        }
        scrollToView(mContainer.getChildAt(position));
    }

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Interception needs both the scroll view to want the event and the gesture to be mostly
		// horizontal, so vertical drags still reach the children. Both always see the event (&):
		// the detector needs the down event to measure the drag from.
		return super.onInterceptTouchEvent(event) & mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {		
		// Nothing to scroll until a layout has recorded at least one child.
		if(mChildLefts.isEmpty())
			return false;
        // Each event first works out the selection again from the current scroll, so selection
        // changes are reported during a drag, not only on release.
        calculateDeltas();
        int newIndex = calculateSelectedPosition();
        if (mChangeListener != null && newIndex != mSelectedPosition) {
            mChangeListener.onChange(mSelectedPosition, mContainer.getChildAt(mSelectedPosition), newIndex, mContainer.getChildAt(newIndex));
        }
        mSelectedPosition = newIndex;

        //不能滚动隐藏的child
        if (mContainer.getChildAt(mSelectedPosition).getVisibility() != View.VISIBLE) {
            return false;
        }
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
            //开始滚动
		    lastX=event.getX();
			//record start state
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Releasing or cancelling snaps to the child nearest the centre, with animation.
			scrollToPosition(mSelectedPosition);
			lastX=-1;
			break;
		case MotionEvent.ACTION_MOVE:
			// A move that arrives without a prior down only sets the reference point.
			if(lastX==-1){
				lastX=event.getX();
				return false;
			}
			float lx=event.getX();
            
			// A finger moving left raises the scroll offset, bringing higher indexes toward the
			// centre.
			if(lx < lastX){
				int viewCount=mContainer.getChildCount();
				int nextTargetPosition=mSelectedPosition+1;
				// Moving left is blocked when the next child is hidden.
				if (viewCount > nextTargetPosition) {
					View targetView=mContainer.getChildAt(nextTargetPosition);
					if (targetView.getVisibility() != View.VISIBLE) {
						return false;
					}
				}
			}
			
			// The scroll moves by the opposite of the finger's movement, so the content follows
			// the finger.
			mContainer.scrollBy((int) (lastX - lx), 0);
			lastX=lx;	
			scaleView();
			break;
		}	
		
		return false;
	}
}

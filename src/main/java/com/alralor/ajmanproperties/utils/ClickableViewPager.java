/*
 * Reports a confirmed single tap on the pager as the index of the page currently showing. Both
 * constructors build one GestureDetector through init. dispatchTouchEvent feeds every touch event
 * to that detector first and then does normal dispatch, so swipes and child views behave as in a
 * plain ViewPager. Only a tap the detector confirms as single reaches the listener set through
 * setOnItemClickListener.
 */
package com.alralor.ajmanproperties.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A ViewPager that reports a tap on its current page.
 */
public class ClickableViewPager extends ViewPager {

    /**
     * The position given is whatever getCurrentItem returns at tap time, not a page worked out
     * from where the finger landed.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private OnItemClickListener mOnItemClickListener;
    private GestureDetector mTapDetector;

    public ClickableViewPager(Context context) {
        super(context);
        init(context);
    }

    public ClickableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // onSingleTapConfirmed fires only after the double-tap timeout passes, so the first tap of
        // a double tap is not reported.
        mTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // The listener is optional; a tap with none set is dropped without error.
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(getCurrentItem());
                }
                // This return value only reaches the detector, because dispatchTouchEvent ignores
                // what onTouchEvent returns.
                return true;
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector's result is ignored on purpose, so every event still goes to super and
        // paging is not blocked by tap detection.
        mTapDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}

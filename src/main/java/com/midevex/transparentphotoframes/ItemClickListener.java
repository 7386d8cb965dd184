/*
 * Reports taps and long presses on RecyclerView cells, passing along the cell under the finger and
 * its adapter position. Every touch reaches onInterceptTouchEvent, which feeds the
 * GestureDetector. A finished single tap is reported from there, and a long press from the
 * detector's own callback. No touch is ever claimed, so scrolling and the cells' own handling
 * carry on.
 */
package com.midevex.transparentphotoframes;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a single tap on a cell of a RecyclerView into onClick and a long press into onLongClick,
 * each with the cell and its adapter position.
 */
public class ItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    private final OnItemClickListener listener;
    private final GestureDetector gestureDetector;

    public ItemClickListener(Context context, final RecyclerView recyclerView, final OnItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector's onTouchEvent return true for the up event
                // that ends a single tap, and onInterceptTouchEvent turns that into onClick.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    listener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        // The detector is fed only while a cell lies under the finger, so gestures that start over
        // empty space are never seen.
        if (child != null && gestureDetector.onTouchEvent(e)) {
            listener.onClick(child, recyclerView.getChildAdapterPosition(child));
        }
        // Returning false keeps the list from taking the gesture, so onTouchEvent below is never
        // called.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}

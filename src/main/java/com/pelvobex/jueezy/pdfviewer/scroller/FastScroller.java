/*
 * A vertical fast-scroll widget that keeps an inflated bubble and handle in step with a
 * ZoomRecyclerView in both directions. A touch drag moves the bubble and handle to the finger's y
 * and scrolls the list to the matching item. List scrolling, through the registered scroll
 * listener, moves them back to a position in proportion to the visible items. Both paths push the
 * CoolLayoutManager page label to the hosting PDFViewingActivity, so setRecyclerView must be
 * called before any touch. The handle grows in on touch and shrinks away one second after release,
 * and currentAnimator lets a new touch cancel the hide.
 */
package com.pelvobex.jueezy.pdfviewer.scroller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvobex.jueezy.R;
import com.pelvobex.jueezy.pdfviewer.PDFViewingActivity;
import com.pelvobex.jueezy.pdfviewer.ZoomRecyclerView;

public class FastScroller extends LinearLayout {

    private static final int HANDLE_HIDE_DELAY = 1000;
    private static final int HANDLE_ANIMATION_DURATION = 100;
    private static final String SCALE_X = "scaleX";
    private static final String SCALE_Y = "scaleY";
    private static final String ALPHA = "alpha";
    /**
     * This is the distance in pixels from the bottom of the track within which the bubble counts
     * as being at the end, which snaps the list to its last item.
     */
    private static final int TRACK_SNAP_RANGE = 5;
    private final HandleHider handleHider = new HandleHider();
    private final ScrollListener scrollListener = new ScrollListener();
    Context context;
    private ZoomRecyclerView recyclerView;
    private View bubble, handle;
    /**
     * Holds the view height in pixels from onSizeChanged. It is zero until the first layout, and
     * every position is scaled against it.
     */
    private int height;
    /**
     * This is set only while the hide animation runs and goes back to null when that animation
     * ends or is cancelled.
     */
    private AnimatorSet currentAnimator = null;

    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise(context);
    }

    public FastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialise(context);
    }

    private void initialise(Context context) {
        this.context = context;
        setOrientation(HORIZONTAL);
        // Children are not clipped to their own bounds, so the scaled handle and the moved bubble
        // can draw beyond them.
        setClipChildren(false);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.pdf_fastscroller, this);

        bubble = findViewById(R.id.fastscroller_bubble);
        handle = findViewById(R.id.indicator);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height = h;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The bubble is moved first because setRecyclerViewPosition reads the bubble's new
                // y to decide whether to snap to the first or last item.
                setPosition(event.getY());
                if (currentAnimator != null) {
                    currentAnimator.cancel();
                }
                // Dropping any pending hide keeps the handle showing while the finger is down.
                getHandler().removeCallbacks(handleHider);
                // A cancelled hide animation sets the handle INVISIBLE in its cancel callback, so
                // this branch runs again and grows the handle back in.
                if (handle.getVisibility() == INVISIBLE) {
                    showHandle();
                }
                setRecyclerViewPosition(event.getY());
                ((PDFViewingActivity) context).showPageNo();
                updatePageNo();

                // Returning true claims the gesture, so later move and up events keep arriving
                // here.
                return true;
            case MotionEvent.ACTION_UP:
                // The handle hides HANDLE_HIDE_DELAY (1000 ms) after the finger lifts unless
                // another touch removes this callback first.
                getHandler().postDelayed(handleHider, HANDLE_HIDE_DELAY);
                ((PDFViewingActivity) context).showPageNo();
                updatePageNo();
                return true;
        }
        return super.onTouchEvent(event);
    }

    public void setRecyclerView(ZoomRecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // This registers the listener that moves the bubble and updates the page label as the list
        // scrolls.
        recyclerView.setOnScrollListener(scrollListener);
    }

    private void setRecyclerViewPosition(float y) {
        if (recyclerView != null) {
            int itemCount = recyclerView.getAdapter().getItemCount();
            float proportion = 0;
            // A bubble at the top maps to 0, and a bubble whose bottom is within 5 px of the track
            // end maps to 1. Otherwise the finger's share of the height is used. With height 1000,
            // y 500 and 20 items, proportion 0.5 gives target 10, while proportion 1 gives 20,
            // which is clamped to 19.
            if (bubble.getY() == 0) {
                proportion = 0f;
            } else if ((bubble.getY() + bubble.getHeight()) >= height - TRACK_SNAP_RANGE) {
                proportion = 1f;
            } else {
                proportion = y / (float) height;
            }
            int targetPos = getValueInRange(0, itemCount - 1, (int) (proportion * (float) itemCount));
            recyclerView.scrollToPosition(targetPos);
        }
    }

    /**
     * Clamps value to the range [min, max].
     */
    private int getValueInRange(int min, int max, int value) {
        return Math.min(Math.max(min, value), max);
    }

    private void setPosition(float y) {
        int bubbleHeight = bubble.getHeight();
        int handleHeight = handle.getHeight();
        float rawSetY = y / (float) height;
        // The bubble's top moves across the travel space of height minus bubbleHeight. With height
        // 1000, bubble 100 and y 500, it lands at 450, and the clamp keeps it within 0..900.
        bubble.setY(getValueInRange(0, height - bubbleHeight, (int) ((height - bubbleHeight) * rawSetY)));
        handle.setY(getValueInRange(0, height - handleHeight, (int) ((height - handleHeight) * rawSetY)));
    }

    private void showHandle() {
        AnimatorSet animatorSet = new AnimatorSet();
        // The pivot at the bottom-right corner makes the handle grow out of that corner.
        handle.setPivotX(handle.getWidth());
        handle.setPivotY(handle.getHeight());
        handle.setVisibility(VISIBLE);
        // Scale in both axes and alpha rise from 0 to 1 together over 100 ms. This set is not
        // stored, so a touch cannot cancel it.
        ObjectAnimator growerX = ObjectAnimator.ofFloat(handle, SCALE_X, 0, 1).setDuration(HANDLE_ANIMATION_DURATION);
        ObjectAnimator growerY = ObjectAnimator.ofFloat(handle, SCALE_Y, 0, 1).setDuration(HANDLE_ANIMATION_DURATION);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(handle, ALPHA, 0, 1).setDuration(HANDLE_ANIMATION_DURATION);
        animatorSet.playTogether(growerX, growerY, alpha);

        animatorSet.start();
    }

    private void hideHandle() {
        // The set is stored so onTouchEvent can cancel it before it finishes.
        this.currentAnimator = new AnimatorSet();
        handle.setPivotX(handle.getWidth());
        handle.setPivotY(handle.getHeight());
        ObjectAnimator shrinkerX = ObjectAnimator.ofFloat(handle, SCALE_X, 1, 0).setDuration(HANDLE_ANIMATION_DURATION);
        ObjectAnimator shrinkerY = ObjectAnimator.ofFloat(handle, SCALE_Y, 1, 0).setDuration(HANDLE_ANIMATION_DURATION);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(handle, ALPHA, 1, 0).setDuration(HANDLE_ANIMATION_DURATION);
        currentAnimator.playTogether(shrinkerX, shrinkerY, alpha);
        currentAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                handle.setVisibility(INVISIBLE);
                currentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Cancelling leaves the handle INVISIBLE, like a normal end, so the next touch
                // always runs showHandle.
                super.onAnimationCancel(animation);
                handle.setVisibility(INVISIBLE);
                currentAnimator = null;
            }
        });

        currentAnimator.start();
    }

    private class HandleHider implements Runnable {
        @Override
        public void run() {
            hideHandle();
        }
    }

    private class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView view, int dX, int dY) {
            // The first child is taken as the first visible item. The marker goes to 0 at the top,
            // to the last index when the final item is on screen, and to the first visible index
            // otherwise. With 20 items, first visible 5 and height 1000, y is 250, and the handle
            // text shows the zero-based position 5.
            View firstVisibleView = recyclerView.getChildAt(0);
            int firstVisiblePosition = recyclerView.getChildPosition(firstVisibleView);
            int visibleRange = recyclerView.getChildCount();
            int lastVisiblePosition = firstVisiblePosition + visibleRange - 1;
            int itemCount = recyclerView.getAdapter().getItemCount();
            int position = firstVisiblePosition == 0 ? 0 : lastVisiblePosition == itemCount - 1 ? itemCount - 1 : firstVisiblePosition;
            final float proportion = (float) position / (float) itemCount;
            setPosition(height * proportion);

            ((TextView) handle).setText("" + position);

            updatePageNo();
        }
    }

    /**
     * Both casts fail with ClassCastException unless the list uses CoolLayoutManager and the
     * context is PDFViewingActivity. A null recyclerView throws NullPointerException here.
     */
    private void updatePageNo() {
        ((PDFViewingActivity) context).updatePageNo(((CoolLayoutManager) recyclerView.getLayoutManager()).getPageNo());
    }
}

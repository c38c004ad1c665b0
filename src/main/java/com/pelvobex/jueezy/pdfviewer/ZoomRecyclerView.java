package com.pelvobex.jueezy.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

/**
 * The page list with pinch zoom (1x to 3x). While zoomed, dragging pans the pages; a vertical drag
 * past the top or bottom edge of the zoomed page scrolls the list. At 1x touches scroll the list as
 * usual.
 */
public class ZoomRecyclerView extends FastScrollRecyclerView {
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 3f;

    private final ScaleGestureDetector scaleDetector;
    private float scale = MIN_SCALE;
    private float tranX = 0, tranY = 0;
    private float lastFocusX, lastFocusY;
    private float pendingScrollY = 0;
    private boolean isPassingToList = true;

    public ZoomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                // Keeps the content under the fingers in place.
                float ratio = newScale / scale;
                tranX = detector.getFocusX() - (detector.getFocusX() - tranX) * ratio;
                tranY = detector.getFocusY() - (detector.getFocusY() - tranY) * ratio;
                scale = newScale;
                panBy(0, 0);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        scaleDetector.onTouchEvent(ev);

        // Average position of the fingers that stay down.
        int action = ev.getActionMasked();
        int skipIndex = action == MotionEvent.ACTION_POINTER_UP ? ev.getActionIndex() : -1;
        float sumX = 0, sumY = 0;
        int count = 0;
        for (int i = 0; i < ev.getPointerCount(); i++) {
            if (i == skipIndex)
                continue;
            sumX += ev.getX(i);
            sumY += ev.getY(i);
            count++;
        }
        float focusX = count > 0 ? sumX / count : lastFocusX;
        float focusY = count > 0 ? sumY / count : lastFocusY;

        if (scale <= MIN_SCALE && !scaleDetector.isInProgress()) {
            lastFocusX = focusX;
            lastFocusY = focusY;
            isPassingToList = true;
            return super.onTouchEvent(ev);
        }

        if (isPassingToList) {
            // The list saw this gesture start; end its drag before panning takes over.
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            isPassingToList = false;
        } else if (action == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()) {
            panBy(focusX - lastFocusX, focusY - lastFocusY);
        }
        lastFocusX = focusX;
        lastFocusY = focusY;
        return true;
    }

    private void panBy(float dx, float dy) {
        float minTranX = getWidth() - getWidth() * scale;
        float minTranY = getHeight() - getHeight() * scale;
        tranX = Math.max(minTranX, Math.min(0, tranX + dx));
        float wantedY = tranY + dy;
        tranY = Math.max(minTranY, Math.min(0, wantedY));
        // What a drag could not pan vertically scrolls the list, in unzoomed pixels.
        if (dy != 0)
            pendingScrollY += (tranY - wantedY) / scale;
        int scrollY = (int) pendingScrollY;
        pendingScrollY -= scrollY;
        if (scrollY != 0)
            scrollBy(0, scrollY);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(tranX, tranY);
        canvas.scale(scale, scale);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}

/*
 * A vertical linear layout manager that measures the scrollbar in item units rather than pixels,
 * so each item counts as SMOOTH_VALUE units whatever its pixel height. The range, extent and
 * offset overrides work together: the thumb sits at the first visible item's index plus the
 * fraction of that item already scrolled past. getPageNo turns the visible item positions into a
 * one-based page label, shown against the page count given to the constructor.
 */
package com.pelvobex.jueezy.pdfviewer.scroller;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CoolLayoutManager extends LinearLayoutManager {

    private static final int SMOOTH_VALUE = 100;
    private int noOfPages;

    public CoolLayoutManager(Context context, int noOfPages) {
        super(context);

        this.noOfPages = noOfPages;
        setSmoothScrollbarEnabled(false);
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        final int count = getChildCount();
        // The extent is a fixed three items' worth, 300 units, whenever any child is laid out,
        // however many are really on screen.
        return count > 0 ? 3 * SMOOTH_VALUE : 0;
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        // Ten items give a range of 900. Math.max keeps an empty adapter at 0 rather than -100.
        return Math.max((getItemCount() - 1) * SMOOTH_VALUE, 0);
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        final int count = getChildCount();
        if (count <= 0) {
            return 0;
        }
        final int lastCompletelyVisibleItemPosition = findLastCompletelyVisibleItemPosition();
        // Once the last item is fully visible, the offset equals the whole range, so the thumb
        // reaches the bottom.
        if (lastCompletelyVisibleItemPosition == getItemCount() - 1) {
            return Math.max((getItemCount() - 1) * SMOOTH_VALUE, 0);
        }
        int currentPos = findFirstVisibleItemPosition();
        if (currentPos == RecyclerView.NO_POSITION) {
            return 0;
        }
        final View tmpChild = findViewByPosition(currentPos);
        if (tmpChild == null) {
            return 0;
        }
        final int childTop = getDecoratedTop(tmpChild);
        final int childHeight = getDecoratedMeasuredHeight(tmpChild);
        int sub = 0;
        if (childHeight > 0) {
            // This is how far the first visible item's top is scrolled above the viewport, as a
            // percentage of its height. A top of -250 on a 1000 px item gives 25. Integer division
            // truncates the result.
            sub = Math.abs(childTop * SMOOTH_VALUE / childHeight);
        }
        if (sub == 0 && currentPos > 0) {
            // first visible item is exactly aligned: report an offset just below its slot
            return currentPos * SMOOTH_VALUE - 1;
        } else {
            // For example, first visible position 3 with sub 25 gives 325.
            return currentPos * SMOOTH_VALUE + sub;
        }
    }

    public String getPageNo() {
        String currentPage = "";
        // A lone visible item at position 4 of 12 gives "PAGE 5/12", and positions 4 and 5 give
        // "PAGE 5-6/12". With nothing laid out, both finds return NO_POSITION (-1), so the label
        // shows page 0.
        if (findFirstVisibleItemPosition() == findLastVisibleItemPosition()) {
            currentPage += (findLastVisibleItemPosition() + 1);
        } else {
            currentPage += (findFirstVisibleItemPosition() + 1);
            currentPage += "-" + (findLastVisibleItemPosition() + 1);
        }
        return "PAGE " + currentPage + "/" + noOfPages;
    }
}

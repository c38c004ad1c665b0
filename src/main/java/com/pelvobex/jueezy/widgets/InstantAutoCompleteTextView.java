package com.pelvobex.jueezy.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * An AutoCompleteTextView that suggests from the first focus, before anything is typed.
 */
public class InstantAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    public InstantAutoCompleteTextView(Context context) {
        super(context);
    }

    public InstantAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused)
            filter();
    }

    /**
     * Filters the current text again, e.g. after the adapter changed, and shows the suggestions
     * when the view is focused in a window.
     */
    public void filter() {
        if (getAdapter() == null)
            return;

        performFiltering(getText(), 0);
        if (getWindowToken() != null && hasFocus())
            showDropDown();
    }
}

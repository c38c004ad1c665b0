package com.pelvobex.jueezy;

import android.widget.Filter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Robolectric's own Filter shadow publishes results at once; a device filters on a worker thread
 * and publishes on a later pass of the main looper. The search boxes' item clicks clear the text
 * (which filters again) before they read the picked suggestion, so they need the device's order.
 */
@Implements(Filter.class)
public class AsyncFilterShadow {

    @RealObject
    private Filter realFilter;

    @Implementation
    protected void filter(CharSequence constraint, Filter.FilterListener listener) {
        reflector(FilterReflector.class, realFilter).filter(constraint, listener);
    }

    @ForType(Filter.class)
    interface FilterReflector {
        @Direct
        void filter(CharSequence constraint, Filter.FilterListener listener);
    }
}

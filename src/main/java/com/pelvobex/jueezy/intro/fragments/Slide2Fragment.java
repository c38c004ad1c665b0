/*
 * Static intro slide that inflates fragment_slide2 and reports slide2_bg as its colour for the
 * intro's colour transitions.
 */
package com.pelvobex.jueezy.intro.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;
import com.pelvobex.jueezy.R;

public class Slide2Fragment extends Fragment implements ISlideBackgroundColorHolder {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_slide2, container, false);
    }

    @Override
    public int getDefaultBackgroundColor() {
        return getResources().getColor(R.color.slide2_bg);
    }

    @Override
    public void setBackgroundColor(@ColorInt int backgroundColor) {
        // A call that arrives while the fragment has no view is ignored, since there is nothing to
        // colour yet.
        if (getView() == null)
            return;

        getView().setBackgroundColor(backgroundColor);
    }
}

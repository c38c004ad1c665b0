/*
 * Static intro slide that inflates fragment_slide5 and reports slide1_bg as its colour, shared
 * with Slide1Fragment, for the colour transitions.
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

public class Slide5Fragment extends Fragment implements ISlideBackgroundColorHolder {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_slide5, container, false);
    }

    @Override
    public int getDefaultBackgroundColor() {
        return getResources().getColor(R.color.slide1_bg);
    }

    @Override
    public void setBackgroundColor(@ColorInt int backgroundColor) {
        // Skips the colour change while the fragment has no view, so a transition running before
        // inflation does no harm.
        if (getView() == null)
            return;

        getView().setBackgroundColor(backgroundColor);
    }
}

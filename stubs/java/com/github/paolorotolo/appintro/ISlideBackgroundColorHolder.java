// Stand-in for AppIntro's ISlideBackgroundColorHolder: a slide whose background colour the intro blends while scrolling.
package com.github.paolorotolo.appintro;

import androidx.annotation.ColorInt;

public interface ISlideBackgroundColorHolder {

    @ColorInt
    int getDefaultBackgroundColor();

    void setBackgroundColor(@ColorInt int backgroundColor);
}

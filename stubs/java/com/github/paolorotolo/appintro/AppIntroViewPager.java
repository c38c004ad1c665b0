// Stand-in for AppIntro's AppIntroViewPager: the slide pager, which can step to the next slide.
package com.github.paolorotolo.appintro;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class AppIntroViewPager extends ViewPager {

    public AppIntroViewPager(Context context) {
        super(context);
    }

    public AppIntroViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void goToNextSlide() {
        setCurrentItem(getCurrentItem() + 1);
    }
}

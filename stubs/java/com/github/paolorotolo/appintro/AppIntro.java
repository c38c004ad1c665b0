// Stand-in for AppIntro's AppIntro activity: a pager of the added slides with Skip and Done buttons (Done only on the
// last slide), optional background colour blending between slides, and overridable hooks for Skip, Done and slide changes.
package com.github.paolorotolo.appintro;

import android.animation.ArgbEvaluator;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AppIntro extends AppCompatActivity {

    private final List<Fragment> slides = new ArrayList<>();
    private final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
    private FragmentPagerAdapter pagerAdapter;
    private AppIntroViewPager pager;
    private View skipButton;
    private View doneButton;
    private boolean colorTransitionsEnabled;
    private int currentPosition;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stub's layout holds only the pager and the Skip and Done buttons, while the AppIntro
        // library also shows a Next button and a page indicator.
        setContentView(R.layout.intro_pager);
        pager = findViewById(R.id.view_pager);
        skipButton = findViewById(R.id.skip);
        doneButton = findViewById(R.id.done);

        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        };
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (colorTransitionsEnabled && position < slides.size() - 1) {
                    blendBackgrounds(slides.get(position), slides.get(position + 1), positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                Fragment oldFragment = currentPosition < slides.size() ? slides.get(currentPosition) : null;
                currentPosition = position;
                updateButtons();
                onSlideChanged(oldFragment, slides.get(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        skipButton.setOnClickListener(v -> onSkipPressed(slides.get(pager.getCurrentItem())));
        doneButton.setOnClickListener(v -> onDonePressed(slides.get(pager.getCurrentItem())));
        updateButtons();
    }

    public void addSlide(@NonNull Fragment fragment) {
        slides.add(fragment);
        pagerAdapter.notifyDataSetChanged();
        updateButtons();
    }

    public AppIntroViewPager getPager() {
        return pager;
    }

    public List<Fragment> getSlides() {
        return Collections.unmodifiableList(slides);
    }

    public void setColorTransitionsEnabled(boolean colorTransitionsEnabled) {
        this.colorTransitionsEnabled = colorTransitionsEnabled;
    }

    public void showStatusBar(boolean show) {
        if (show) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
    }

    // Both slides get the colour between their own defaults, in proportion to how far the scroll has gone.
    private void blendBackgrounds(Fragment current, Fragment next, float offset) {
        if (!(current instanceof ISlideBackgroundColorHolder) || !(next instanceof ISlideBackgroundColorHolder)) return;
        if (!current.isAdded() || !next.isAdded()) return;
        ISlideBackgroundColorHolder currentHolder = (ISlideBackgroundColorHolder) current;
        ISlideBackgroundColorHolder nextHolder = (ISlideBackgroundColorHolder) next;
        int color = (int) argbEvaluator.evaluate(offset, currentHolder.getDefaultBackgroundColor(), nextHolder.getDefaultBackgroundColor());
        currentHolder.setBackgroundColor(color);
        nextHolder.setBackgroundColor(color);
    }

    private void updateButtons() {
        boolean lastSlide = pager.getCurrentItem() >= slides.size() - 1;
        doneButton.setVisibility(lastSlide ? View.VISIBLE : View.GONE);
        skipButton.setVisibility(lastSlide ? View.GONE : View.VISIBLE);
    }
}

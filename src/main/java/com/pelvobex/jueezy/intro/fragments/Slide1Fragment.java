/*
 * Intro slide that plays a logo animation and supplies its background colour for the intro's
 * colour transitions. When the view is created, startAnimation shows the first animated vector
 * and, on API 23 and above, chains end callbacks so the drawables run 1, 2, 3, 2, 3, and so on,
 * with the last two looping. onPause stops and onResume restarts whichever drawable the logo view
 * holds at that moment.
 */
package com.pelvobex.jueezy.intro.fragments;

import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.ISlideBackgroundColorHolder;
import com.pelvobex.jueezy.R;

public class Slide1Fragment extends Fragment implements ISlideBackgroundColorHolder {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_slide1, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        startAnimation();
    }

    /**
     * Both a view and a host activity are needed to find the ImageView and load the drawables;
     * without either, nothing is started.
     */
    private void startAnimation() {
        if (getView() == null || getActivity() == null)
            return;

        ImageView animationView = getView().findViewById(R.id.logo);

        final AnimatedVectorDrawable avd1 = (AnimatedVectorDrawable) getActivity().getDrawable(R.drawable.anim_logo_1);
        final AnimatedVectorDrawable avd2 = (AnimatedVectorDrawable) getActivity().getDrawable(R.drawable.anim_logo_2);
        final AnimatedVectorDrawable avd3 = (AnimatedVectorDrawable) getActivity().getDrawable(R.drawable.anim_logo_3);

        animationView.setImageDrawable(avd1);
        avd1.start();

        // Animatable2 callbacks exist only from API 23, so below that only avd1 plays, once, and
        // the logo stays on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            avd1.registerAnimationCallback(new Animatable2.AnimationCallback() {
                @Override
                public void onAnimationEnd(Drawable drawable) {
                    super.onAnimationEnd(drawable);
                    // The swap is posted to the view rather than done inside the end callback, so
                    // the next drawable is set and started after the callback returns.
                    animationView.post(new Runnable() {
                        @Override
                        public void run() {
                            animationView.setImageDrawable(avd2);
                            avd2.start();
                        }
                    });
                }
            });
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            avd2.registerAnimationCallback(new Animatable2.AnimationCallback() {
                @Override
                public void onAnimationEnd(Drawable drawable) {
                    super.onAnimationEnd(drawable);
                    animationView.post(new Runnable() {
                        @Override
                        public void run() {
                            animationView.setImageDrawable(avd3);
                            avd3.start();
                        }
                    });
                }
            });

            // avd3 hands back to avd2, not avd1, so the opening animation plays once and the other
            // two alternate with no end.
            avd3.registerAnimationCallback(new Animatable2.AnimationCallback() {
                @Override
                public void onAnimationEnd(Drawable drawable) {
                    super.onAnimationEnd(drawable);
                    animationView.post(new Runnable() {
                        @Override
                        public void run() {
                            animationView.setImageDrawable(avd2);
                            avd2.start();
                        }
                    });
                }
            });
        }
    }

    @Override
    public int getDefaultBackgroundColor() {
        // The intro's colour transitions read this as the slide's own colour.
        return getResources().getColor(R.color.slide1_bg);
    }

    @Override
    public void setBackgroundColor(@ColorInt int backgroundColor) {
        // Colour transitions can call this while the fragment has no view; the null check skips
        // the call then.
        if (getView() != null)
            getView().setBackgroundColor(backgroundColor);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null)
            return;

        ImageView animationView = getView().findViewById(R.id.logo);
        Drawable drawable = animationView.getDrawable();
        // Restarts whichever of the three drawables was current, so the loop resumes from the
        // paused drawable rather than from avd1.
        if (drawable instanceof AnimatedVectorDrawable)
            ((AnimatedVectorDrawable) drawable).start();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getView() == null)
            return;

        ImageView animationView = getView().findViewById(R.id.logo);
        Drawable drawable = animationView.getDrawable();
        if (drawable instanceof AnimatedVectorDrawable)
            ((AnimatedVectorDrawable) drawable).stop();
    }
}

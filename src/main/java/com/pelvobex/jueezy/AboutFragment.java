package com.pelvobex.jueezy;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.pelvobex.jueezy.utils.PreferenceRepository;

/**
 * Shows the logo animation and version, and hides two tap sequences that unlock the admin and dev
 * tabs.
 */
public class AboutFragment extends Fragment {
    /**
     * Holds the last toast so the next one can cancel it instead of queueing behind it.
     */
    Toast toast;
    /**
     * Read once from the stored tab flags in assignVariables; when true, the matching tap
     * counter is skipped.
     */
    boolean adminEnabled;
    boolean devEnabled;


    public AboutFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    TextView devTv;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are bound first, and all three steps read the inflated view through getView().
        assignVariables();
        startAnimation();
        init();
    }


    /**
     * Plays the first logo animation once, then, on API 23 and up, alternates the second and third
     * animations indefinitely. Below API 23 no end callbacks are registered, so nothing is
     * chained.
     */
    private void startAnimation() {
        if (getView() == null || getActivity() == null) return;
        ImageView animationView;
        animationView = getView().findViewById(R.id.logo);
        final AnimatedVectorDrawable firstDrawable = (AnimatedVectorDrawable) (getActivity().getDrawable(R.drawable.anim_logo_1));
        final AnimatedVectorDrawable secondDrawable = (AnimatedVectorDrawable) (getActivity().getDrawable(R.drawable.anim_logo_2));
        final AnimatedVectorDrawable thirdDrawable = (AnimatedVectorDrawable) (getActivity().getDrawable(R.drawable.anim_logo_3));

        animationView.setImageDrawable(firstDrawable);
        firstDrawable.start();
        // registerAnimationCallback on AnimatedVectorDrawable exists only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            firstDrawable.registerAnimationCallback(new Animatable2.AnimationCallback() {
                @Override
                public void onAnimationEnd(final Drawable drawable) {
                    super.onAnimationEnd(drawable);
                    // Posting defers the drawable swap until after the end callback has returned.
                    animationView.post(new Runnable() {
                        @Override
                        public void run() {
                            animationView.setImageDrawable(secondDrawable);
                            secondDrawable.start();
                        }
                    });
                }
            });
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            secondDrawable.registerAnimationCallback(new Animatable2.AnimationCallback() {
                @Override
                public void onAnimationEnd(final Drawable drawable) {
                    super.onAnimationEnd(drawable);
                    animationView.post(new Runnable() {
                        @Override
                        public void run() {
                            animationView.setImageDrawable(thirdDrawable);
                            thirdDrawable.start();
                        }
                    });
                }
            });
            // Third hands back to second, so after the first run the order is second, third,
            // second, third and so on.
            thirdDrawable.registerAnimationCallback(new Animatable2.AnimationCallback() {
                @Override
                public void onAnimationEnd(final Drawable drawable) {
                    super.onAnimationEnd(drawable);
                    animationView.post(new Runnable() {
                        @Override
                        public void run() {
                            animationView.setImageDrawable(secondDrawable);
                            secondDrawable.start();
                        }
                    });
                }
            });
        }
    }

    // Tap counters for unlocking the admin and dev tabs
    int adminTapCount = 0;
    int devTapCount = 0;
    TextView label;
    ImageView logo;

    private void assignVariables() {
        SharedPreferences preferences = getActivity().getSharedPreferences("tabs", Context.MODE_PRIVATE);
        adminEnabled = PreferenceRepository.getBoolean(getActivity(), "isAdminTabVisible");
        devEnabled = preferences.getBoolean("dev", false);

        // A tap here while adminTapCount is 6 enables the admin tab. A tap while devTapCount is 8
        // moves devTapCount to 9, which arms the dev unlock on the logo.
        label = getView().findViewById(R.id.label); // Completes the admin unlock, advances the dev unlock
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toast != null) toast.cancel();
                // Checked before the admin branch, so one label tap can advance both sequences.
                if (devTapCount == 8) {
                    toast = Toast.makeText(getContext(), "You are 1 step away from enabling Dev Tab!", Toast.LENGTH_SHORT);
                    toast.show();
                    devTapCount++;
                }
                if (adminTapCount == 6) {
                    adminTapCount = 0;
                    ((MainActivity) getContext()).enableAdminTab();
                    Toast.makeText(getContext(), "Congrats, Admin tab has been enabled!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        logo = getView().findViewById(R.id.logo); // Counts admin taps, completes the dev unlock
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Final dev step: a logo tap right after the label tap that set devTapCount to 9.
                // The same tap still falls through to the admin counter below.
                if (devTapCount == 9) {
                    if (toast != null) toast.cancel();
                    toast = Toast.makeText(getContext(), "Congrats, Dev tab has been enabled!", Toast.LENGTH_SHORT);
                    toast.show();
                    ((MainActivity) getContext()).enableDevTab();
                    devTapCount = 0;
                }
                if (adminEnabled)
                    Toast.makeText(getContext(), "Admin Tab is already enabled!", Toast.LENGTH_SHORT).show();
                else {
                    // Admin sequence: six logo taps, then a label tap, all within 3 seconds of the
                    // first logo tap. Taps 4 to 6 show 3, 2 and 1 steps left (7 - adminTapCount),
                    // and a seventh logo tap resets to 0.
                    adminTapCount++;
                    if (adminTapCount == 1) {
                        // The timer starts on the first tap only, so the window runs from that
                        // tap, not the latest one.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adminTapCount = 0;
                            }
                        }, 3000);
                    } else if (adminTapCount >= 4 && adminTapCount <= 6) {
                        if (toast != null) toast.cancel();
                        toast = Toast.makeText(getContext(), "You are " + (7 - adminTapCount) + " step(s) away from enabling Admin Tab!", Toast.LENGTH_SHORT);
                        toast.show();
                    } else if (adminTapCount > 6)
                        adminTapCount = 0;

                }
            }
        });

        devTv = getView().findViewById(R.id.dev); // For Dev
        devTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (devEnabled)
                    Toast.makeText(getContext(), "Dev Tab is already enabled!", Toast.LENGTH_SHORT).show();
                else {
                    // Dev sequence: eight taps here, then the label, then the logo. The whole
                    // sequence must finish within 8 seconds of the first tap, because the timer
                    // clears devTapCount whatever its progress. Taps 5 to 8 show 5 down to 2 steps
                    // left (10 - devTapCount), and a ninth tap here resets to 0.
                    devTapCount++;
                    if (devTapCount == 1) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                devTapCount = 0;
                            }
                        }, 8000);
                    } else if (devTapCount >= 5 && devTapCount <= 8) {
                        if (toast != null) toast.cancel();
                        toast = Toast.makeText(getContext(), "You are " + (10 - devTapCount) + " step(s) away from enabling Dev Tab!", Toast.LENGTH_SHORT);
                        toast.show();
                    } else if (devTapCount > 8)
                        devTapCount = 0;

                }
            }
        });
    }

    private void init() {
        TextView versionTv;
        versionTv = getView().findViewById(R.id.version);
        versionTv.setText("Version 3.0");
    }

    /**
     * Restarts whichever logo drawable is currently shown; onPause stops it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(getView() == null) return;

        ImageView imageView = getView().findViewById(R.id.logo);

        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof AnimatedVectorDrawable) {
            ((AnimatedVectorDrawable) drawable).start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(getView() == null) return;
        ImageView imageView = getView().findViewById(R.id.logo);
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof AnimatedVectorDrawable) {
            ((AnimatedVectorDrawable) drawable).stop();
        }
    }
}

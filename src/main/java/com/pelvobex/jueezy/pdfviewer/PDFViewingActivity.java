/*
 * Shows a document's pages, held as bitmaps by the application object, in a vertical list. It also
 * shows the document name briefly as an overlay, a page-number badge that scales and fades in and
 * out, a banner ad, and an interstitial ad timed by foreground time. onCreate loads the banner,
 * then binds the views and the adapter; updatePageNo and showPageNo use the views bound there.
 * onPause and onResume share toShowAdTS and leftAppTS, so time spent away pushes the
 * interstitial's deadline back.
 */
package com.pelvobex.jueezy.pdfviewer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.pelvobex.jueezy.MyApplication;
import com.pelvobex.jueezy.R;
import com.pelvobex.jueezy.pdfviewer.scroller.CoolLayoutManager;

import java.util.Calendar;
import java.util.List;

public class PDFViewingActivity extends AppCompatActivity {

    /**
     * The amount of time in milliseconds to dismiss the page number details after inactivity.
     */
    private static final int HANDLE_HIDE_DELAY = 6000;

    /**
     * The animation duration for the page number details dismissal animation.
     */
    private static final int HANDLE_ANIMATION_DURATION = 200;

    /**
     * Property name for animating {@code alpha} values.
     */
    private static final String ALPHA = "alpha";

    /**
     * Property name for animating {@code scaleX} values.
     */
    private static final String SCALE_X = "scaleX";

    /**
     * Property name for animating {@code scaleY} values.
     */
    private static final String SCALE_Y = "scaleY";
    MyApplication myApplication;

    ZoomRecyclerView recyclerView;
    TextView titleTv;
    TextView pageNoTv;
    PagesAdapter adapter;
    LinearLayout details;
    Handler handler;
    AdView adView;
    Handler adPageTrackerHandler;
    Runnable adPageTracker;
    String previousPageNo;

    CoolLayoutManager recyclerViewLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewing_activity);

        loadAds();
        getImages();
    }


    /**
     * Reads the page bitmaps from the application object; a null list yields no rows, since the
     * adapter's getItemCount returns 0 for null.
     */
    private void getImages() {
        myApplication = (MyApplication) getApplicationContext();
        showImagesAndInitRecyclerView(myApplication.getPdfImages());
    }


    private void showImagesAndInitRecyclerView(List<Bitmap> bitmaps) {

        recyclerView = findViewById(R.id.list);
        titleTv = findViewById(R.id.title);
        pageNoTv = findViewById(R.id.page_no);
        details = findViewById(R.id.details);

        // The "name" extra sets both the header title and the overlay title; the overlay is
        // removed from layout after four seconds.
        String name = getIntent().getStringExtra("name");
        titleTv.setText(name);

        TextView t_title = findViewById(R.id.t_title);
        t_title.setText(name);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.t_title).setVisibility(View.GONE);
            }
        }, 4000);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        adapter = new PagesAdapter(this, bitmaps, recyclerView);
        recyclerView.setAdapter(adapter);
    }

    private void loadAds() {
        MobileAds.initialize(this);
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Sets the page label and, one second later, adds to pageScrolledCount if the label has not
     * changed in the meantime: 2 for a range label such as "3-4", otherwise 1. Posted checks are
     * never cancelled, so each call on a page held for a second adds once.
     */
    public void updatePageNo(String pageNo) {


        if(adPageTrackerHandler == null) {
            adPageTrackerHandler = new Handler();
        }

        adPageTracker = new Runnable() {
            @Override
            public void run() {
                if(previousPageNo.equals(pageNo))
                    pageScrolledCount += (previousPageNo.contains("-"))?2:1;
            }
        };

        adPageTrackerHandler.postDelayed(adPageTracker, 1000);

        pageNoTv.setText(pageNo);
        // This is set before the check runs, so the check compares the latest label with the
        // captured pageNo to see whether the page stayed the same.
        previousPageNo = pageNo;
    }

    int pageScrolledCount = 0;
    /**
     * Starts as a five-minute duration (300000 ms); the first onResume turns it into an absolute
     * wall-clock deadline, because leftAppTS is still 0 then.
     */
    long toShowAdTS = 60000 * 5; //in milliseconds
    /**
     * Loads a fresh interstitial on each call and shows it from onAdLoaded, so it appears only
     * after loading succeeds; a load failure is only logged.
     */
    private void showInterstitialAd() {
        Log.v("MyDebugger", "adRequested");
        MobileAds.initialize(PDFViewingActivity.this,"ca-app-pub-0000000000000000~0000000000");
        InterstitialAd mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(){
                super.onAdLoaded();
                mInterstitialAd.show();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.v("MyDebugger", "failed to load ad "+errorCode);
            }


        });
    }

    long leftAppTS = 0;
    Handler adHandler = new Handler();
    Runnable adRunnable;

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the pending interstitial and records when the user left, so the wait can resume
        // from that point later.
        if(adRunnable!=null) {
            adHandler.removeCallbacks(adRunnable);
            leftAppTS = Calendar.getInstance().getTimeInMillis();
            Log.v("MyDebug", "left app at : " + leftAppTS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(toShowAdTS == 0){
            return;
        }
        Log.v("MyDebug", "opened app");
        // Shifts the deadline by the time spent away. On the first resume at time T: 300000 + (T -
        // 0) = T + 300000. Paused at P with deadline D and resumed at R, the deadline becomes D +
        // (R - P).
        toShowAdTS+= Calendar.getInstance().getTimeInMillis() - leftAppTS;
        Log.v("MyDebug", "showing ad at "+toShowAdTS);
        // If the deadline has already passed, the ad shows now and toShowAdTS becomes 0, which
        // makes every later onResume return early.
        if(toShowAdTS < Calendar.getInstance().getTimeInMillis()) {
            showInterstitialAd();
            Log.v("MyDebug", "show immediately");
            adHandler.removeCallbacks(adRunnable);
            toShowAdTS = 0;
        }
        else{
            // Otherwise schedules the one shared runnable for the remaining time; onPause removes
            // it, so only foreground time counts toward the deadline.
            if(adRunnable == null)
                adRunnable = () -> showInterstitialAd();

            Log.v("MyDebug", "ad set "+(toShowAdTS - Calendar.getInstance().getTimeInMillis()));
            adHandler.postDelayed(adRunnable, toShowAdTS - Calendar.getInstance().getTimeInMillis());
        }
    }



    /**
     * Returns if the badge is already visible or fading in (alpha above 0); otherwise scales and
     * fades it in over 200 ms and starts the six-second hide timer.
     */
    public void showPageNo() {
        if(details.getAlpha() > 0)
            return;

        AnimatorSet animatorSet = new AnimatorSet();

        animatorSet.playTogether(
                ObjectAnimator.ofFloat(details, SCALE_X, 0, 1)
                        .setDuration(HANDLE_ANIMATION_DURATION), ObjectAnimator.ofFloat(details, SCALE_Y, 0, 1)
                        .setDuration(HANDLE_ANIMATION_DURATION),
                ObjectAnimator.ofFloat(details, ALPHA, 0, 1)
                        .setDuration(HANDLE_ANIMATION_DURATION)
        );

        animatorSet.start();

        // The pending hide is removed from the old handler before the handler is replaced, so an
        // earlier timer cannot hide the badge too soon.
        if(handler != null) {
            handler.removeCallbacks(pageNoHider);
        }

        handler = new Handler();
        handler.postDelayed(pageNoHider, HANDLE_HIDE_DELAY);
    }

    private class PageNoHider implements Runnable {

        @Override
        public void run() {
            hidePageNo();
        }
    }

    PageNoHider pageNoHider = new PageNoHider();

    private AnimatorSet currentAnimator = null;

    /**
     * Runs only when the badge is fully shown (alpha 1), so a hide never starts while the badge is
     * still fading in; it scales and fades the badge out over 200 ms.
     */
    private void hidePageNo() {
        if(details.getAlpha() < 1)
            return;

        currentAnimator = new AnimatorSet();

        ObjectAnimator hideScaleXAnimator = ObjectAnimator.ofFloat(details, SCALE_X, 1, 0).setDuration(HANDLE_ANIMATION_DURATION);
        ObjectAnimator hideScaleYAnimator = ObjectAnimator.ofFloat(details, SCALE_Y, 1, 0).setDuration(HANDLE_ANIMATION_DURATION);
        ObjectAnimator hideAlphaAnimator = ObjectAnimator.ofFloat(details, ALPHA, 1, 0).setDuration(HANDLE_ANIMATION_DURATION);

        currentAnimator.playTogether(hideScaleXAnimator, hideScaleYAnimator, hideAlphaAnimator);
        // currentAnimator is cleared whether the animation ends or is cancelled, so it is non-null
        // only while a hide is running.
        currentAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                currentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                currentAnimator = null;
            }
        });

        currentAnimator.start();
    }
}

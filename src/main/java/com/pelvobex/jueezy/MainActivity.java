/*
 * Hosts the app's main screen: a navigation drawer whose items swap fragments into one content
 * frame, plus startup checks that can end the session or block use. onCreate builds the drawer and
 * its header, picks the first fragment from the launching intent, then runs the block/update,
 * guest-time and rating checks. Any of these checks may send the user back to login through
 * loginAgain. Fragment switching shares the fields fragment, navSelected, openImmediately,
 * hasCameFromHomeTab and homeFragment: a chosen fragment is either held until the drawer finishes
 * closing or committed at once, and back press uses the last two fields to return to the home tab.
 * Persistent flags and timestamps live in SharedPreferences, reached through PreferenceRepository
 * and a few named preference files.
 */
package com.pelvobex.jueezy;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.pelvobex.jueezy.admin.AdminActivity;
import com.pelvobex.jueezy.admin.dev.DevFragment;
import com.pelvobex.jueezy.autoerp.AutoERPActivity;
import com.pelvobex.jueezy.intro.IntroActivity;
import com.pelvobex.jueezy.models.Profile;
import com.pelvobex.jueezy.utils.PreferenceRepository;

import java.util.Calendar;
import java.util.Random;

public class MainActivity extends BaseSplitActivity implements NavigationView.OnNavigationItemSelectedListener {
    public static final long SEARCH_DELAY = 1300;
    /**
     * Two days in milliseconds: 2 × 24 × 60 × 60 × 1000 = 172,800,000, which fits in int
     * arithmetic before widening to long.
     */
    public static final long RATE_DIALOG_SHOW_PERIOD = 2 * 24 * 60 * 60 * 1000;
    /**
     * The same two-day span (172,800,000 ms); checkForGuestTimeout ends a guest session once this
     * much time has passed since the stored first login.
     */
    public static final long GUEST_MAX_LOGGED_IN_DURATION = 2 * 24 * 60 * 60 * 1000;
    /**
     * Fragment waiting to be shown. onDrawerClosed commits it after the drawer closes, or
     * onNavigationItemSelected commits it at once when openImmediately is set; both reset it to
     * null after committing.
     */
    Fragment fragment = null;
    /**
     * Menu id of the current drawer selection. onNavigationItemSelected skips rebuilding when the
     * same id is chosen again, and openFragment sets it to 0 so that any next choice, Home
     * included, counts as new.
     */
    int navSelected;
    /**
     * One-shot flag telling onNavigationItemSelected to commit the new fragment immediately
     * instead of waiting for the drawer to close; it is cleared once used.
     */
    boolean openImmediately = false;
    /**
     * True while a screen opened from the home tab is showing, so the next back press returns to
     * Home rather than counting toward exit.
     */
    boolean hasCameFromHomeTab = false;
    /**
     * Home fragment instance to restore on back press; null means a new HomeFragment is built.
     */
    HomeFragment homeFragment;
    MyApplication myApplication;
    private NavigationView navigationView;
    /**
     * Set by the first back press and cleared 2 seconds later; a second press inside that window
     * exits.
     */
    private boolean isSingleBackTapped = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the dark theme is in place before any view is inflated.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // setupUi must run first: it assigns navigationView and the action bar, which
        // checkForIntent and the later checks use. Several of the following calls can reach
        // loginAgain, whose isFinishing guard keeps the redirect from repeating.
        setupUi();
        checkForIntent();
        loadAds();
        checkForBlockAndUpdate();
        checkForGuestTimeout();
        showRateDialog();
        logAppOpen();
        createNotificationChannel();
    }

    /**
     * Registers the general channel on Android 8.0 (API 26) and later, where notifications need a
     * channel; earlier versions skip it. Creating a channel again with the same id on each launch
     * does not reset the sound, vibration or importance the system already stored for it.
     */
    private void createNotificationChannel() {
        //Notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("notifications", "General Announcement Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("This is the main channel for notifications.");
            // Vibration pattern: wait 0 ms, vibrate 500 ms, then pause 1000 ms.
            notificationChannel.setVibrationPattern(new long[]{0, 500, 1000});
            AudioAttributes.Builder audioAttributeBuilder = new AudioAttributes.Builder();
            audioAttributeBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
            audioAttributeBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION);
            notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributeBuilder.build());
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

    }

    /**
     * Logs an "open_app" analytics event carrying the profile's email and name joined by a colon
     * (e.g. "a@b:Ann"). With no saved profile, nothing is logged.
     */
    private void logAppOpen() {
        Bundle bundle = new Bundle();
        Profile profile = PreferenceRepository.getProfile(this);
        if (profile != null) {
            bundle.putString("person", profile.getEmail() + ":" + profile.getName());
        } else {
            return;
        }
        FirebaseAnalytics.getInstance(this).logEvent("open_app", bundle);
    }

    /**
     * Builds a cutoff in the current year from the day and month set in code (Calendar months
     * start at 0), keeping the current time of day. Once the current time is at or past it, a
     * non-cancelable dialog appears.
     */
    private void checkForBetaExpiry() {
        Calendar betaExpiryCalender = Calendar.getInstance();
        betaExpiryCalender.set(Calendar.DAY_OF_MONTH, 15);
        betaExpiryCalender.set(Calendar.MONTH, 2);
        Calendar currentTime = Calendar.getInstance();
        if (currentTime.getTimeInMillis() >= betaExpiryCalender.getTimeInMillis()) {
            {
                // The positive button gets a null listener here and a real one after show(), so
                // tapping it opens the store page without dismissing the dialog. Only LATER closes
                // the dialog, and it finishes the activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle("Update available")
                        .setMessage("This beta version is now obsolete. Kindly download new update from play store.")
                        .setPositiveButton("UPDATE", null)
                        .setNegativeButton("LATER", (dialog, which) -> finish());
                AlertDialog alertDialog = builder.show();
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener((e) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pelvobex.jueezy"))));
            }
        }
    }

    /**
     * Works like logAppOpen, but puts email and name in separate "person" and "name" params;
     * skipped when there is no profile.
     */
    private void logEvent(String event) {
        Bundle bundle = new Bundle();
        Profile profile = PreferenceRepository.getProfile(this);
        if (profile != null) {
            bundle.putString("person", profile.getEmail());
            bundle.putString("name", profile.getName());
        } else {
            return;
        }
        FirebaseAnalytics.getInstance(this).logEvent(event, bundle);
    }

    /**
     * Action codes: 1 opens an activity, 2 a fragment, 3 a web page, with the name picking which
     * one. Any other code opens nothing.
     */
    public void handleFeatureClick(String name, int action) {
        // 1: activity, 2: fragment, 3: url
        switch (action) {
            case 1:
                openActivity(name);
                break;
            case 2:
                openFragment(name);
                break;
            case 3:
                openURL(name);
        }
        // The click count for the feature name is bumped whatever the action, even when the name
        // matches nothing. For example, a second click on "BLOGS" stores 2 under "BLOGS" in the
        // "features" preferences.
        SharedPreferences featuresPrefs = getSharedPreferences("features", MODE_PRIVATE);
        int clickCount = featuresPrefs.getInt(name, 0);
        featuresPrefs.edit().putInt(name, clickCount + 1).apply();
    }

    /**
     * Maps a feature title to a page; unknown titles return before opening or logging anything.
     */
    private void openURL(String urlTitle) {
        String url = "";
        switch (urlTitle) {
            case "GOOGLE ACTION":
                url = "https://assistant.google.com/services/invoke/uid/0000006b2cdce0b0?hl=en";
                break;
            case "BLOGS":
                url = "https://blog.site.example/";
                break;
            case "PASS FAIL DETECTOR":
                url = "https://tools.site.example/pass-fail-detector/";
                break;
            default:
                return;
        }
        openCustomTab(url);
        // The event name is derived from the title, e.g. "PASS FAIL DETECTOR" becomes
        // "pass_fail_detector".
        logEvent(urlTitle.toLowerCase().replace(" ", "_"));

    }

    /**
     * Starts the activity matching the title; unknown titles do nothing.
     */
    private void openActivity(String activityTitle) {
        Class activityClass;
        switch (activityTitle) {
            case "AUTO ERP ACCESS":
                activityClass = AutoERPActivity.class;
                break;
            case "MENU NOTIFICATIONS":
                activityClass = MenuNotificationsActivity.class;
                break;
            default:
                return;
        }
        startActivity(new Intent(this, activityClass));
    }

    /**
     * Puts the fragment for the title straight into the content frame and marks Home as the return
     * target for back press. Unknown titles return before any change.
     */
    private void openFragment(String fragTitle) {
        Fragment fragment = null;
        switch (fragTitle) {
            case "CAMPUS GUIDE":
                fragment = new CampusGuideFragment();
                // The campus guide runs without the action bar; onBackPressed shows it again when
                // returning Home.
                showActionBar(false);
                break;
            case "MESS FOOD MENU":
                fragment = new MenuFragment();
                break;
            case "CONTACT'S DIRECTORY":
                fragment = new ContactsFragment();
                break;
            case "OTHER":
                fragment = new OtherFragment();
                break;
            case "STUDY MATERIAL (β)":
                fragment = new StudyMaterialFragment();
                break;
            default:
                return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.commit();
        // Home is unchecked and navSelected set to 0, so choosing Home in the drawer is not
        // skipped as a repeat selection.
        navigationView.getMenu().findItem(R.id.nav_home).setChecked(false);
        navSelected = 0;
        openImmediately = true;
        hasCameFromHomeTab = true;
        // commit() only schedules the replace, so this lookup still sees the fragment shown before
        // it. If that was a HomeFragment, back press restores that same instance.
        homeFragment = shownHomeFragment();
    }

    /**
     * Returns the fragment now in the content frame if it is a HomeFragment, otherwise null.
     */
    private HomeFragment shownHomeFragment() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return shown instanceof HomeFragment ? (HomeFragment) shown : null;
    }

    /**
     * Opens the URL in a Custom Tab with the toolbar tinted to the secondary dark color.
     */
    private void openCustomTab(String url) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(getResources().getColor(R.color.colorSecondaryDark));
        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(this, Uri.parse(url));
    }

    /**
     * The stored "rateDialogShowTS" value drives the prompt. 0 (no stored value) calls loginAgain,
     * -1 means never ask again, and any other value is the time in milliseconds after which the
     * dialog appears.
     */
    private void showRateDialog() {
        SharedPreferences preferences = PreferenceRepository.getPrefs(this);
        long rateDialogShowTs = preferences.getLong("rateDialogShowTS", 0);
        if (rateDialogShowTs == 0) {
            loginAgain();
            return;
        } else if (rateDialogShowTs == -1) {
            return;
        }

        if (Calendar.getInstance().getTimeInMillis() >= rateDialogShowTs) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Got a minute?")
                    .setMessage("Hey! We would like to know if you liked our app or not. If yes, rate and review us on Google Play. If no, let us know where we went wrong so we can improve.")
                    .setPositiveButton("I LIKED", (dialog, which) -> {
                        openCustomTab("https://play.google.com/store/apps/details?id=com.pelvobex.jueezy");
                        // Liking and disliking both store -1, so the dialog never shows again.
                        PreferenceRepository.getPrefs(this).edit().putLong("rateDialogShowTS", -1).apply();
                    })
                    .setNeutralButton("I DISLIKED", (dialog, which) -> {
                                String[] email = new String[]{"support@mail.example"};
                                Intent intent = new Intent(Intent.ACTION_SENDTO);
                                intent.setData(Uri.parse("mailto:"));
                                intent.putExtra(Intent.EXTRA_EMAIL, email);
                                intent.putExtra(Intent.EXTRA_SUBJECT, "Complaint");
                                // The mail app starts only if something can handle mailto;
                                // otherwise nothing opens, but -1 is still saved.
                                if (intent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(intent);
                                }
                                PreferenceRepository.getPrefs(this).edit().putLong("rateDialogShowTS", -1).apply();
                            }
                    )
                    .setNegativeButton("NOT NOW",
                            (dialog, which) -> {
                                // Reschedules 10 to 19 whole days ahead: nextInt(10) gives 0–9,
                                // plus 10. The product is int math; the largest case, 19 ×
                                // 86,400,000 = 1,641,600,000 ms, stays below Integer.MAX_VALUE.
                                long showAfter = Calendar.getInstance().getTimeInMillis() + ((new Random().nextInt(10) + 10) * 24 * 60 * 60 * 1000);
                                PreferenceRepository.getPrefs(this).edit().putLong("rateDialogShowTS", showAfter).apply();
                            }).show();
        }
    }

    /**
     * A stored block flag wins: its dialog cannot be dismissed by back or an outside tap, and both
     * buttons end in finish(). Without a block, a stored "update_version_code" above 40 shows a
     * forced update prompt whose text is HTML read from "update_msg".
     */
    private void checkForBlockAndUpdate() {
        final Profile profile = PreferenceRepository.getProfile(this);
        boolean isBlocked = PreferenceRepository.getBoolean(this, "isUserBlocked");
        if (isBlocked) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle("You are blocked")
                    .setMessage("You can no longer use the app because you are blocked due to security reasons. If you think this is a mistake, you can contact us for further queries.")
                    .setPositiveButton("OH", (dialog, which) -> finish())
                    .setNegativeButton("CONTACT SUPPORT", (dialog, which) -> {
                        contactSupport("I'm blocked", profile.getEmail());
                    });
            alertDialogBuilder.show();
            return;
        } else {
            int update_version = PreferenceRepository.getPrefs(this).getInt("update_version_code", 0);
            if (update_version > 40) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle("Update available")
                        .setMessage(Html.fromHtml(PreferenceRepository.getPrefs(this).getString("update_msg", "")))
                        .setPositiveButton("UPDATE", null)
                        .setNegativeButton("LATER", (dialog, which) -> finish());
                AlertDialog alertDialog = builder.show();
                // As in the earlier update dialog, the listener is replaced after show(), so
                // UPDATE opens the store page and keeps the dialog up. Only LATER closes it,
                // finishing the activity.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setOnClickListener((e) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pelvobex.jueezy"))));
            }
        }
    }

    /**
     * Only profiles with the "Guest" role are timed. A missing profile, a missing first-login
     * time, or one in the future (e.g. after a clock change) sends the user to login again.
     */
    private void checkForGuestTimeout() {
        final Profile profile = PreferenceRepository.getProfile(this);
        if (profile == null) {
            loginAgain();
            return;
        }
        if (profile.getRole() != null && profile.getRole().equals("Guest")) {
            long guestFirstLoginTs = PreferenceRepository.getPrefs(this).getLong("guestFirstLoginTs", 0);
            long currentTs = Calendar.getInstance().getTimeInMillis();
            if (guestFirstLoginTs == 0 || currentTs < guestFirstLoginTs) {
                loginAgain();
            } else {
                // Example: first login at T and now T + 172,800,000 ms gives exactly the limit,
                // and the >= check shows the time-up dialog.
                long loggedInDuration = currentTs - guestFirstLoginTs;
                if (loggedInDuration >= GUEST_MAX_LOGGED_IN_DURATION) {
                    {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                                .setCancelable(false)
                                .setTitle("Guest time-up!")
                                .setMessage("You can no longer use the app as an guest. Please edit your profile as University student or faculty if you're one. Or contact support to get more guest time.")
                                .setPositiveButton("EDIT PROFILE", (dialog, which) -> {
                                    startActivity(new Intent(this, ProfileActivity.class));
                                    // finish() runs after starting the profile screen, so going
                                    // back from there does not return to the timed-out main
                                    // screen.
                                    finish();
                                })
                                .setNegativeButton("CONTACT SUPPORT", (dialog, which) -> contactSupport("Increase guest time", profile.getEmail()));
                        alertDialogBuilder.show();
                    }
                }
            }
        }
    }

    /**
     * This signs out, clears the login and profile state, and sends the user to the intro at its
     * login step. The activity finishes; once it is finishing, later calls do nothing.
     */
    private void loginAgain() {
        // One onCreate run can reach this from updateNameAndAvatar, checkForGuestTimeout and
        // showRateDialog, so the guard stops repeated sign-outs, toasts and intro launches.
        if (isFinishing()) return;
        FirebaseAuth.getInstance().signOut();
        SharedPreferences.Editor editor = PreferenceRepository.getPrefs(this).edit();
        editor.putBoolean("isLoggedIn", false);
        editor.putBoolean("isProfileSaved", false);
        editor.remove("profile");
        editor.apply();
        Toast.makeText(this, "Something went wrong! Please login again!", Toast.LENGTH_SHORT).show();
        Intent handleProfileIntent = new Intent(MainActivity.this, IntroActivity.class);
        handleProfileIntent.putExtra("skipToLogin", true);
        startActivity(handleProfileIntent);
        finish();
    }

    /**
     * Opens a mail draft to support with the given subject and the user's email in the body. It
     * then finishes the activity whether or not a mail app was found.
     */
    private void contactSupport(String subject, String email) {
        String[] recipients = new String[]{"support@mail.example"};
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, "loggedInEmailId : " + email);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Re-checks Home in the drawer after the system restores saved state.
        navigationView.setCheckedItem(R.id.nav_home);
    }

    private void setupUi() {
        initDrawer();
        assignVariables();
        updateNameAndAvatar();
    }

    /**
     * Admin and dev items start hidden and are revealed only by stored flags, so tabs unlocked by
     * enableAdminTab or enableDevTab stay visible on later launches.
     */
    private void assignVariables() {
        myApplication = (MyApplication) getApplicationContext();
        this.navigationView = findViewById(R.id.nav_view);
        this.navigationView.setNavigationItemSelectedListener(this);
        this.navigationView.getMenu().findItem(R.id.nav_admin).setVisible(false);
        this.navigationView.getMenu().findItem(R.id.nav_dev).setVisible(false);
        syncAdminAndDevTabs();
    }

    private void syncAdminAndDevTabs() {
        if (PreferenceRepository.getBoolean(this, "isAdminTabVisible")) {
            this.navigationView.getMenu().findItem(R.id.nav_admin).setVisible(true);
        }
        // The dev flag lives in the separate "tabs" preferences, not in the PreferenceRepository
        // store used for the admin flag.
        if (getSharedPreferences("tabs", MODE_PRIVATE).getBoolean("dev", false)) {
            this.navigationView.getMenu().findItem(R.id.nav_dev).setVisible(true);
        }
    }

    /**
     * Chooses the first screen. A VIEW intent opens the campus guide and stores its data URI on
     * the application object; an "openMenu" extra opens the menu fragment; everything else shows
     * Home. The guide and menu paths set openImmediately and hasCameFromHomeTab so back press
     * lands on Home.
     */
    private void checkForIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        if (action != null) {
            if (action.equals(Intent.ACTION_VIEW)) {
                myApplication.campusUri = intent.getData();
                showActionBar(false);
                fragment = new CampusGuideFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.content_frame, fragment);
                transaction.commit();
                openImmediately = true;
                hasCameFromHomeTab = true;
                homeFragment = shownHomeFragment();
            } else {
                selectDefault(R.id.nav_home);
            }
        } else {
            selectDefault(R.id.nav_home);
            boolean showMenu = intent.getBooleanExtra("openMenu", false);
            if (showMenu) {
                fragment = new MenuFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.content_frame, fragment);
                transaction.commit();
                openImmediately = true;
                hasCameFromHomeTab = true;
                homeFragment = shownHomeFragment();
            } else {
                // If a non-home item is checked, it is reselected through
                // onNavigationItemSelected; otherwise Home is loaded.
                if (navigationView.getCheckedItem() != null && navigationView.getCheckedItem().getItemId() != R.id.nav_home)
                    onNavigationItemSelected(navigationView.getMenu().findItem(navigationView.getCheckedItem().getItemId()));
                else selectDefault(R.id.nav_home);
            }
        }
    }

    private void loadAds() {
        MobileAds.initialize(MainActivity.this, "ca-app-pub-0000000000000000~0000000000");
        final AdView mAdView = findViewById(R.id.adView);
        final AdRequest adRequest = new AdRequest.Builder()
                .build();
        Handler h = new Handler();
        // The ad request is sent 500 ms later through a main-thread handler, so the listener below
        // is attached before the load runs. The ad view becomes visible only when an ad loads and
        // is removed from layout on failure.
        h.postDelayed(() -> mAdView.loadAd(adRequest), 500);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                mAdView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        if (action != null) {
            if (action.equals(Intent.ACTION_VIEW)) {
                myApplication.campusUri = intent.getData();
                showActionBar(false);

                showLoadingFragment();
                fragment = new CampusGuideFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.content_frame, fragment);
                transaction.commit();
            } else {
                selectDefault(R.id.nav_home);
            }
        }
    }

    /**
     * Persists the admin flag and shows the item now; syncAdminAndDevTabs reads the flag on later
     * launches.
     */
    public void enableAdminTab() {
        PreferenceRepository.setBoolean(this, "isAdminTabVisible", true);
        this.navigationView.getMenu().findItem(R.id.nav_admin).setVisible(true);
    }

    /**
     * Does the same for the dev tab, stored as "dev" in the "tabs" preferences.
     */
    public void enableDevTab() {
        SharedPreferences prefs = getSharedPreferences("tabs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("dev", true);
        editor.apply();
        this.navigationView.getMenu().findItem(R.id.nav_dev).setVisible(true);
    }

    /**
     * Sets the toolbar as the action bar, which showActionBar relies on, and hooks up the drawer
     * toggle.
     */
    private void initDrawer() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            public void onDrawerClosed(View drawerView) {
                // The pending fragment is swapped in only after the drawer has fully closed, then
                // cleared so it is committed once.
                super.onDrawerClosed(drawerView);
                if (fragment != null) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.content_frame, fragment);
                    transaction.commit();
                    fragment = null;
                }

            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Hides the soft keyboard when the drawer opens, if some view has focus.
                if (getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }
        };
        drawer.addDrawerListener(toggle);
        // syncState matches the toggle icon to the drawer's current open or closed state.
        toggle.syncState();
    }

    /**
     * getSupportActionBar returns the toolbar only after initDrawer has set it, so this must run
     * after setupUi.
     */
    private void showActionBar(boolean show) {
        if (show) {
            getSupportActionBar().show();
        } else {
            getSupportActionBar().hide();
        }
    }

    /**
     * Fills the drawer header with a greeting and the avatar; with no profile it calls loginAgain
     * instead. Taps on the avatar and edit-profile open ProfileActivity only when a photo URL
     * exists.
     */
    private void updateNameAndAvatar() {
        View headerView = navigationView.getHeaderView(0);
        Profile profile = PreferenceRepository.getProfile(this);
        if (profile == null) {
            loginAgain();
            return;
        }
        TextView nav_header = headerView.findViewById(R.id.header);
        nav_header.setText(String.format("Hello %s", profile.getName()));
        ImageView imageView = headerView.findViewById(R.id.imageView);
        if (profile.getPhotoUrl() != null) {
            Glide.with(this)
                    .load(profile.getPhotoUrl())
                    .into(imageView);
            imageView.setOnClickListener(view -> {
                startActivity(new Intent(this, ProfileActivity.class));
            });
            headerView.findViewById(R.id.edit_profile).setOnClickListener(view -> {
                startActivity(new Intent(this, ProfileActivity.class));
            });
        }
    }

    /**
     * Opens the system share chooser with a plain-text invite.
     */
    private void shareApplication() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "Hey! Download JU eezy app now from https://play.google.com/store/apps/details?id=com.pelvobex.jueezy .");
        startActivity(Intent.createChooser(intent, "Share via"));
    }

    /**
     * Works like contactSupport, but leaves the activity running.
     */
    private void sendFeedback() {
        String[] email = new String[]{"support@mail.example"};
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, email);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback/Suggestion/Bug reporting JU eezy");
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Lets HomeFragment open a drawer item at once and remember itself for back press.
     * openImmediately must be set before the call, and the home fields after it, because
     * onNavigationItemSelected clears hasCameFromHomeTab.
     */
    public void tryFeature(int tabId, HomeFragment fragment) {
        this.openImmediately = true;
        onNavigationItemSelected(navigationView.getMenu().findItem(tabId));
        hasCameFromHomeTab = true;
        homeFragment = fragment;
    }

    /**
     * Shows the loading fragment, then either Home (checked and visible in the drawer) for
     * nav_home or the menu fragment for any other id.
     */
    private void selectDefault(int tabId) {
        this.navSelected = tabId;
        showLoadingFragment();
        if (tabId == R.id.nav_home) {
            Fragment fragment = new HomeFragment();
            navigationView.setCheckedItem(R.id.nav_home);
            navigationView.getMenu().findItem(R.id.nav_home).setVisible(true);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        } else {
            Fragment fragment = new MenuFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (hasCameFromHomeTab) {
                showActionBar(true);
                navigationView.setCheckedItem(R.id.nav_home);
                this.navSelected = R.id.nav_home;
                Fragment fragment = homeFragment;
                if (fragment == null) fragment = new HomeFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.content_frame, fragment);
                transaction.commit();
                hasCameFromHomeTab = false;
                homeFragment = null;
            } else if (isSingleBackTapped) {
                super.onBackPressed();
            } else if (!isSingleBackTapped) {
                isSingleBackTapped = true;
                Toast.makeText(this, "Tap BACK again to exit!", Toast.LENGTH_SHORT).show();
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    isSingleBackTapped = false;
                }, 2000);
            }
        }
    }

    /**
     * Asks before opening a chooser of apps for the VIEW URI in the upi_string resource, with
     * request code 1.
     */
    private void donate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("Donate Us")
                .setMessage("If you think our work is worthy enough, donate us so that we can improve our services. Donate via Paytm.")
                .setPositiveButton("DONATE NOW", (dialog, which) -> {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(MainActivity.this.getString(R.string.upi_string)));
                    startActivityForResult(Intent.createChooser(i, "Pay with..."), 1, null);
                })
                .setNegativeButton("NEXT TIME", null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Rebuilds the menu fragment in place. commit() throws IllegalStateException after state is
     * saved, e.g. when the activity is in the background; that case is only logged.
     */
    public void refreshMenu() {
        try {
            Fragment fragment = new MenuFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void openDrawer() {
        DrawerLayout drawer = findViewById(R.id.drawer);
        drawer.openDrawer(GravityCompat.START);
    }

    /**
     * Briefly shows LoadingFragment. It writes and then nulls the shared fragment field, which
     * drops any pending fragment, so callers must assign their new fragment after this call.
     */
    public void showLoadingFragment() {
        try {
            fragment = new LoadingFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
            fragment = null;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        hasCameFromHomeTab = false;
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (navSelected != id) {
            switch (id) {
                case R.id.nav_home:
                    showActionBar(true);
                    showLoadingFragment();
                    fragment = new HomeFragment();
                    break;
                case R.id.nav_about:
                    showActionBar(true);
                    showLoadingFragment();
                    fragment = new AboutFragment();
                    break;
                case R.id.nav_dev:
                    showActionBar(true);
                    showLoadingFragment();
                    fragment = new DevFragment();
                    break;
                case R.id.nav_admin:
                    startActivity(new Intent(this, AdminActivity.class));
                    navigationView.setCheckedItem(navSelected);
                    break;
                case R.id.nav_donate:
                    donate();
                    break;
                case R.id.nav_share:
                    shareApplication();
                    break;
                case R.id.nav_feedback:
                    sendFeedback();
                    break;
                case R.id.nav_help:
                    openHelp();
                    break;
                case R.id.nav_notifications:
                    startActivity(new Intent(this, NotificationsActivity.class));
                    navigationView.setCheckedItem(navSelected);
                    break;
            }
        }
        // With openImmediately, the held fragment is committed now rather than at drawer close; if
        // nothing is held, the flag stays set.
        if (openImmediately && fragment != null) {
            openImmediately = false;
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
            fragment = null;
        }

        // The drawer stays open for help, notifications and admin, which leave for other
        // activities.
        if (id != R.id.nav_help && id != R.id.nav_notifications && id != R.id.nav_admin) {
            DrawerLayout drawer = findViewById(R.id.drawer);
            drawer.closeDrawer(GravityCompat.START);
        }
        // Only content items update navSelected and the checked item; for the rest the current
        // selection stays.
        if (id != R.id.nav_share && id != R.id.nav_feedback && id != R.id.nav_donate && id != R.id.nav_help && id != R.id.nav_notifications && id != R.id.nav_admin) {
            navSelected = id;
            navigationView.setCheckedItem(id);
        }
        return true;
    }

    private void openWebsite() {
        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
        intentBuilder.setToolbarColor(getResources().getColor(R.color.colorSecondaryDark));
        CustomTabsIntent customTabsIntent = intentBuilder.build();
        customTabsIntent.launchUrl(this, Uri.parse("https://www.site.example"));
    }

    private void openHelp() {
        startActivity(new Intent(this, HelpActivity.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main_actions, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Every item returns true, including ids not listed here, so all of them are treated as
        // handled.
        switch (id) {
            case R.id.nav_website:
                openWebsite();
                break;
            case R.id.nav_notifications:
                startActivity(new Intent(this, NotificationsActivity.class));
                break;
        }

        return true;
    }
}

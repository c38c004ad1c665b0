/*
 * Hosts a WebView that signs into the student portal with credentials kept in the "creds" shared
 * preferences, then drives it to a chosen page. onCreate reads the "type" extra, wires the
 * circular-reveal menu and the banner ad, and calls checkForCreds, which calls login. login's
 * WebViewClient injects a submit hook that reports typed credentials back through the "Android"
 * JavaScript bridge, or autofills stored ones; on the next page load it opens the requested page
 * through navigateFurther or shows the menu. The came flag separates the first load (the login
 * form) from later loads, and isLoggedIn gates navigation. Menu entries and pinned shortcuts share
 * the page codes 0 to 9.
 */
package com.pelvobex.jueezy.autoerp;

import android.animation.Animator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelvobex.jueezy.MainActivity;
import com.pelvobex.jueezy.MyApplication;
import com.pelvobex.jueezy.R;
import com.pelvobex.jueezy.autoerp.navigators.AttendanceNavigator;
import com.pelvobex.jueezy.autoerp.navigators.MarksNavigator;
import com.pelvobex.jueezy.autoerp.navigators.NormalPageNavigator;
import com.pelvobex.jueezy.models.Profile;
import com.pelvobex.jueezy.utils.PreferenceRepository;

import org.json.JSONObject;

public class AutoERPActivity extends AppCompatActivity {

    /**
     * False until the first onPageFinished after login or logout has injected its scripts; later
     * loads see true and skip the injection.
     */
    private boolean came = false;
    private WebView webView;
    private MyApplication myApplication;
    private FloatingActionButton mToggle;
    private boolean menuOpen = false;
    private TextView mHome;
    private TextView mAttendance;
    private TextView mNotice;
    private TextView mResult;
    private TextView mFee;
    private TextView mProfile;
    private TextView mTg;
    private TextView mWarden;
    private TextView mMarks;
    private TextView mArchivedNotice;
    /**
     * Measured once in assignVars' post callback before the menu is hidden, because a GONE view
     * reports zero size; used for the reveal radius.
     */
    private int menuHeight = 0;
    private int menuWidth = 0;
    private MaterialButton mAddToHome;
    /**
     * Page code 0 to 9 taken from the launching intent and replaced by each navigateFurther call;
     * 0 after login means show the menu instead of navigating.
     */
    private int intentType = 0;
    /**
     * Label of the page shown now; used as the shortcut id and label in addToHome and as the
     * analytics location.
     */
    private String name = "Home";
    private MaterialButton mLogout;
    /**
     * Set by the autofill path in login or by saveValues from page script; cleared by logout.
     */
    private boolean isLoggedIn = false;
    /**
     * Set when a navigator reports an opened notice, so the next back press steps back inside the
     * WebView.
     */
    private boolean isNoticeOpen = false;
    private LinearLayout mMenu;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_erp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Shortcuts pinned by addToHome put the page code in this extra; a plain launch gets 0.
        intentType = getIntent().getIntExtra("type", 0);
        assignVars();

        loadAds();

        // Uses myApplication, which assignVars sets, so assignVars must run before this check.
        if (!myApplication.isConnected()) {
            Toast.makeText(this, "You are offline!", Toast.LENGTH_SHORT).show();
            finish();
        }
        checkForCreds();
        logEvent();
    }


    /**
     * Logs an auto_erp analytics event with the saved profile's email and name and the current
     * page label. Nothing is sent when no profile is saved. navigateFurther calls it again after
     * updating name.
     */
    private void logEvent(){
        Bundle bundle = new Bundle();
        Profile profile = PreferenceRepository.getProfile(this);
        if (profile == null) return;
        bundle.putString("person", profile.getEmail());
        bundle.putString("name", profile.getName());
        bundle.putString("location", name);
        FirebaseAnalytics.getInstance(this).logEvent("auto_erp", bundle);


    }

    /**
     * Looks up the views and binds each menu entry to the page code navigateFurther expects, for
     * example marks to 8 and archived notice to 9.
     */
    private void assignVars() {
        myApplication = (MyApplication) getApplicationContext();
        webView = findViewById(R.id.webview);
        webView.setBackgroundColor(getResources().getColor(R.color.colorSecondaryDark));
        mMenu = findViewById(R.id.menu);
        mToggle = findViewById(R.id.toggle);
        mToggle.setOnClickListener(v -> {
            toggleMenu();
        });
        mHome = findViewById(R.id.home);
        mHome.setOnClickListener(v -> {
            navigateFurther(0);
        });
        mAttendance = findViewById(R.id.attendance);
        mAttendance.setOnClickListener(v -> {
            navigateFurther(1);
        });
        mArchivedNotice = findViewById(R.id.archived_notice);
        mArchivedNotice.setOnClickListener(v -> {
           navigateFurther(9);
        });
        mNotice = findViewById(R.id.notice);
        mNotice.setOnClickListener(v -> {
            navigateFurther(2);
        });
        mResult = findViewById(R.id.result);
        mResult.setOnClickListener(v -> {
            navigateFurther(3);
        });
        mFee = findViewById(R.id.fee);
        mFee.setOnClickListener(v -> {
            navigateFurther(4);
        });
        mProfile = findViewById(R.id.profile);
        mProfile.setOnClickListener(v -> {
            navigateFurther(5);
        });
        mTg = findViewById(R.id.tg);
        mTg.setOnClickListener(v -> {
            navigateFurther(6);
        });
        mWarden = findViewById(R.id.warden);
        mWarden.setOnClickListener(v -> {
            navigateFurther(7);
        });
        mMarks = findViewById(R.id.marks);
        mMarks.setOnClickListener(v -> {
            navigateFurther(8);
        });
        mAddToHome = findViewById(R.id.add_to_home);
        mAddToHome.setOnClickListener(v -> {
           addToHome();
        });
        mLogout = findViewById(R.id.logout);
        mLogout.setOnClickListener(v -> {
            logout();
        });
        // Runs after layout so the menu has real dimensions. It is then hidden and set to full
        // alpha, so later reveals draw it opaque.
        mMenu.post(() -> {
            menuHeight = mMenu.getHeight();
            menuWidth = mMenu.getWidth();
            mMenu.setVisibility(View.GONE);
            mMenu.setAlpha(1F);
        });
    }

    /**
     * Starts the ads SDK and requests a banner; if loading fails, the banner is set to GONE so it
     * takes no layout space.
     */
    private void loadAds(){
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int error) {
                mAdView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Asks the launcher to pin a shortcut that reopens this activity with the current page code,
     * so the shortcut goes straight to that page after auto-login. The shortcut id is name, so
     * pinning the same page twice reuses one id.
     */
    private void addToHome() {
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(getApplicationContext())) {
            Intent shortcutIntent = new Intent(getApplicationContext(), AutoERPActivity.class);
            shortcutIntent.setAction(Intent.ACTION_MAIN).putExtra("type", intentType);
            ShortcutInfoCompat info = new ShortcutInfoCompat.Builder(getApplicationContext(), name)
                    .setIntent(shortcutIntent)
                    .setShortLabel(name)
                    .setIcon(IconCompat.createWithResource(getApplicationContext(), R.drawable.ic_erp_shortcut))
                    .build();

            ShortcutManagerCompat.requestPinShortcut(getApplicationContext(), info, null);
        } else {
            Toast.makeText(this, "launcher does not support short cut icon", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reached from the menu, so toggleMenu closes it. Loads the logout page and installs a client
     * that re-adds the submit hook on its first finished load, so the next manual login is saved
     * again. Stored credentials are removed, so the next launch shows the empty form.
     */
    private void logout(){
        isLoggedIn = false;
        toggleMenu();
        name = "Home";
        // Reset so the new client's first onPageFinished performs the injection.
        came = false;
        webView.loadUrl("http://sws.jecrcuniversity.edu.in/parentlogin/student_logout.php");
        WebViewClient mClient = new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                DarkModeHelper.setDarkMode(webView);
                DarkModeHelper.setHomePageDarkMode(webView);
                // Only the first load after logout injects scripts; later loads get only the dark
                // styling.
                if (came) return;
                came = true;
                // Defines afterSuccessLogin and binds it to the login form's submit event, so the
                // parent_email_id and datum1 field values reach JavaScriptInterface.saveValues
                // through the Android bridge.
                String js = "function afterSuccessLogin(usr, pwd) {\n" +
                        "\n" +
                        "    if (Android != undefined) {\n" +
                        "        if (Android.saveValues != undefined) {\n" +
                        "\n" +
                        "            Android.saveValues(usr, pwd);  \n" +
                        "        }\n" +
                        "    }       \n" +
                        "}$(\"#login\").on(\"submit\", function(){\n" +
                        "    afterSuccessLogin(document.getElementsByName(\"parent_email_id\")[0].value, document.getElementsByName(\"datum1\")[0].value);  });";
                webView.evaluateJavascript(js, null);


                // Clicks the third element with class btn btn-lal; setHomePageDarkMode, run just
                // before, performs the same click.
                String buttonClicker = "document.getElementsByClassName(\"btn btn-lal\")[2].click();\n";
                webView.evaluateJavascript(buttonClicker, null);
            }
        };
        webView.setWebViewClient(mClient);
        getSharedPreferences("creds", MODE_PRIVATE).edit().remove("usr").remove("pwd").apply();
    }

    /**
     * Closes or opens the menu with a 500 ms circular reveal centred on the toggle button and
     * swaps the button icon. Below Lollipop only the visibility is switched. menuOpen flips at
     * once, not when the animation ends, so a second tap during the animation reverses the state.
     */
    private void toggleMenu() {
        if (menuOpen) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // get the center for the clipping circle
                int cx = (mToggle.getLeft() + ((mToggle.getRight() - mToggle.getLeft()) / 2));
                int cy = (mToggle.getTop() + ((mToggle.getBottom() - mToggle.getTop()) / 2));

                // get the initial radius for the clipping circle
                int finalRadius = (int) (Math.hypot(mMenu.getWidth(), mMenu.getHeight()));

                // create the animator for this view (the end radius is zero)
                Animator anim = ViewAnimationUtils.createCircularReveal(mMenu, cx, cy, finalRadius, 0);
                anim.setDuration(500);
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Hidden only when the shrinking circle finishes; hiding earlier would cut
                        // the animation off.
                        mMenu.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                anim.start();
            } else {
                mMenu.setVisibility(View.GONE);
            }
            menuOpen = false;
            mToggle.setImageDrawable(getDrawable(R.drawable.ic_nav_menu));
        } else {
            // The radius uses the sizes saved in assignVars because the hidden menu measures 0.
            // For example, a 300 by 400 px menu gives hypot 500, enough to cover it from its
            // corner.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // get the center for the clipping circle
                int cx = (mToggle.getLeft() + ((mToggle.getRight() - mToggle.getLeft()) / 2));
                int cy = (mToggle.getTop() + ((mToggle.getBottom() - mToggle.getTop()) / 2));

                // get the final radius for the clipping circle
                int finalRadius = (int) (Math.hypot(menuWidth, menuHeight));

                // create the animator for this view (the start radius is zero)
                Animator anim = ViewAnimationUtils.createCircularReveal(mMenu, cx, cy, 0, finalRadius);
                anim.setDuration(500);
                // Made visible before the animator starts, or the reveal would have nothing to
                // draw.
                mMenu.setVisibility(View.VISIBLE);
                anim.start();

            } else {
                mMenu.setVisibility(View.VISIBLE);
            }
            menuOpen = true;
            mToggle.setImageDrawable(getDrawable(R.drawable.ic_close));
        }

    }

    /**
     * Reads the stored credentials, which are null when none are saved, and starts login. Two
     * timers run whatever login does: the loader is hidden after 4000 ms and the slow-loading
     * notice appears after 1500 ms.
     */
    private void checkForCreds() {
        SharedPreferences preferences = getSharedPreferences("creds", MODE_PRIVATE);
        String usr = preferences.getString("usr", null);
        String pwd = preferences.getString("pwd", null);
        login(usr, pwd);

        new Handler().postDelayed(() -> {
            findViewById(R.id.loader).setVisibility(View.GONE);
        }, 4000);
        new Handler().postDelayed(() -> {
            findViewById(R.id.slow).setVisibility(View.VISIBLE);
        }, 1500);
    }

    /**
     * Enables JavaScript, loads the login page and registers the bridge under the name Android,
     * which the injected afterSuccessLogin looks for. The client handles two phases: the first
     * finished load prepares or submits the form, and every later load navigates.
     */
    private void login(String usr, String pwd) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("http://sws.jecrcuniversity.edu.in/parentlogin/");
        webView.addJavascriptInterface(new JavaScriptInterface(), "Android");
        WebViewClient mClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                DarkModeHelper.setDarkMode(webView);
                DarkModeHelper.setHomePageDarkMode(webView);
                // The form has already been handled, so open the requested page, or show the menu
                // for code 0, and hide the loader 200 ms later.
                if (came) {
                    if (intentType > 0) {
                        navigateFurther(intentType);
                    } else {
                        toggleMenu();
                    }
                    new Handler().postDelayed(() -> {
                        findViewById(R.id.loader).setVisibility(View.GONE);
                    }, 200L);
                    return;
                }
                came = true;
                String js = "function afterSuccessLogin(usr, pwd) {\n" +
                        "\n" +
                        "    if (Android != undefined) {\n" +
                        "        if (Android.saveValues != undefined) {\n" +
                        "\n" +
                        "            Android.saveValues(usr, pwd);  \n" +
                        "        }\n" +
                        "    }       \n" +
                        "}$(\"#login\").on(\"submit\", function(){\n" +
                        "    afterSuccessLogin(document.getElementsByName(\"parent_email_id\")[0].value, document.getElementsByName(\"datum1\")[0].value);  });";
                // Defines afterSuccessLogin and binds it to the form's submit event, so
                // credentials typed by hand are saved through the bridge.
                webView.evaluateJavascript(js, null);


                String buttonClicker = "document.getElementsByClassName(\"btn btn-lal\")[2].click();\n";
                webView.evaluateJavascript(buttonClicker, null);
                // With saved credentials the fields are filled and the form is submitted at once.
                // isLoggedIn is set on submit, before the next page loads; navigateFurther also
                // checks the URL for index.php. JSONObject.quote also turns a null pwd into a
                // JavaScript string.
                if (usr != null) {
                    // credentials are quoted as JS string literals so that quotes in them cannot break the script
                    String autofill = "document.getElementsByName(\"parent_email_id\")[0].value = " + JSONObject.quote(usr) + ";\n" +
                            "document.getElementsByName(\"datum1\")[0].value = " + JSONObject.quote(pwd) + ";\n" +
                            "document.getElementById(\"login\").submit();";
                    webView.evaluateJavascript(autofill, null);
                    isLoggedIn = true;
                } else {
                    // No saved credentials, so the form is left for the user and the loader is
                    // hidden straight away.
                    findViewById(R.id.loader).setVisibility(View.GONE);
                }
            }
        };
        webView.setWebViewClient(mClient);

    }

    /**
     * Opens one portal page by code: 1 and 8 use their own navigators, and the rest pass a page
     * name to NormalPageNavigator. name is updated for shortcuts and analytics. A code outside 0
     * to 9 matches no case, so the page stays unchanged but the event is still logged. Shows a
     * toast and stops when not logged in or when the current URL contains index.php.
     */
    private void navigateFurther(int intentType) {
        if (!isLoggedIn || webView.getUrl().contains("index.php")) {
            Toast.makeText(this, "You are not logged in!", Toast.LENGTH_SHORT).show();
            if (menuOpen) toggleMenu();
            return;
        }
        if (menuOpen) toggleMenu();
        // Kept so addToHome pins the page shown now.
        this.intentType = intentType;
        // onNoticeOpened enables the back handling in onBackPressed, openOtherNotice passes a URL
        // to an outside viewer through ACTION_VIEW, and onError closes the activity.
        OnLoadCompletedListener listener = new OnLoadCompletedListener() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onNoticeOpened() {
                isNoticeOpen = true;
            }

            @Override
            public void openOtherNotice(String url) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }

            @Override
            public void onError() {
                Toast.makeText(AutoERPActivity.this, "Error!", Toast.LENGTH_SHORT).show();
                finish();
            }
        };

        switch (intentType) {
            case 0:
                NormalPageNavigator.navigate(webView, "Home", listener);
                name = "Home";
                break;
            case 1:
                AttendanceNavigator.navigate(webView, listener);
                name = "Attendance";
                break;
            case 2:
                NormalPageNavigator.navigate(webView, "CurrentNotice", listener);
                name = "Notice";
                break;
            case 3:
                NormalPageNavigator.navigate(webView, "Result", listener);
                name = "Result";
                break;
            case 4:
                NormalPageNavigator.navigate(webView, "FeeDetails", listener);
                name = "Fee details";
                break;
            case 5:
                NormalPageNavigator.navigate(webView, "ViewProfile", listener);
                name = "Profile";
                break;
            case 6:
                NormalPageNavigator.navigate(webView, "TG", listener);
                name = "TG details";
                break;
            case 7:
                NormalPageNavigator.navigate(webView, "Warden", listener);
                name = "Warden details";
                break;
            case 8:
                MarksNavigator.navigate(webView, listener);
                name = "Marks";
                break;
            case 9:
                NormalPageNavigator.navigate(webView, "ArchiveNotice", listener);
                name = "Archive Notice";
                break;

        }
        logEvent();
    }

    /**
     * Object exposed to page scripts as Android; only methods marked with JavascriptInterface are
     * reachable from JavaScript.
     */
    private class JavaScriptInterface {

        /**
         * Called by the injected submit hook on a WebView background thread. Returns early if
         * either value is null; otherwise it marks the session logged in and stores both values
         * under the keys checkForCreds reads.
         */
        @JavascriptInterface
        public void saveValues(String usr, String pwd) {
            if (usr == null || pwd == null) return;
            isLoggedIn = true;
            SharedPreferences.Editor editor = getSharedPreferences("creds", MODE_PRIVATE).edit();
            editor.putString("usr", usr);
            editor.putString("pwd", pwd);
            editor.apply();
        }

    }

    /**
     * Callbacks handed to the navigators so they can report page results back to this activity.
     */
    public interface OnLoadCompletedListener {
        void onCompleted();
        void onNoticeOpened();
        void openOtherNotice(String url);
        void onError();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow starts MainActivity rather than only finishing this activity.
        if (item.getItemId() == android.R.id.home) {
            startActivity(new Intent(this, MainActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back first closes an open menu. Next, if a notice is open, it steps back once in the WebView
     * and turns the zoom controls off. Otherwise it leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if (menuOpen) {
            toggleMenu();
            return;
        } else if (isNoticeOpen && webView.canGoBack()) {
            webView.goBack();
            isNoticeOpen = false;
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setDisplayZoomControls(false);
            return;
        }
        super.onBackPressed();
    }
}

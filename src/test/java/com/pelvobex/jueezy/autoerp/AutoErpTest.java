/*
 * Exercises the ERP access screen under Robolectric. It launches the activity, then plays each
 * page load and the page's JavaScript bridge call by hand. It checks what the activity loads,
 * evaluates, stores or launches in response. The helpers share the fields erp, web and login,
 * which start refreshes on each launch, so each test calls start before any other helper. Saved
 * credentials live in the "creds" preferences and outlast a relaunch within a test, which is how
 * the first test can check the autofill on its second launch.
 */
package com.pelvobex.jueezy.autoerp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.pelvobex.jueezy.AppTestBase;
import com.pelvobex.jueezy.MainActivity;
import com.pelvobex.jueezy.MainScreen;
import com.pelvobex.jueezy.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Auto ERP access in its WebView (a shadow that loads no page: the test plays the page's part). */
public class AutoErpTest extends AppTestBase {

    private AutoERPActivity erp;
    private WebView web;
    /**
     * URL the activity loaded first on launch, the portal's login address; section URLs are built
     * by appending to it, so it ends in a slash, as the first test checks.
     */
    private String login;

    private void start(Intent intent) {
        // Runs the activity through its full setup with the given intent; calling start again
        // replaces erp, web and login with the new activity's.
        erp = Robolectric.buildActivity(AutoERPActivity.class, intent).setup().get();
        // Drains the main looper so work posted during creation has run before the first URL is
        // read.
        idle();
        web = erp.findViewById(R.id.webview);
        login = shadowOf(web).getLastLoadedUrl();
    }

    /** The page at url has finished loading. */
    private void pageFinished(String url) {
        // Records url in the WebView's history as a real load would, then hands the finish
        // callback to the activity's own WebViewClient.
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Lets any work the callback posted to the main looper run before the test checks results.
        idle();
    }

    /** The login form is submitted: the page hands the credentials to the app, then the portal's home loads. */
    private void submitLogin(String usr, String pwd) throws Exception {
        // The activity registered a JavaScript interface under the name "Android"; it is called by
        // reflection since only the registered object is reachable here.
        Object android = shadowOf(web).getJavascriptInterface("Android");
        Method saveValues = android.getClass().getMethod("saveValues", String.class, String.class);
        // Lets the call go through even when the interface's class is not public.
        saveValues.setAccessible(true);
        saveValues.invoke(android, usr, pwd);
        // Once the credentials are handed over, the portal's home page finishing is the logged-in
        // state the later tests build on.
        pageFinished(login + "home.php?Home");
    }

    private SharedPreferences creds() {
        // Preferences the activity keeps the login in, under the keys usr and pwd; mode 0 is
        // private.
        return app.getSharedPreferences("creds", 0);
    }

    private void click(int id) {
        erp.findViewById(id).performClick();
        idle();
    }

    @Test
    public void homeFeatureLogsInAndFillsSavedCredentialsNextTime() throws Exception {
        saveStudentProfile("asha@example.com");
        MainActivity main = MainScreen.start(app);
        MainScreen.openFeature(main, "AUTO ERP ACCESS");
        // Relaunches the exact intent the home card started.
        start(shadowOf(main).getNextStartedActivity());
        assertTrue(login.endsWith("/parentlogin/"));
        assertTrue(web.getSettings().getJavaScriptEnabled());

        pageFinished(login);
        assertEquals(View.GONE, erp.findViewById(R.id.loader).getVisibility());
        // The password holds a double quote so the autofill check below can show it is escaped
        // inside the injected script string.
        submitLogin("parent@example.com", "pa\"ss");
        assertEquals("parent@example.com", creds().getString("usr", null));
        assertEquals("pa\"ss", creds().getString("pwd", null));
        assertEquals(View.VISIBLE, erp.findViewById(R.id.menu).getVisibility());

        // Second launch with saved credentials: when the login page finishes, the activity injects
        // script that fills the form with quoted, escaped values (pa"ss becomes "pa\"ss") and
        // submits the form with id login.
        start(new Intent(app, AutoERPActivity.class));
        pageFinished(login);
        String autofill = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(autofill, autofill.contains("value = \"parent@example.com\";"));
        assertTrue(autofill, autofill.contains("value = \"pa\\\"ss\";"));
        assertTrue(autofill, autofill.contains("getElementById(\"login\").submit()"));
    }

    @Test
    public void menuEntriesOpenTheirSectionsOnlyWhenLoggedIn() throws Exception {
        start(new Intent(app, AutoERPActivity.class));
        pageFinished(login);
        // Opens the menu first, so the check below can show that a refused pick still closes it.
        click(R.id.toggle);
        click(R.id.attendance);
        // Without a login the pick shows a toast and loads nothing new: the last URL is still the
        // login page.
        assertEquals("You are not logged in!", ShadowToast.getTextOfLatestToast());
        assertEquals(login, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, erp.findViewById(R.id.menu).getVisibility());

        submitLogin("parent@example.com", "secret");
        // Each menu id maps to the query after home.php?, in the same order as sections; the loop
        // checks all ten.
        int[] ids = {R.id.attendance, R.id.marks, R.id.notice, R.id.result, R.id.fee, R.id.profile, R.id.tg,
                R.id.warden, R.id.archived_notice, R.id.home};
        String[] sections = {"Attendace", "Marks", "CurrentNotice", "Result", "FeeDetails", "ViewProfile", "TG",
                "Warden", "ArchiveNotice", "Home"};
        for (int i = 0; i < ids.length; i++) {
            click(ids[i]);
            assertEquals(login + "home.php?" + sections[i], shadowOf(web).getLastLoadedUrl());
        }
        // The portal's login page (index.php) counts as logged out.
        pageFinished(login + "index.php?Home");
        click(R.id.result);
        // The result pick loaded nothing: the last URL is still the Home one from the loop's final
        // click.
        assertEquals(login + "home.php?Home", shadowOf(web).getLastLoadedUrl());
    }

    private boolean linkClicked(String url) {
        // Hands the activity's WebViewClient a main-frame GET link tap with a user gesture; true
        // means the activity handled the URL itself rather than letting the WebView load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
    }

    @Test
    public void noticeImagesOpenInlineOtherLinksGoOutAndBackClosesMenuThenNotice() throws Exception {
        start(new Intent(app, AutoERPActivity.class));
        pageFinished(login);
        submitLogin("parent@example.com", "secret");
        click(R.id.notice);
        pageFinished(login + "home.php?CurrentNotice");

        // On the notice page a non-image link, here a PDF, goes out as an ACTION_VIEW intent.
        assertTrue(linkClicked("http://notices.example/fees.pdf"));
        Intent out = shadowOf(erp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("http://notices.example/fees.pdf", out.getDataString());

        // An image link instead loads an HTML page wrapping the image through loadData, with
        // built-in zoom on, and starts no activity.
        assertTrue(linkClicked("http://notices.example/holiday.jpg"));
        assertTrue(shadowOf(web).getLastLoadData().data.contains("<img src=\"http://notices.example/holiday.jpg\""));
        assertTrue(web.getSettings().getBuiltInZoomControls());
        assertNull(shadowOf(erp).getNextStartedActivity());

        click(R.id.toggle);
        // First Back closes the open menu without going back in the WebView.
        erp.onBackPressed();
        idle();
        assertEquals(View.GONE, erp.findViewById(R.id.menu).getVisibility());
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        // Second Back goes back once from the inline image and turns zoom off again; only the
        // third finishes the activity.
        erp.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(web.getSettings().getBuiltInZoomControls());
        assertFalse(erp.isFinishing());
        erp.onBackPressed();
        assertTrue(erp.isFinishing());
    }

    @Test
    public void addToHomePinsTheSectionAndLogoutForgetsCredentials() throws Exception {
        start(new Intent(app, AutoERPActivity.class));
        pageFinished(login);
        submitLogin("parent@example.com", "secret");
        click(R.id.marks);
        click(R.id.toggle);
        // Pins a shortcut labelled with the section open at that moment, Marks.
        click(R.id.add_to_home);
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Marks", pinned.get(0).getShortLabel().toString());
        Intent shortcut = pinned.get(0).getIntent();
        assertEquals(Intent.ACTION_MAIN, shortcut.getAction());

        // Launching the shortcut reopens the ERP screen; after the login page and then home
        // finish, it loads the pinned section instead of staying on home, with the menu closed.
        start(shortcut);
        pageFinished(login);
        pageFinished(login + "home.php?Home");
        assertEquals(login + "home.php?Marks", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, erp.findViewById(R.id.menu).getVisibility());

        click(R.id.toggle);
        // Logout loads the portal's logout page and deletes both saved keys, so later menu picks
        // are refused again.
        click(R.id.logout);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/parentlogin/student_logout.php"));
        assertFalse(creds().contains("usr"));
        assertFalse(creds().contains("pwd"));
        click(R.id.toggle);
        click(R.id.attendance);
        assertEquals("You are not logged in!", ShadowToast.getTextOfLatestToast());
    }

    /** Marks opens; its page's panel title reads title (a JSON value, as a WebView hands it over). */
    private String marksFor(String title) {
        click(R.id.marks);
        pageFinished(login + "home.php?Marks");
        // The activity reads the page by evaluating script and gets the value through a callback;
        // the test answers with title, then advances the clock one second so delayed follow-up
        // work runs, and returns the last script evaluated.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(title);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    @Test
    public void marksSelectTheSemesterThePageShows() throws Exception {
        start(new Intent(app, AutoERPActivity.class));
        pageFinished(login);
        submitLogin("parent@example.com", "secret");
        String marks = marksFor("\"Asha (Semester-4)\"");
        // A title containing "(Semester-4)" makes the follow-up script pick that semester by its
        // text and go to marks_view.php.
        assertTrue(marks, marks.contains("== 'Semester-4'") && marks.contains("marks_view.php"));
        // A page with no panel title selects no semester by name.
        marks = marksFor("null");
        assertFalse(marks, marks.contains("Semester-4") || marks.contains("Semester-6"));
    }

    @Test
    public void offlineClosesTheScreen() {
        goOffline();
        // The activity checks connectivity as it starts, toasts and finishes.
        start(new Intent(app, AutoERPActivity.class));
        assertTrue(erp.isFinishing());
        assertEquals("You are offline!", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Opens the attendance page in a WebView that is already on the site, then fills in its forms by
 * script. It works out the base URL from the current one, loads the page under the name
 * "Attendace", and installs a client for the load. On each finished load the client applies dark
 * mode. On the first finished load only, it also tells the listener and injects jQuery that picks
 * the year, then the term chosen from the current month, and loads the attendance table into the
 * page.
 */
package com.pelvobex.jueezy.autoerp.navigators;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvobex.jueezy.autoerp.AutoERPActivity;
import com.pelvobex.jueezy.autoerp.DarkModeHelper;

import java.util.Calendar;

public class AttendanceNavigator {
    // Option index of the term to select: 1 from July onwards, otherwise 2
    private static int SEM_CHOICE;
    static {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH counts from zero, so above 5 means July to December; in March (2)
        // SEM_CHOICE is 2.
        if (calendar.get(Calendar.MONTH) > 5)
            SEM_CHOICE = 1;
        else
            SEM_CHOICE = 2;
    }

    // Ensures the script is injected only on the first finished page load
    private static boolean came = false;

    public static void navigate(final WebView webView, final AutoERPActivity.OnLoadCompletedListener listener) {
        // The flag is static and shared, so each navigate call resets it to get one injection per
        // call.
        came = false;
        // Everything up to and including the last '?' is kept; a URL ending in "?Home" becomes one
        // ending in "?Attendace". With no '?', lastIndex is -1 and only "Attendace" is loaded.
        int lastIndex = webView.getUrl().lastIndexOf('?');
        String newUrl = webView.getUrl().substring(0, lastIndex + 1) + "Attendace";
        webView.loadUrl(newUrl);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs before the once-only check, so every later load is still darkened.
                DarkModeHelper.setDarkMode(webView);
                if(came)return;
                came = true;
                listener.onCompleted();



                // Each request reads the select that the one before filled in. The terms request
                // therefore runs inside the year request's callback, and the attendance request
                // runs inside that. The #sub_cat change handler is bound once #session is filled.
                webView.evaluateJavascript("document.getElementsByName(\"parent_cat\")[0].options[1].selected = true;" +
                        "$(\"#year\").after('<div id=\"loader\"><img src=\"image/loading.gif\" alt=\"loading subcategory\" /></div>');" +
                        "$.get('loadsubcat.php?type=year&academic_year_id=' + $(\"#year\").val(), function(data) {" +
                        "    $(\"#session\").html(data);" +
                        "    $('#loader').slideUp(200, function() {" +
                        "        $('#loader').remove();" +
                        "    });"+
                    "$(\"#sub_cat\").change(function() {\n" +
                    "document.getElementsByClassName(\"panel panel-lal\")[0].style.backgroundColor = \"#333\";\n" +
                    "document.getElementsByClassName(\"panel panel-lal\")[1].style.backgroundColor = \"#333\";\n" +
                    "});"+
                        "\t    document.getElementsByName(\"sub_cat\")[0].options[" + SEM_CHOICE + "].selected = true;" +
                        "    $(\"#session\").after('<div id=\"loader\"><img src=\"image/loading.gif\" alt=\"loading subcategory\" /></div>');" +
                        "    $.get('Attendace.php?term_id=' + $(\"#session\").val() +'& type=atend&academic_yearid=' + $('#year').val(), function(data) {" +
                        "        $(\"#getAttendace\").html(data);" +
                        "        document.getElementsByClassName(\"panel panel-lal\")[1].style.backgroundColor = \"#000\";" +
                        "        $('#loader').slideUp(200, function() {" +
                        "            $(\"#loader\").remove();" +
                        "        });" +
                        "    });" +
                        "});"
                        ,
                        null);
                // Runs again after injection, for the page as it stands right after the script
                // starts.
                DarkModeHelper.setDarkMode(webView);
            }
        });
    }
}

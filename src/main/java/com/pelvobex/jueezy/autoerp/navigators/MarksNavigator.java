package com.pelvobex.jueezy.autoerp.navigators;

import android.os.Handler;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvobex.jueezy.autoerp.AutoERPActivity;
import com.pelvobex.jueezy.autoerp.DarkModeHelper;

import java.util.Calendar;

public class MarksNavigator {
    // Option index of the term to select: 1 from July onwards, otherwise 2
    private static int SEM_CHOICE;
    static {
        Calendar calendar = Calendar.getInstance();
        if (calendar.get(Calendar.MONTH) > 5)
            SEM_CHOICE = 1;
        else
            SEM_CHOICE = 2;
    }
    // Ensures the script is injected only on the first finished page load
    private static boolean came = false;
    // The number after "Semester-" in the page's panel title; empty while the page has shown none
    private static String semester = "";

    public static void navigate(final WebView webView, final AutoERPActivity.OnLoadCompletedListener listener) {
        // The flag is static and shared; it is cleared so each navigation injects its script once.
        came = false;
        semester = "";
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);
                if(came)return;
                came = true;
                listener.onCompleted();
                DarkModeHelper.setDarkMode(webView);
                // With the client removed, later loads in this view no longer notify the listener
                // or reapply dark mode.
                webView.setWebViewClient(null);

                // Each request reads the select filled by the one before, so the term request is
                // nested in the year request's callback, and its own callback starts the marks
                // request (loadMarks) if that is defined by then, else marks the list as loaded.
                webView.evaluateJavascript("document.getElementsByName(\"parent_cat\")[0].options[1].selected = true;" +
                        "$(\"#parent_cat\").after('<div id=\"loader\"><img src=\"image/loading.gif\" alt=\"loading subcategory\" /></div>');" +
                        "   $.get('loadsubcat.php?type=year&academic_year_id=' + $(\"#parent_cat\").val(), function(data) {" +
                        "   $(\"#sub_cat\").html(data);" +
                        "   $('#loader').slideUp(200, function() {" +
                        "       $('#loader').remove();" +
                        "   });" +
                        "   document.getElementsByName(\"sub_cat\")[0].options[" + SEM_CHOICE + "].selected = true;" +
                        "   $(\"#sub_cat\").after('<div id=\"loader\"><img src=\"image/loading.gif\" alt=\"loading subcategory\" /></div>');" +
                        "   $.get('loadsubcat.php?type=term&academic_year_id=' + $('#parent_cat').val() + '&term=' + $(\"#sub_cat\").val()" +
                        "       , function(data) {" +
                        "           $(\"#semester_id\").html(data);" +
                        "           $('#loader').remove();" +
                        "           if (window.loadMarks) loadMarks(); else window.termLoaded = true;" +
                        "   });" +
                        "});"

                        , null);
                webView.evaluateJavascript(
                        "(function() { return (document.getElementsByClassName('panel-title')[0].innerHTML); })();",
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String receivedValue) {
                                // Keeps the number just after "Semester-" (9 characters long),
                                // e.g. the 4 in Semester-4. If the text is absent (a page with no
                                // panel title hands over null), the semester stays empty.
                                int at = receivedValue.indexOf("Semester-");
                                if (at < 0) return;
                                semester = receivedValue.substring(at + 9).replaceFirst("\\D.*", "");
                                Log.v("FFFF", semester);
                            }
                        });


                // The marks request needs #semester_id filled: after this one-second wait it runs
                // at once if the term request has answered, else from that request's callback.
                // The Handler posts to the looper of this UI thread, where WebView calls belong.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Only the option named after the panel title's semester (e.g. Semester-4)
                        // is selected; with no semester there, or no such option, the selection is
                        // left as it was.
                        webView.evaluateJavascript("window.loadMarks = function() {\n" +
                                "var i = 0;\n" +
                                "    $('#semester_id').find('option').each(function() {\n" +
                                "        if($(this).text() == 'Semester-" + semester + "') \n" +
                                "            document.getElementsByName(\"semester_id\")[0].options[i].selected = true;\n" +
                                "        i++;\n" +
                                "    });"+
                                "$('#semester_id').after('<div id=\"loader\"><img src=\"image/loading.gif\" alt=\"loading subcategory\" /></div>');\n" +
                                "\t\t$.get('marks_view.php?semester_id=' + $('#semester_id').val() +'& term_id= ' +$('#sub_cat').val() +'&academic_yearid= ' + $('#parent_cat').val(), function(data) {\n" +
                                "\t\t\t$(\"#get_marks\").html(data);\n" +
                                "\t\t\t$('#loader').slideUp(200, function() {\n" +
                                "\t\t\t\t$('#loader').remove();\n" +
                                "\t\t\t});\n" +
                                "\t\t});\t" +
                                "};\n" +
                                "if (window.termLoaded) loadMarks();"
                                , null);
                    }
                }, 1000);
            }
        };

        // Replaces whatever follows the last '?' with Marks.
        int lastIndex = webView.getUrl().lastIndexOf('?');
        String newUrl = webView.getUrl().substring(0, lastIndex + 1) + "Marks";
        webView.loadUrl(newUrl);
        webView.setWebViewClient(webViewClient);
    }
}

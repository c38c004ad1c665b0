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

    public static void navigate(final WebView webView, final AutoERPActivity.OnLoadCompletedListener listener) {
        // The flag is static and shared; it is cleared so each navigation injects its script once.
        came = false;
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
                // nested in the year request's callback.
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
                        "   });" +
                        "});"

                        , null);
                webView.evaluateJavascript(
                        "(function() { return (document.getElementsByClassName('panel-title')[0].innerHTML); })();",
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String receivedValue) {
                                // Logs the character just after "Semester-" (9 characters long),
                                // e.g. the 4 in Semester-4. If the text is absent, indexOf gives
                                // -1 and the character at index 8 is logged.
                                Log.v("FFFF", receivedValue.charAt(receivedValue.indexOf("Semester-") + 9)+"");
                            }
                        });


                // Nothing signals that #semester_id has been filled, so there is a fixed
                // one-second wait, and a slower reply leaves the list empty. The Handler posts to
                // the looper of this UI thread, where WebView calls belong.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Only an option whose text is exactly Semester-6 is selected; if none
                        // matches, the selection is left as it was.
                        webView.evaluateJavascript("var i = 0;\n" +
                                "    $('#semester_id').find('option').each(function() {\n" +
                                "        if($(this).text() == 'Semester-6') \n" +
                                "            document.getElementsByName(\"semester_id\")[0].options[i].selected = true;\n" +
                                "        i++;\n" +
                                "    });"+
                                "$('#semester_id').after('<div id=\"loader\"><img src=\"image/loading.gif\" alt=\"loading subcategory\" /></div>');\n" +
                                "\t\t$.get('marks_view.php?semester_id=' + $('#semester_id').val() +'& term_id= ' +$('#sub_cat').val() +'&academic_yearid= ' + $('#parent_cat').val(), function(data) {\n" +
                                "\t\t\t$(\"#get_marks\").html(data);\n" +
                                "\t\t\t$('#loader').slideUp(200, function() {\n" +
                                "\t\t\t\t$('#loader').remove();\n" +
                                "\t\t\t});\n" +
                                "\t\t});\t"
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

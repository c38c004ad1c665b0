/*
 * Restyles the loaded portal page in dark colours by running JavaScript in the WebView that sets
 * inline styles on elements picked by class name and index. Both methods run on every
 * onPageFinished in AutoERPActivity, one after the other. Each evaluateJavascript call is a
 * separate script, so an element missing from a page stops only the script that refers to it.
 */
package com.pelvobex.jueezy.autoerp;

import android.webkit.WebView;

public class DarkModeHelper {

    /**
     * Applies the general dark theme: dark panel, navbar, page and footer backgrounds, white text,
     * and a hidden navbar toggle.
     */
    public static void setDarkMode(WebView webView) {
        String js = "document.getElementsByClassName(\"panel panel-lal\")[0].style.backgroundColor = \"#16123a\";\n";
        webView.evaluateJavascript(js, null);

        js = "document.getElementsByClassName(\"panel panel-lal\")[1].style.backgroundColor = \"#16123a\";\n";
        webView.evaluateJavascript(js, null);

        js = "document.getElementsByClassName(\"navbar-toggle\")[0].style.display = \"none\";";
        webView.evaluateJavascript(js, null);

        // Many statements share this one script, so the first element a page lacks ends it and the
        // lines after it are skipped.
        js = "document.getElementsByClassName(\"navbar navbar-default navbar-static-top\")[0].style.backgroundColor = \"#0c0a21\";\n" +
                "document.getElementsByClassName(\"navbar navbar-default navbar-static-top\")[0].style.borderColor = \"#0c0a21\";\n" +
                "\n" +
                "document.getElementById(\"page-wrapper\").style.backgroundColor = '#0c0a21';\n" +
                "\n" +
                "document.getElementsByClassName(\"panel-footer\")[0].style.backgroundColor = \"#0c0a21\";\n" +
                "document.getElementsByClassName(\"panel-footer\")[0].style.borderColor = \"#0c0a21\";\n" +
                "document.getElementsByClassName(\"text-center\")[0].style.color = \"#fff\";\n" +
                "\n" +
                "document.getElementsByClassName(\"panel panel-lal\")[0].style.backgroundColor = \"#16123a\";\n" +
                "document.getElementsByTagName(\"body\")[0].style.color = \"#fff\";\n" +
                "\n" +
                "document.getElementsByClassName(\"modal-content\")[0].style.backgroundColor = \"#16123a\";\n" +
                "document.getElementsByClassName(\"modal-content\")[0].style.color = \"#fff\";" +
                "document.getElementsByClassName(\"table table-bordered\")[1].style.backgroundColor = \"#0c0a21\";" +
                "document.getElementsByClassName(\"panel panel-default\")[0].style.borderColor = \"#0c0a21\";";
        webView.evaluateJavascript(js, null);

        // Colours the first six list-group items and the first panel body's text; a page with
        // fewer items stops at the first missing one.
        js = "document.getElementsByClassName(\"list-group-item\")[0].style.backgroundColor = \"#16123a\";\n" +
                "document.getElementsByClassName(\"list-group-item\")[1].style.backgroundColor = \"#16123a\";\n" +
                "document.getElementsByClassName(\"list-group-item\")[2].style.backgroundColor = \"#16123a\";\n" +
                "document.getElementsByClassName(\"list-group-item\")[3].style.backgroundColor = \"#16123a\";\n" +
                "document.getElementsByClassName(\"list-group-item\")[4].style.backgroundColor = \"#16123a\";\n" +
                "document.getElementsByClassName(\"list-group-item\")[5].style.backgroundColor = \"#16123a\";\n" +
                "\n" +
                "document.getElementsByClassName(\"panel-body\")[0].style.color = \"#fff\";";
        webView.evaluateJavascript(js, null);
    }

    /**
     * Extra rules for the home-page layout, including 300px of bottom padding on the first default
     * panel. It also clicks the third btn btn-lal element, the same click the login and logout
     * clients perform.
     */
    public static void setHomePageDarkMode(WebView mWebView){
        String homePageDarkClass = "document.getElementsByClassName(\"panel panel-default\")[0].style.backgroundColor = \"#0c0a21\";\n" +
                "document.getElementsByClassName(\"panel panel-default\")[0].style.color = \"#fff\";\n" +
                "\n" +
                "document.getElementsByClassName(\"panel-body\")[1].style.backgroundColor = \"#0c0a21\";\n" +
                "document.getElementsByClassName(\"btn btn-lal\")[2].click();\n" +
                "document.getElementsByClassName(\"page-header\")[0].style.borderColor = \"#0c0a21\";\n" +
                "document.getElementsByClassName(\"panel-footer\")[0].style.backgroundColor = \"#0c0a21\";\n" +
                "document.getElementsByClassName(\"panel-footer\")[0].style.borderColor = \"#0c0a21\";" +
                "document.getElementsByClassName(\"panel panel-default\")[0].style.paddingBottom = \"300px\";" +
                "document.getElementsByClassName(\"panel panel-default\")[0].style.borderColor = \"#0c0a21\";";
        mWebView.evaluateJavascript(homePageDarkClass, null);
    }

}

/*
 * Loads a named page under the WebView's current base URL, built the same way as the other
 * navigators, and installs a client. The client reports every finished load to the listener and
 * applies dark mode each time. It also takes over link taps: image links are shown in place with
 * pinch zoom, and any other link is handed to the listener.
 */
package com.pelvobex.jueezy.autoerp.navigators;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvobex.jueezy.autoerp.AutoERPActivity;
import com.pelvobex.jueezy.autoerp.DarkModeHelper;

public class NormalPageNavigator {
    public static void navigate(final WebView webView, String toUrl, final AutoERPActivity.OnLoadCompletedListener listener) {
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                listener.onCompleted();
                DarkModeHelper.setDarkMode(webView);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Images are shown inline with zoom; other links are passed to the listener
                if(url.endsWith("jpeg") || url.endsWith("jpg") || url.endsWith("png")) {
                    listener.onNoticeOpened();
                    // The image fills the page width, so wide notices fit the screen.
                    String summary = "<html><body><img src=\"" + url + "\" width=\"100%\" \"/></body></html>";

                    webView.loadData(summary, "text/html", null);
                    // Turns on pinch zoom but hides the on-screen zoom buttons.
                    webView.getSettings().setBuiltInZoomControls(true);
                    webView.getSettings().setDisplayZoomControls(false);
                } else {
                    listener.openOtherNotice(url);
                }
                // Returning true in both branches stops the WebView from loading the tapped URL
                // itself.
                return true;
            }
        };

        // With no '?' in the current URL, lastIndex is -1 and toUrl alone is loaded.
        int lastIndex = webView.getUrl().lastIndexOf('?');
        String newUrl = webView.getUrl().substring(0, lastIndex + 1) + toUrl;
        webView.loadUrl(newUrl);
        webView.setWebViewClient(webViewClient);
    }
}

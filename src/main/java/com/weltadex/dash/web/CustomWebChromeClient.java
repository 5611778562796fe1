/*
 * Passes the web engine's load progress to a WebClientListener before the default handling; the
 * listener is given at construction and can be replaced later.
 */
package com.weltadex.dash.web;

import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class CustomWebChromeClient extends WebChromeClient{
    
    /**
     * CustomWebView implements this; of its methods this class calls only onProgressChanged.
     */
    public interface WebClientListener {
        void onProgressChanged(WebView view, int newProgress);
        void onLoad(WebView view, String url);
        void onPageFinished(WebView view, String url);
        void onPageStarted(WebView view, String url, Bitmap favicon);
    }
    private WebClientListener listener;
    
    public CustomWebChromeClient(WebClientListener listener) {
        super();
        this.listener = listener;
    }

    public void setListener(WebClientListener listener) {
        this.listener = listener;;
    }
    public void onProgressChanged(WebView view, int newProgress) {
        // The listener runs first, then the default handling.
        listener.onProgressChanged(view, newProgress);
        super.onProgressChanged(view, newProgress);
    }
}

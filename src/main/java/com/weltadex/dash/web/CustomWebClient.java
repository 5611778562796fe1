/*
 * Each callback forwards to the listener only when it is non-null, then runs WebViewClient's own
 * handling. shouldOverrideUrlLoading reports the link and returns false, so navigation continues
 * in the WebView.
 */
package com.weltadex.dash.web;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Forwards page loading events and load errors to a listener; the WebView keeps loading every
 * URL itself.
 */
public class CustomWebClient extends WebViewClient {

    public interface WebClientListener {
        void onLoad(WebView view, String url);
        void onPageStarted(WebView view, String url, Bitmap favicon);
        void onPageFinished(WebView view, String url);
        void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
    }
    /**
     * May be null, and every callback checks it before forwarding.
     */
    private WebClientListener listener;

    public CustomWebClient(WebClientListener listener) {
        super();
        this.listener = listener;
    }

    // A link followed in the page: reported as a load, then left to the WebView.
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (listener != null)
            listener.onLoad(view, url);
        // Returning false leaves the load to the WebView; the listener cannot cancel it.
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (listener != null)
            listener.onPageStarted(view, url, favicon);
        // The listener sees the start before the base class handles it.
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (listener != null)
            listener.onPageFinished(view, url);
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Errors reach the listener before the base class handles them.
        if (listener != null)
            listener.onReceivedError(view, errorCode, description, failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }
}

package com.elsalix.prayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as the launcher does, with Robolectric as its host, and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** A request as the WebView makes it for a page URL. */
    static WebResourceRequest request(String url, Map<String, String> headers) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView web = activity.web;
        ShadowWebView shadow = shadowOf(web);
        String url = shadow.getLastLoadedUrl();
        WebResourceResponse page = shadow.getWebViewClient().shouldInterceptRequest(web, request(url, Map.of()));
        System.out.println("loaded: " + url);
        System.out.println("served: " + page.getStatusCode() + " " + page.getMimeType());
        System.out.println("status(): " + ((MainActivity.Bridge) shadow.getJavascriptInterface("ElsalixNative")).status());
    }
}

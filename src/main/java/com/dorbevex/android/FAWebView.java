package com.dorbevex.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorbevex.android.webview.AttributeWebViewLogger;
import com.dorbevex.android.webview.FaWebViewLogger;
import com.dorbevex.android.webview.InAppWebViewLogger;

/**
 * A web view whose pages can use the SDK: it adds the SDK's bridges as the JavaScript objects
 * FALogger (logs, ids, opt-ins), FAAttributes (user attributes) and FAInApp (in-app inbox).
 */
public class FAWebView extends WebView {
    /**
     * The request code of what FAWebView opens from an activity; the activity hears back when it
     * closes.
     */
    public static final int REQUEST_CODE = 100;

    public FAWebView(Context context) {
        super(context);
        setUp();
    }

    public FAWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    private void setUp() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient());
        addJavascriptInterface(new FaWebViewLogger(), "FALogger");
        addJavascriptInterface(new AttributeWebViewLogger(), "FAAttributes");
        addJavascriptInterface(new InAppWebViewLogger(), "FAInApp");
    }

    /**
     * Opens the app's page in the store, or on the store's website without the store app.
     */
    public static boolean openAppPageInPlayStore(Context context) {
        String packageName = context.getPackageName();
        return open(context, Uri.parse("market://details?id=" + packageName))
                || open(context, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
    }

    /**
     * Opens the URL (a web page or an app's deep link) in the app that handles it.
     */
    public static boolean openUrlInNewActivity(Context context, String url) {
        return url != null && open(context, Uri.parse(url));
    }

    private static boolean open(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
            } else {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}

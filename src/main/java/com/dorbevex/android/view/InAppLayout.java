/*
 * Shows a campaign web page over the activity. A FrameLayout backdrop holds an inner content frame
 * with the FAWebView and a close button in its top end corner. Entry and exit animations move only
 * that content frame, not the backdrop. The constructor wires everything. The host then calls
 * loadUrl, and it may use goBackEventually for back presses and saveState or restoreState around
 * its lifecycle. It calls applyExitEffect before leaving, and close taps reach the adapter's
 * onClose.
 */
package com.dorbevex.android.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dorbevex.android.FAWebView;
import com.dorbevex.android.R;
import com.dorbevex.android.internal.object.campaigns.option.DisplayOption;
import com.dorbevex.android.webview.CurrentCampaignAdapter;
import com.dorbevex.android.webview.CurrentCampaignWebViewLogger;

/**
 * Shows a campaign's page, full screen or as a popup of the option's size, with the campaign bridge
 * as the page's FACampaign object. Links open outside; the close button shows after the option's
 * delay.
 */
public class InAppLayout extends FrameLayout {
    /**
     * Duration in milliseconds shared by the fade and slide effects.
     */
    private static final long EFFECT_DURATION = 300;

    private final FAWebView webView;
    private final FrameLayout content;
    private final Button closeButton;
    private final DisplayOption option;

    public InAppLayout(final Activity activity, boolean fullScreen, DisplayOption option, final CurrentCampaignAdapter adapter, boolean shouldSendLogs) {
        super(activity);
        this.option = option;
        // Full screen is opaque white; a popup gets black at alpha 153 of 255 (60%), dimming the
        // activity behind it.
        setBackgroundColor(fullScreen ? Color.WHITE : Color.argb(153, 0, 0, 0));

        content = new FrameLayout(activity);
        float density = getResources().getDisplayMetrics().density;
        // A size of 0 in the option means fill the parent; otherwise dp become pixels, e.g. 300dp
        // at density 2.5 gives 750 px.
        int width = fullScreen || option.getWidthInDp() == 0 ? LayoutParams.MATCH_PARENT : Math.round(option.getWidthInDp() * density);
        int height = fullScreen || option.getHeightInDp() == 0 ? LayoutParams.MATCH_PARENT : Math.round(option.getHeightInDp() * density);
        // CENTER places a popup smaller than the screen in the middle of the backdrop.
        addView(content, new LayoutParams(width, height, Gravity.CENTER));

        webView = new FAWebView(activity);
        // Page script reaches the logger as window.FACampaign; the logger gets the adapter and the
        // shouldSendLogs flag.
        webView.addJavascriptInterface(new CurrentCampaignWebViewLogger(adapter, shouldSendLogs), "FACampaign");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Returning true stops the WebView from loading the URL itself: file: URLs always
                // load in place, others only when openUrlInNewActivity returns false.
                return !url.startsWith("file:") && FAWebView.openUrlInNewActivity(activity, url);
            }
        });
        content.addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        closeButton = new Button(activity);
        closeButton.setText(R.string.inapp_close);
        // Hidden from the start; without a close button in the option it stays hidden, so
        // isCloseButtonVisible returns false.
        closeButton.setVisibility(GONE);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.onClose();
            }
        });
        content.addView(closeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        if (option.hasCloseButton()) {
            // Shown after getCloseButtonAppearTime milliseconds on the main looper; the runnable
            // holds the button even if the layout has already been removed.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeButton.setVisibility(VISIBLE);
                }
            }, option.getCloseButtonAppearTime());
        }
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void applyEntryEffect(Activity activity) {
        // A name that is neither fade nor slide gives no animation, and the content appears at
        // once.
        Animation animation = effect(option.getEntryEffect(), true);
        if (animation != null) {
            content.startAnimation(animation);
        }
    }

    /**
     * False when the option has no exit effect; otherwise the listener hears when it ends.
     */
    public boolean applyExitEffect(Activity activity, Animation.AnimationListener listener) {
        Animation animation = effect(option.getExitEffect(), false);
        // With no animation, the listener is never called, so the caller has to go on right away.
        if (animation == null) {
            return false;
        }
        // The listener is set before the start so that its start and end callbacks fire for this
        // run.
        animation.setAnimationListener(listener);
        content.startAnimation(animation);
        return true;
    }

    private static Animation effect(String name, boolean entering) {
        Animation animation;
        if (DisplayOption.EFFECT_FADE.equals(name)) {
            animation = entering ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
        } else if (DisplayOption.EFFECT_SLIDE.equals(name)) {
            // Slide moves by the content's own height: entering rises from one height below to its
            // place, leaving goes the reverse way.
            animation = entering
                    ? new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0)
                    : new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        } else {
            // Unknown names and null both land here, since equals is called on the constant.
            return null;
        }
        animation.setDuration(EFFECT_DURATION);
        // On exit the end state is kept, so the content stays faded or off-screen instead of
        // snapping back while it is being removed.
        animation.setFillAfter(!entering);
        return animation;
    }

    public boolean isCloseButtonVisible() {
        return closeButton.getVisibility() == VISIBLE;
    }

    /**
     * True when the page went back in its history.
     */
    public boolean goBackEventually() {
        // Steps back through the page's own history; false lets the caller handle the back press
        // itself.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * WebView's saveState writes its back and forward history into the bundle, which restoreState
     * reads back.
     */
    public void saveState(Bundle bundle) {
        webView.saveState(bundle);
    }

    public void restoreState(Bundle bundle) {
        webView.restoreState(bundle);
    }
}

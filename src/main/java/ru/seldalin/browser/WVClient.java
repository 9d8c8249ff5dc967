/*
 * Hooks an InternalBrowser into its WebView's page events. Each page start is reported back to the
 * browser. A finished page gets bottom padding for an embedded bar and a scroll restore, and
 * loading the home page also resets history. Link taps go to an external app or to the same
 * WebView.
 */
package ru.seldalin.browser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.logs.Logs;

public class WVClient extends WebViewClient {
    private InternalBrowser internalBrowser;

    public WVClient(InternalBrowser internalBrowser) {
        this.internalBrowser = internalBrowser;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        internalBrowser.onUrlLoad(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (Logs.enabled) {
            Logs.d("InternalBrowser", "onPageFinished " + url);
        }
        View bottomBar = internalBrowser.wv.getEmbeddedBottomBar();
        if (bottomBar != null) {
            // The bar's pixel height is divided by the WebView scale and 20 is added: a 120 px bar
            // at scale 2.0 gives 80px.
            view.loadUrl("javascript: document.body.style.paddingBottom='" + ((int) (bottomBar.getHeight() / view.getScale() + 20)) + "px'");
        }
        internalBrowser.doRestoreScroll();
        String hp = internalBrowser.getHomePage();
        // Reaching the home page drops earlier history, so back navigation stops there.
        if (hp != null && hp.equals(url)) {
            internalBrowser.clearHistory();
            if (internalBrowser.listener != null) {
                internalBrowser.listener.invalidateNeeded();
            }
        }
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        if (internalBrowser.listener != null) {
            internalBrowser.listener.invalidateNeeded();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        WebView.HitTestResult htr = view.getHitTestResult();
        // A hit type above zero means the load followed a touch on a known element; other loads
        // return false so the WebView handles them itself.
        if (htr != null && htr.getType() > 0) {
            if (internalBrowser.openInBrowser) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                internalBrowser.getContext().startActivity(browserIntent);
            } else {
                internalBrowser.wv.loadUrl(url);
            }
            return true;
        }
        return false;
    }
}

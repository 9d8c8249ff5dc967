/*
 * Links WebView events to an InternalBrowser. After each page load it restores the scroll
 * position, and when the loaded URL equals the home page it clears history and tells the listener
 * to redraw. Every history update also notifies the listener. A URL load is taken over only while
 * wasTouched is set: the URL then goes to an external app or back into the internal browser, and
 * the flag is cleared.
 */
package ru.qualatix.widgets;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WVClient extends WebViewClient {
    private InternalBrowser internalBrowser;

    public WVClient(InternalBrowser internalBrowser) {
        this.internalBrowser = internalBrowser;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        internalBrowser.doRestoreScroll();
        String hp = internalBrowser.getHomePage();
        // The null check lets a browser with no home page skip this; otherwise reaching home
        // clears history so back navigation cannot go past it.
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
        boolean result;
        if (internalBrowser.wasTouched) {
            if (internalBrowser.openInBrowser) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Starting an activity from a context that may not be an Activity needs a new
                // task.
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                internalBrowser.getContext().startActivity(browserIntent);
            } else {
                internalBrowser.openUrl(url, null, null);
            }
            // Clearing the flag means one touch handles one navigation, so later untouched loads
            // such as redirects stay in the WebView.
            internalBrowser.wasTouched = false;
            result = true;
        } else {
            // Returning false lets the WebView load the URL itself.
            result = false;
        }
        return result;
    }
}

// Stand-in for the AdMob ad SDK (com.google.ads): a plain "Ad" box of banner height, loads nothing.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Takes the place of a banner: the word "Ad" on a grey bar as high as the given size.
 */
public class AdView extends TextView {

    public AdView(Activity activity, AdSize size, String adUnitId) {
        super(activity);
        setHeight((int) (size.height * activity.getResources().getDisplayMetrics().density + 0.5f));
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.DKGRAY);
        setText("Ad");
    }

    /**
     * Does nothing: no ad is fetched.
     */
    public void loadAd(AdRequest request) {
    }
}

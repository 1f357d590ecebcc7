// Stand-in for Google Play services' ad banner, which no registry here serves as a jar: a plain
// View that loads and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    /**
     * Empty here; the library's pause stops the ad's refresh.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}

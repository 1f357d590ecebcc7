// Stand-in for Google Play services' availability check: it answers SUCCESS, so the app's ad
// code runs against the AdView stand-in, unless a test sets another result.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int availability = ConnectionResult.SUCCESS;

    /**
     * Ignores context, unlike the library, which checks the device.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return availability;
    }
}

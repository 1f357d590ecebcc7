// Stand-in for Google Play services' availability check: it always answers SUCCESS, so the
// app's ad code runs against the AdView stand-in.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}

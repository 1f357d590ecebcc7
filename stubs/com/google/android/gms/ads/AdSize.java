// Stand-in for Google Play services' ad size: only the banner size that the app asks for.
package com.google.android.gms.ads;

public class AdSize {
    /**
     * Carries no width or height here, unlike the library's 320 by 50 banner.
     */
    public static final AdSize BANNER = new AdSize();
}

/*
 * Static, process-wide slots for a default, a region and a server profile, plus one cached
 * interstitial ad.
 */
package app.vpn.main;

import com.google.android.gms.ads.InterstitialAd;

public class ProfileCache {
    public static WebService.country.Server defaultProfile;
    public static WebService.country.Server regionProfile;
    public static WebService.country.Server serverProfile;
    public static InterstitialAd cachedAd;
}

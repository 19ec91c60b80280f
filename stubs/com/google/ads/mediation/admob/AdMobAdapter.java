// Stand-in for Google Mobile Ads com.google.ads.mediation.admob.AdMobAdapter (only its class is
// used, as the key of a network extras bundle).
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}

// Stand-in for AdMob's own mediation adapter (an ad service, not rebuilt): only its class is used.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}

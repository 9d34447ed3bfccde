/*
 * Pure gating rules: a banner may be requested only on the "times" tab, in the foreground, without
 * playback and when consent allows ads; showing one additionally needs a loaded ad.
 */
package com.elsalix.ads;

public final class AdVisibility {
    private AdVisibility() {}

    public static boolean mayRequest(String tab, boolean playback, boolean foreground,
                                     boolean consentReady) {
        return "times".equals(tab) && !playback && foreground && consentReady;
    }

    public static boolean mayShow(String tab, boolean playback, boolean foreground,
                                  boolean consentReady, boolean adReady) {
        return adReady && mayRequest(tab, playback, foreground, consentReady);
    }
}

// Stand-in for the Google Mobile Ads SDK, which no registry here serves: it shows no ad.
package com.google.android.gms.ads.initialization;

/**
 * It has no members here; the SDK's declares getAdapterStatusMap.
 */
public interface InitializationStatus {}

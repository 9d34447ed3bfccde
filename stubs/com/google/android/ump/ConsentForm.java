// Stand-in for the User Messaging Platform SDK, which no registry here serves: consent is settled.
package com.google.android.ump;

/**
 * There is no show method here; the SDK's form declares show(Activity, listener).
 */
public interface ConsentForm {
    interface OnConsentFormDismissedListener { void onConsentFormDismissed(FormError error); }
}

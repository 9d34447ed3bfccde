// Stand-in for the User Messaging Platform SDK, which no registry here serves: consent is settled.
package com.google.android.ump;

import android.app.Activity;

/**
 * Only these three calls are declared here; the SDK's interface also has getConsentStatus,
 * isConsentFormAvailable and reset.
 */
public interface ConsentInformation {
    enum PrivacyOptionsRequirementStatus { NOT_REQUIRED, REQUIRED, UNKNOWN }

    interface OnConsentInfoUpdateSuccessListener { void onConsentInfoUpdateSuccess(); }

    interface OnConsentInfoUpdateFailureListener { void onConsentInfoUpdateFailure(FormError error); }

    boolean canRequestAds();

    PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus();

    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
                                  OnConsentInfoUpdateSuccessListener success,
                                  OnConsentInfoUpdateFailureListener failure);
}

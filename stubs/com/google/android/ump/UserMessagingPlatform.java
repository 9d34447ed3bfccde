// Stand-in for the User Messaging Platform SDK, which no registry here serves: consent is settled.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Consent is settled: ads may be requested, privacy options are required, forms close with no error. */
public final class UserMessagingPlatform {
    private UserMessagingPlatform() {}

    private static Handler main() { return new Handler(Looper.getMainLooper()); }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation() {
            // Always true here, while the SDK answers from the stored consent status.
            @Override public boolean canRequestAds() { return true; }

            @Override public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
                // Fixed at REQUIRED here, while the SDK reports UNKNOWN until a consent info
                // update succeeds.
                return PrivacyOptionsRequirementStatus.REQUIRED;
            }

            @Override public void requestConsentInfoUpdate(Activity activity,
                    ConsentRequestParameters parameters, OnConsentInfoUpdateSuccessListener success,
                    OnConsentInfoUpdateFailureListener failure) {
                // Succeeds on a later main-loop turn without any request. failure and parameters
                // are never used, whereas the SDK queries its servers and can report a FormError.
                main().post(success::onConsentInfoUpdateSuccess);
            }
        };
    }

    public static void loadAndShowConsentFormIfRequired(
            Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        // No form is shown; the listener hears a null error on a later main-loop turn, as the
        // SDK's does when no form is needed.
        main().post(() -> listener.onConsentFormDismissed(null));
    }

    public static void showPrivacyOptionsForm(
            Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        // Closes with no error and shows nothing, where the SDK shows the privacy options form and
        // reports only when it is dismissed.
        main().post(() -> listener.onConsentFormDismissed(null));
    }
}

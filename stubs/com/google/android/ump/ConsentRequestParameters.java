// Stand-in for the User Messaging Platform SDK, which no registry here serves: consent is settled.
package com.google.android.ump;

public final class ConsentRequestParameters {
    private ConsentRequestParameters() {}

    public static final class Builder {
        /**
         * The builder takes no settings here; the SDK's also offers setTagForUnderAgeOfConsent.
         */
        public ConsentRequestParameters build() { return new ConsentRequestParameters(); }
    }
}

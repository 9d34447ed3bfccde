// Stand-in for the Google Mobile Ads SDK, which no registry here serves: it shows no ad.
package com.google.android.gms.ads;

public final class RequestConfiguration {
    public static final String MAX_AD_CONTENT_RATING_G = "G";

    private RequestConfiguration() {}

    public static final class Builder {
        /**
         * The rating is ignored here and build returns an empty configuration; the SDK's builder
         * keeps the rating.
         */
        public Builder setMaxAdContentRating(String rating) { return this; }

        public RequestConfiguration build() { return new RequestConfiguration(); }
    }
}

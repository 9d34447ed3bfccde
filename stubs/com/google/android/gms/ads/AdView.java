// Stand-in for the Google Mobile Ads SDK, which no registry here serves: it shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/** A blank view of the asked size that reports a loaded ad on the main thread after loadAd. */
public class AdView extends View {
    private final Handler main = new Handler(Looper.getMainLooper());
    private AdSize size;
    private AdListener listener;
    private boolean destroyed;

    public AdView(Context context) { super(context); }

    /**
     * The ID is ignored here; the SDK keeps it for the request.
     */
    public void setAdUnitId(String id) {}

    public void setAdSize(AdSize value) { size = value; }

    public void setAdListener(AdListener value) { listener = value; }

    public void loadAd(AdRequest request) {
        // No request is made and neither the size nor the ID is checked. The listener always hears
        // onAdLoaded on a later main-loop turn and never onAdFailedToLoad, unlike the SDK, which
        // fetches over the network and throws when size or ID is unset.
        main.post(() -> { if (!destroyed && listener != null) listener.onAdLoaded(); });
    }

    public void pause() {}

    public void resume() {}

    /**
     * destroy only stops a pending onAdLoaded here.
     */
    public void destroy() { destroyed = true; }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(size == null ? 0 : Math.round(size.width * density),
                size == null ? 0 : Math.round(size.height * density));
    }
}

package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** Google Mobile Ads stand-in (stubs/sdk): a banner; a load that fills reports loaded, one that does not reports no fill. */
public class AdView extends View {
    private AdSize size;
    private String adUnitId;
    private AdListener listener;
    private boolean paused;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
        this.size = size;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        StandInNetwork.post(() -> {
            if (listener == null)
                return;
            if (StandInNetwork.fills(adUnitId))
                listener.onAdLoaded();
            else
                listener.onAdFailedToLoad(StandInNetwork.noFill());
        });
    }

    /** The user taps the banner: it opens the ad, and closes it on coming back. */
    @Override
    public boolean performClick() {
        super.performClick();
        if (listener != null) {
            listener.onAdOpened();
            listener.onAdClosed();
        }
        return true;
    }

    public void pause() {
        paused = true;
        setVisibility(GONE);
    }

    public void resume() {
        paused = false;
        setVisibility(VISIBLE);
    }

    public boolean isPaused() {
        return paused;
    }
}

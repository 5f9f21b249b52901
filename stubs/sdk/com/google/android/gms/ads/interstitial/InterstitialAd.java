package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInNetwork;

/** Google Mobile Ads stand-in (stubs/sdk): an interstitial ad. */
public class InterstitialAd {
    private final ResponseInfo responseInfo = StandInNetwork.response();
    private FullScreenContentCallback callback;
    private OnPaidEventListener paid;

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener paid) {
        this.paid = paid;
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        StandInNetwork.post(() -> {
            if (StandInNetwork.fills(adUnitId))
                callback.onAdLoaded(new InterstitialAd());
            else
                callback.onAdFailedToLoad(StandInNetwork.noFill());
        });
    }

    public void show(Activity activity) {
        StandInNetwork.show(callback, paid, null);
    }
}

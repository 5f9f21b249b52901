package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInNetwork;
import com.google.android.gms.ads.LoadAdError;

/** Google Mobile Ads stand-in (stubs/sdk): an app-open ad. */
public class AppOpenAd {
    public abstract static class AppOpenAdLoadCallback {
        public void onAdLoaded(AppOpenAd ad) {
        }

        public void onAdFailedToLoad(LoadAdError error) {
        }
    }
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

    public static void load(Context context, String adUnitId, AdRequest request, AppOpenAdLoadCallback callback) {
        StandInNetwork.post(() -> {
            if (StandInNetwork.fills(adUnitId))
                callback.onAdLoaded(new AppOpenAd());
            else
                callback.onAdFailedToLoad(StandInNetwork.noFill());
        });
    }

    public void show(Activity activity) {
        StandInNetwork.show(callback, paid, null);
    }
}

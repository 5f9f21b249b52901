package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandInNetwork;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/** Google Mobile Ads stand-in (stubs/sdk): a rewarded ad, worth 10 coins. */
public class RewardedAd extends StandInNetwork.FullScreenAd {
    private static final RewardItem REWARD = new RewardItem() {
        public String getType() { return "coins"; }
        public int getAmount() { return 10; }
    };
    private ServerSideVerificationOptions verification;

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        StandInNetwork.post(() -> {
            if (StandInNetwork.fills(adUnitId))
                callback.onAdLoaded(new RewardedAd());
            else
                callback.onAdFailedToLoad(StandInNetwork.noFill());
        });
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        verification = options;
    }

    public RewardItem getRewardItem() {
        return REWARD;
    }

    /**
     * Always grants the reward here, with no video watched; Google's SDK grants it only when the
     * user earns it.
     */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        play(() -> listener.onUserEarnedReward(REWARD));
    }
}

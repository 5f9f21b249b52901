package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

/** Google Mobile Ads stand-in (stubs/sdk). */
public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem reward);
}

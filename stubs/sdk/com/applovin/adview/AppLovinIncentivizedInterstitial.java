package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

import java.util.HashMap;
import java.util.Map;

/**
 * AppLovin stand-in (stubs/sdk): a rewarded video of the default zone. Preload fills it; showing plays it through
 * (displayed, playback, reward of 5 coins verified, hidden).
 */
public class AppLovinIncentivizedInterstitial {
    public static final String ZONE = "default";
    private AppLovinAd ad;

    public static AppLovinIncentivizedInterstitial create(Context context) {
        return new AppLovinIncentivizedInterstitial();
    }

    /**
     * Always succeeds here, on the main looper, with no network; AppLovin's preload can fail.
     */
    public void preload(AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ad = () -> ZONE;
            listener.adReceived(ad);
        });
    }

    public boolean isAdReadyToDisplay() {
        return ad != null;
    }

    /**
     * Plays nothing: the callbacks fire at once with a fixed 5-coin reward.
     */
    public void show(Context context, AppLovinAdRewardListener reward, AppLovinAdVideoPlaybackListener playback,
                     AppLovinAdDisplayListener display, AppLovinAdClickListener click) {
        AppLovinAd shown = ad;
        ad = null;
        if (shown == null)
            return;
        new Handler(Looper.getMainLooper()).post(() -> {
            display.adDisplayed(shown);
            playback.videoPlaybackBegan(shown);
            playback.videoPlaybackEnded(shown, 100, true);
            Map<String, String> response = new HashMap<>();
            response.put("currency", "coins");
            response.put("amount", "5");
            reward.userRewardVerified(shown, response);
            display.adHidden(shown);
        });
    }
}

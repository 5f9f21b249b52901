/*
 * Calls the Video module makes on a video provider. Loading, showing, availability and the reward
 * currency and amount lookups each take an AdUnitId that may be null. Listeners are Video.IVideo
 * objects, and SetVideoUnitIds hands the provider the units it should serve.
 */
package com.obvovel.adsystem.modulesservices;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvovel.adsystem.Video;
import com.obvovel.adsystem.adunits.AdUnitId;

import java.util.List;

/**
 * A provider that serves videos (rewarded, interstitial, app-open) to the Video module.
 */
public interface IVideoService {
    void VideoLoad(@Nullable AdUnitId adUnitId);

    boolean VideoShow(@Nullable AdUnitId adUnitId);

    boolean VideoAvailable(@Nullable AdUnitId adUnitId);

    void VideoAddListener(@NonNull Video.IVideo listener);

    void VideoRemoveListener(@NonNull Video.IVideo listener);

    void VideoOnPlayerIdChanged(@Nullable String playerId);

    String GetServiceName();

    void SetVideoUnitIds(@NonNull List<AdUnitId> adUnitIds);

    boolean IsInitializedForVideos();

    @Nullable
    String GetRewardCurrency(@Nullable AdUnitId adUnitId);

    float GetRewardAmount(@Nullable AdUnitId adUnitId);
}

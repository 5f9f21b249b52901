/*
 * Calls the Banners module makes on each banner provider: show, hide and refresh go to all
 * providers, and the view is taken from the first available one.
 */
package com.obvovel.adsystem.modulesservices;

import android.view.View;

import androidx.annotation.NonNull;

import com.obvovel.adsystem.Banners;

/**
 * A provider that serves banners to the Banners module.
 */
public interface IBannersService {
    void BannersShow();

    void BannersHide();

    void BannersRefresh();

    boolean BannersAvailable();

    View BannersGetView();

    void BannersAddListener(@NonNull Banners.IBanners listener);

    void BannersRemoveListener(@NonNull Banners.IBanners listener);
}

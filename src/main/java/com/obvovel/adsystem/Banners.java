/*
 * Builds the providers enabled for the BANNERS module and fans each call out to all of them. Each
 * provider reports to one relay listener, which defers the event into the AdSystem callback queue
 * before the game's listener sees it. Release detaches the relay and empties the provider array,
 * so calls made after it reach no provider. Show, Hide and Refresh act on every provider together,
 * while IsAvailable and GetView stop at the first provider with a banner loaded.
 */
package com.obvovel.adsystem;

import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvovel.adsystem.modulesservices.IBannersService;

import java.util.List;
import java.util.Map;

/**
 * Banner ads from the providers that serve them (module bit 2). Providers' events reach the
 * listener through the AdSystem callback queue. Providers hold the module's listener weakly, so
 * the module keeps it.
 */
@Keep
public class Banners extends Module {
    @Keep
    public interface IBanners {
        void OnBannersLoaded(@NonNull Parameters.EProviders provider);

        void OnBannersLoadFailed(@NonNull Parameters.EProviders provider);

        void OnBannersOpen(@NonNull Parameters.EProviders provider);

        void OnBannersClose(@NonNull Parameters.EProviders provider);
    }

    @Nullable
    private final IBanners listener;
    @NonNull
    private IBannersService[] services;

    /**
     * Registered with every provider; a queued event reaches the game's listener only when the
     * queue is next executed, not inside the provider's call.
     */
    @NonNull
    private final IBanners serviceListener = new IBanners() {
        @Override
        public void OnBannersLoaded(@NonNull final Parameters.EProviders provider) {
            // The listener may be null; the queued callback then does nothing.
            GetAdSystem().AddCallback(() -> { if (listener != null) listener.OnBannersLoaded(provider); });
        }

        @Override
        public void OnBannersLoadFailed(@NonNull final Parameters.EProviders provider) {
            GetAdSystem().AddCallback(() -> { if (listener != null) listener.OnBannersLoadFailed(provider); });
        }

        @Override
        public void OnBannersOpen(@NonNull final Parameters.EProviders provider) {
            GetAdSystem().AddCallback(() -> { if (listener != null) listener.OnBannersOpen(provider); });
        }

        @Override
        public void OnBannersClose(@NonNull final Parameters.EProviders provider) {
            GetAdSystem().AddCallback(() -> { if (listener != null) listener.OnBannersClose(provider); });
        }
    };

    @Keep
    public Banners(@NonNull Communicator communicator, @Nullable IBanners listener, @NonNull Map<Integer, Object> parameters) {
        super(communicator, "Banners");
        this.listener = listener;
        List<IBannersService> list = Provider.BuildAll(Parameters.EModule.BANNERS, parameters, IBannersService.class);
        // Empty when no provider serves banners; every method then does nothing, and IsAvailable
        // returns false.
        services = list.toArray(new IBannersService[list.size()]);
        for (IBannersService service : services) {
            service.BannersAddListener(serviceListener);
        }
        // Runs last, once the services are built and listening.
        PostInit();
    }

    @Override
    @Keep
    public void Release() {
        for (IBannersService service : services) {
            service.BannersRemoveListener(serviceListener);
        }
        // Replaced with an empty array before super.Release, so any later Show, Hide or Refresh
        // finds no providers.
        services = new IBannersService[0];
        super.Release();
    }

    @Keep
    public void Show() {
        for (IBannersService service : services) {
            service.BannersShow();
        }
    }

    @Keep
    public void Hide() {
        for (IBannersService service : services) {
            service.BannersHide();
        }
    }

    @Keep
    public void Refresh() {
        for (IBannersService service : services) {
            service.BannersRefresh();
        }
    }

    @Keep
    public boolean IsAvailable() {
        for (IBannersService service : services) {
            // True as soon as any one provider has a banner loaded.
            if (service.BannersAvailable()) {
                return true;
            }
        }
        return false;
    }

    /** The view of the first provider with a banner loaded, else null. */
    @Keep
    @Nullable
    public View GetView() {
        for (IBannersService service : services) {
            if (service.BannersAvailable()) {
                return service.BannersGetView();
            }
        }
        return null;
    }
}

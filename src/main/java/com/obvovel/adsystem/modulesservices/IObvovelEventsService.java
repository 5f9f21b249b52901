package com.obvovel.adsystem.modulesservices;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * The events service whose counted events travel with the refresh: GetEvents gives the batch
 * for a refresh, ConsumeEvents takes it off once that refresh has succeeded.
 */
public interface IObvovelEventsService {
    void SetStoreLocale(@NonNull String locale);

    @Nullable
    String GetStoreLocale();

    @Nullable
    JSONObject GetEvents();

    void ConsumeEvents(@NonNull JSONObject events);
}

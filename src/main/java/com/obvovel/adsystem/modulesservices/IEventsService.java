package com.obvovel.adsystem.modulesservices;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * A provider that takes the game's events for the Events module.
 */
public interface IEventsService {
    void SendEvent(int name, int count);

    void SendEvent(@NonNull String name);

    void SendEvent(@NonNull String name, @NonNull Map<String, String> parameters, Map<String, Object> options);

    void SetSessionParameter(@NonNull String name, @NonNull String value);

    /** Event name to the provider's key, from the refresh's "adkeys". */
    void UpdateEventKeys(@NonNull Map<String, String> eventKeys);
}

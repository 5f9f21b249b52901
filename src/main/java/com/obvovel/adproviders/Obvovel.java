/*
 * Keeps per-name event counts and string session parameters in two maps, both guarded by the
 * counts map's monitor, plus a store locale. Every SendEvent overload ends in the private
 * SendEvent(String, int), which adds to a running count. GetParameters writes both maps into a
 * configuration object for reporting, GetEvents snapshots the counts, and ConsumeEvents subtracts
 * a snapshot back out. Instances come only from the nested Factory, because the constructor is
 * private.
 */
package com.obvovel.adproviders;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.modulesservices.IEventsService;
import com.obvovel.adsystem.modulesservices.IObvovelEventsService;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Provider for Obvovel's own event statistics. Events are counted by name; the Events module
 * sends the counts with a refresh (GetEvents) and takes them off once that refresh has
 * succeeded (ConsumeEvents), so counts added meanwhile or sent by a failed refresh are kept.
 */
@Keep
class Obvovel extends Provider implements IEventsService, IObvovelEventsService
{
    /**
     * Event name to how many sends have not yet been consumed; its monitor also guards
     * sessionParameters.
     */
    @NonNull
    private final Map<String, Integer> counts = new HashMap<>();
    @NonNull
    private final Map<String, String> sessionParameters = new HashMap<>();
    /**
     * Null until SetStoreLocale is called.
     */
    @Nullable
    private String storeLocale = null;

    private Obvovel(@NonNull Map<Integer, Object> parameters)
    {
        super(Parameters.EProviders.OBVOVEL.GetName());
        this.parameters = parameters;
    }

    @Override
    public void OnDeviceIdGenerated(@NonNull String id)
    {
    }

    @NonNull
    @Override
    public JSONObject GetParameters(@NonNull JSONObject configuration)
    {
        JSONObject target = Utils.JSONEmptyIfNull(configuration);
        // Both maps are copied into new JSONObjects under the lock, so the target gets a snapshot
        // of that moment.
        synchronized (counts) {
            Utils.JSONPut(target, "Pending events", new JSONObject(counts));
            Utils.JSONPut(target, "Session parameters", new JSONObject(sessionParameters));
        }
        WriteConnectedModulesToJson(target);
        return target;
    }

    @Override
    public void SendEvent(int name, int count)
    {
        // Numeric names become their decimal text, so SendEvent(7, 3) adds 3 to the count for "7".
        SendEvent(Integer.toString(name), count);
    }

    @Override
    public void SendEvent(@NonNull String name)
    {
        SendEvent(name, 1);
    }

    @Override
    public void SendEvent(@NonNull String name, @NonNull Map<String, String> parameters, Map<String, Object> options)
    {
        // Parameters and options are dropped; each call counts the name once.
        SendEvent(name, 1);
    }

    private void SendEvent(@NonNull String name, int count)
    {
        synchronized (counts) {
            Integer current = counts.get(name);
            // A missing name starts from 0, so sending "open" twice to an empty map leaves
            // {"open": 2}.
            counts.put(name, (current == null ? 0 : current) + count);
        }
    }

    @Override
    public void SetSessionParameter(@NonNull String name, @NonNull String value)
    {
        // Locks counts rather than sessionParameters, so GetParameters reads both maps under the
        // one lock.
        synchronized (counts) {
            sessionParameters.put(name, value);
        }
    }

    @Override
    public void UpdateEventKeys(@NonNull Map<String, String> eventKeys)
    {
    }

    @Override
    public void SetStoreLocale(@NonNull String locale)
    {
        storeLocale = locale;
    }

    @Nullable
    @Override
    public String GetStoreLocale()
    {
        return storeLocale;
    }

    @Nullable
    @Override
    public JSONObject GetEvents()
    {
        synchronized (counts) {
            // Null rather than an empty object when nothing is pending; otherwise a copy, so later
            // sends do not change a batch already handed out.
            return counts.isEmpty() ? null : new JSONObject(counts);
        }
    }

    @Override
    public void ConsumeEvents(@NonNull JSONObject events)
    {
        synchronized (counts) {
            // Example: counts {"open": 5} consuming {"open": 3} leaves 2, the sends that arrived
            // after the snapshot; consuming {"open": 5} removes the key.
            for (Iterator<String> names = events.keys(); names.hasNext(); ) {
                String name = names.next();
                Integer current = counts.get(name);
                if (current == null) {
                    continue;
                }
                // optInt gives 0 for a value that is not a number, which leaves the count
                // unchanged.
                int left = current - events.optInt(name);
                if (left > 0) {
                    counts.put(name, left);
                } else {
                    counts.remove(name);
                }
            }
        }
    }

    @Keep
    public static class Factory implements Provider.Factory
    {
        @Override
        @Keep
        public Provider Build(@NonNull Map<Integer, Object> parameters, int providerIdBase)
        {
            // providerIdBase is not used.
            return new Obvovel(parameters);
        }
    }
}

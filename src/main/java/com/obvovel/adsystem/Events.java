package com.obvovel.adsystem;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvovel.adsystem.modulesservices.IEventsService;
import com.obvovel.adsystem.modulesservices.IObvovelEventsService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Internal class for processing events on a dedicated events provider.
 */
@Keep
public class Events extends Module {
    private static final String TAG = "AdSystem: Events";

    /**
     * Internal class for storing available event names.
     */
    public class Names {
        public static final String AD_IMPRESSION = "AdImpression";
        public static final String PURCHASE = "Purchase";
        public static final String AD_REWARD = "AdReward";
    }

    /**
     * Internal class for storing available event parameter names.
     */
    public class ParameterNames {
        // "AdImpression" event parameters
        public static final String AD_IMPRESSION_AD_FORMAT = "adFormat";
        public static final String AD_IMPRESSION_PRECISION = "precision";
        public static final String AD_IMPRESSION_VALUE_IN_MICROS = "valueInMicros";
        public static final String AD_IMPRESSION_CURRENCY_CODE = "currencyCode";
        public static final String AD_IMPRESSION_AD_UNIT_ID = "adUnitId";
        public static final String AD_IMPRESSION_AD_SOURCE_ID = "adSourceId";
        public static final String AD_IMPRESSION_RESPONSE_ID = "responseId";
        public static final String AD_IMPRESSION_CREDENTIALS = "credentials";
        public static final String AD_IMPRESSION_MEDIATED_PROVIDER = "mediatedProvider";
        public static final String AD_IMPRESSION_PROVIDER = "provider";

        // "AdReward" event parameters
        public static final String AD_REWARD_RESPONSE_ID = "responseId";
        public static final String AD_REWARD_MEDIATED_PROVIDER = "mediatedProvider";
        public static final String AD_REWARD_AD_UNIT_ID = "adUnitId";
        public static final String AD_REWARD_REWARD_TYPE = "rewardType";
        public static final String AD_REWARD_REWARD_AMOUNT = "rewardAmount";
        public static final String AD_REWARD_PROVIDER = "provider";

        // "Purchase" event parameters
        public static final String PURCHASE_CURRENCY_CODE = "currency_code";
        public static final String PURCHASE_PRODUCT = "product";
        public static final String PURCHASE_PRICE_AMOUNT_IN_MICROS = "price_amount_in_micros";
        public static final String PURCHASE_STORE_COUNTRY_CODE = "store_country_code";
        public static final String PURCHASE_TRANSACTION = "transaction";
    }

    @NonNull
    private IEventsService[] eventServices; // Collection of all event services including custom ones
    @Nullable
    IObvovelEventsService obvovel; // Obvovel instance

    /**
     * Non-null only while a register request carrying these events awaits its response. While it
     * is set, BuildRefreshQuery pulls no new events, so at most one batch is in flight.
     */
    @Nullable
    private JSONObject consumingEvents; // Events that sent to register request and not yet processed by the Obvovel server
    /**
     * 0 means no batch is pending; 0 is also the request ID used for cached refreshes.
     */
    private int consumingEventsId; // ID of the register request to which the events are passed

    /**
     * Creates new events.
     *
     * @param communicator  communicator that manages events
     * @param services      mapping for available event services
     */
    @Keep
    public Events(@NonNull Communicator communicator, @NonNull Map<Integer, Object> services) {
        super(communicator, "Events");

        eventServices = new IEventsService[0];
        obvovel = null;

        consumingEvents = null;
        consumingEventsId = 0;

        // Building all event services, extracting Obvovel instance from them
        List<IEventsService> list = Provider.BuildAll(Parameters.EModule.EVENTS, services, IEventsService.class);
        IEventsService[] array = list.toArray(new IEventsService[list.size()]);
        eventServices = array;

        for (IEventsService eventService : array) {
            Provider provider = (Provider)eventService;
            // Only the first service with the Obvovel ID is kept; any later duplicate is
            // ignored.
            if (provider.GetId() == Parameters.EProviders.OBVOVEL.asInt()) {
                obvovel = (IObvovelEventsService)provider;
                break;
            }
        }

        // Informing other module components about initialization
        PostInit();
    }

    @Keep
    @Override
    public void Release() {
        // An empty array makes later sends fall through to LogEventFailure instead of reaching
        // released services.
        eventServices = new IEventsService[0];
        obvovel = null;

        super.Release();
    }

    /* === Sending events === */

    /**
     * Sends event to provider without any parameters (actual for e.g. Obvovel analytics provider).
     *
     * @param name          event name
     * @param providerId    target provider ID
     */
    @Keep
    public void SendEvent(@NonNull String name, int providerId) {
        // Only the first service whose ID equals providerId receives the event. The ID is compared
        // for equality, not as a bit mask.
        LogEventAttempt(Parameters.EProviders.fromInt(providerId), name, null);
        for (IEventsService eventService : eventServices) {
            if (((Provider)eventService).GetId() == providerId) {
                // Success is logged before the call, so it appears even if the service's SendEvent
                // throws.
                LogEventSuccess(Parameters.EProviders.fromInt(providerId), name);
                eventService.SendEvent(name);
                return;
            }
        }
        LogEventFailure(Parameters.EProviders.fromInt(providerId), name);
    }

    /**
     * Sends event to provider including parameters.
     *
     * @param providerId    target provider ID
     * @param name          event name
     * @param parameters    mapping with event parameters
     * @param options       custom options for specific event services (implementation depends on the provider)
     */
    @Keep
    public void SendEvent(int providerId, @NonNull String name, @NonNull Map<String, String> parameters, Map<String, Object> options) {
        LogEventAttempt(Parameters.EProviders.fromInt(providerId), name, parameters);
        for (IEventsService eventService : eventServices) {
            // "providers" is compared for equality like a single ID, so a combined value matches
            // no service.
            if (((Provider)eventService).GetId() == providerId) {
                LogEventSuccess(Parameters.EProviders.fromInt(providerId), name);
                eventService.SendEvent(name, parameters, options);
                return;
            }
        }
        LogEventFailure(Parameters.EProviders.fromInt(providerId), name);
    }

    /**
     * Sends event to Obvovel analytics provider without any parameters but with
     * specific counter for aggregation.
     *
     * @param name  event name
     * @param count counter increment
     */
    @Keep
    public void SendEvent(int name, int count) {
        // The integer name is logged as its decimal text. For example, name 7 with count 3 logs
        // "7" with parameters {"count":"3"}.
        LogEventAttempt(Parameters.EProviders.OBVOVEL, Integer.toString(name), Collections.singletonMap("count", Integer.toString(count)));

        if (obvovel != null) {
            LogEventSuccess(Parameters.EProviders.OBVOVEL, Integer.toString(name));
            ((IEventsService)obvovel).SendEvent(name, count);
        } else {
            LogEventFailure(Parameters.EProviders.OBVOVEL, Integer.toString(name));
        }

    }

    /* === Setters === */

    /**
     * Sets session parameter for a concrete provider (if the particular provider supports one).
     *
     * @param providerId    event provider ID
     * @param parameterName parameter name
     * @param parameterValue parameter value
     */
    @Keep
    public void SetSessionParameter(int providerId, @NonNull String parameterName, @NonNull String parameterValue) {
        for (IEventsService eventService : eventServices) {
            Provider provider = (Provider)eventService;
            if (provider.GetId() == providerId) {
                Log.d(TAG, String.format("Session parameter \"%s\" passed to %s provider.", parameterName, provider.GetName()));
                eventService.SetSessionParameter(parameterName, parameterValue);
                return;
            }
        }
        Log.w(TAG, String.format("Couldn't pass session parameter \"%s\" to %s. No such event provider could be found.", parameterName, Parameters.EProviders.fromInt(providerId)));
    }

    /**
     * Sets store locale for the Obvovel events provider.
     *
     * @param locale    store locale identifier
     */
    @Keep
    public void SetStoreLocale(@NonNull String locale) {
        // Read into a local once so a concurrent Release cannot null the field between the check
        // and the call.
        IObvovelEventsService obvovel = this.obvovel;
        if (obvovel != null) {
            obvovel.SetStoreLocale(locale);
        } else if (IsTestMode()) {
            if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                Log.e(TAG, "Could not set store locale for communicator, Obvovel provider does not exist.");
            }
        }
    }

    /* === BaseCommModule implementation === */

    @Override
    public void Refresh(int requestId, @NonNull JSONObject responseJson) {
        synchronized (this) {
            // If response is actual refresh for consuming events...
            if (requestId != 0 && requestId == consumingEventsId) {
                JSONObject consumingEvents = this.consumingEvents;
                if (consumingEvents != null) {
                    IObvovelEventsService obvovel = this.obvovel;
                    if (obvovel != null) {
                        // The batch goes back to the provider only on a successful response to the
                        // same request that carried it.
                        obvovel.ConsumeEvents(consumingEvents);
                    }
                }
                // Clearing lets the next BuildRefreshQuery attach a fresh batch.
                this.consumingEvents = null;
                consumingEventsId = 0;
            }
        }

        // Parsing event keys from response JSON
        ParseEventKeys(responseJson);
    }

    @Override
    public void RefreshFailed(int requestId) {
        synchronized (this) {
            // The pending batch is dropped without ConsumeEvents. The next BuildRefreshQuery asks
            // the provider for events again through GetEvents.
            if (requestId == consumingEventsId) {
                consumingEvents = null;
                consumingEventsId = 0;
            }
        }
    }

    @Override
    public void RefreshFromCache(@NonNull JSONObject responseJson, long savedOn, long savedUptime) {
        // 0 can never equal a pending request ID checked in Refresh, so only event keys are
        // updated here.
        Refresh(0, responseJson); // Using 0 as a fake request ID
    }

    /**
     * Adds unread events to the register request JSON.
     */
    @Override
    @NonNull
    public JSONObject BuildRefreshQuery(int requestId, @NonNull JSONObject refreshQuery, boolean testMode) {
        synchronized (this) {
            if (consumingEvents == null) {
                IObvovelEventsService obvovel = this.obvovel;
                if (obvovel != null) {
                    JSONObject events = obvovel.GetEvents();
                    // With null or no events, nothing is added and no batch becomes pending.
                    if (events != null && events.length() > 0) {
                        consumingEvents = events;
                        consumingEventsId = requestId;

                        Utils.JSONPut(refreshQuery, "events", events);
                        // "sc" sends the store locale together with the events batch.
                        Utils.JSONPut(refreshQuery, "sc", obvovel.GetStoreLocale());
                    }
                }
            }
        }

        // Defining dynamic raw custom query parameters for all event services
        if (testMode) {
            Utils.JSONExtendParams(refreshQuery, eventServices);
        }

        return refreshQuery;
    }

    /* === Internal methods === */

    /**
     * Parses event keys from server response.
     *
     * @param responseJson register response JSON
     */
    private void ParseEventKeys(@NonNull JSONObject responseJson) {
        JSONObject adkeys = responseJson.optJSONObject("adkeys");
        // A response without "adkeys" leaves every service's keys untouched. A present but empty
        // object clears them all in the loop below.
        if (adkeys == null) {
            return;
        }

        Iterator<String> keys = adkeys.keys();
        List<String> filledProviders = new ArrayList<>();

        /*
         * Updating event keys for those services that are described in the register response,
         * keeping track of event services update
         */
        while (keys.hasNext()) {
            String key = keys.next();
            // Each key goes only to the first service that responds to it.
            for (IEventsService eventService : eventServices) {
                Provider service = (Provider)eventService;
                if (service.RespondsTo(key)) {
                    // Tracked by name, so a service sharing its name with a filled one is also
                    // skipped when clearing.
                    filledProviders.add(service.GetName());
                    eventService.UpdateEventKeys(ConvertEventKeysToMap(adkeys.optJSONObject(key)));
                    break;
                }
            }
        }

        /*
         * Clearing all keys for all absent providers
         */
        for (IEventsService eventService : eventServices) {
            if (!filledProviders.contains(((Provider)eventService).GetName())) {
                eventService.UpdateEventKeys(ConvertEventKeysToMap(null));
            }
        }
    }

    /**
     * Converts event names from JSON-format to client key mapping.
     */
    private Map<String, String> ConvertEventKeysToMap(@Nullable JSONObject eventKeys) {
        Map<String, String> eventsMapping = new HashMap<>();
        if (eventKeys == null) {
            return eventsMapping;
        }

        Iterator<String> keys = eventKeys.keys();
        while (keys.hasNext()) {
            String event = keys.next();
            // optString gives "" for a missing value, and empty values are skipped. For example,
            // {"Purchase":"abc","AdReward":""} gives {Purchase=abc}.
            String key = eventKeys.optString(event);
            if (!key.isEmpty()) {
                eventsMapping.put(event, key);
            }
        }

        return eventsMapping;
    }

    private void LogEventAttempt(Parameters.EProviders provider, String name, Map<String, String> parameters) {
        String logMessage = String.format("Trying to send event \"%s\" to %s.", name, provider.GetName());
        if (parameters != null) {
            logMessage += String.format(" Parameters: %s", (new JSONObject(parameters)).toString());
        }
        Log.d(TAG, logMessage);
    }

    private void LogEventSuccess(Parameters.EProviders provider, String name) {
        Log.d(TAG, String.format("Event \"%s\" passed to %s provider.", name, provider.GetName()));
    }

    private void LogEventFailure(Parameters.EProviders provider, String name) {
        Log.w(TAG, String.format("Couldn't send event \"%s\" to %s. No such event provider could be found.", name, provider.GetName()));
    }
}

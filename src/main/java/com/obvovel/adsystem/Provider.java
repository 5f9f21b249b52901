package com.obvovel.adsystem;

import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.CheckResult;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base class for providers. Each registered factory is used to create a single
 * instance of a Provider implementation.
 */
public abstract class Provider {
    //region INITIALIZATION AND DESTRUCTION
    private int providerId = 0;

    @NonNull private final String name;
    @NonNull private final AdSystem adSystem;
    @NonNull protected Map<Integer, Object> parameters = new HashMap<>();

    public Provider(@NonNull String sharedUsageName){
        name = sharedUsageName;
        adSystem = AdSystem.GetInstance();
    }
    //endregion

    //region HANDLING AND TRACKING OF Provider TYPES
    private static final @NonNull String TAG = "AdSystem: Provider";

    /**
     * Interface for delegates passed to Register that create Provider objects.
     */
    public interface Factory{
        /**
         * Create a provider from the given parameters.
         *
         * @param parameters Map of parameters to use.
         * @param providerIdBase ProviderId base, indicating were the provider specific parameters begin.
         * @return Provider with the given configuration.
         */
        Provider Build(@NonNull Map<Integer, Object> parameters, int providerIdBase);
    }

    private static final @NonNull Map<Integer, Factory> types = new HashMap<>();
    private static final @NonNull Map<Integer, SoftReference<Provider>> instances = new HashMap<>();
    private static final @NonNull Object lock = new Object();
    private static boolean deviceIdGenerated = false;

    /**
     * Register default Provider instance builders.
     */
    public static void RegisterDefault(){
        // Factories are looked up by class name, so a provider not in the build throws and is
        // skipped without logging. "AdMob" becomes com.obvovel.adproviders.AdMob$Factory,
        // registered under the int id of ADMOB.
        @SuppressWarnings("unchecked")
        Pair<Parameters.EProviders, String>[] providers =
                (Pair<Parameters.EProviders, String>[]) new Pair[] {
                        Pair.create(Parameters.EProviders.ADJUST, "Adjust"),
                        Pair.create(Parameters.EProviders.ADMOB, "AdMob"),
                        Pair.create(Parameters.EProviders.AMAZON, "Amazon"),
                        Pair.create(Parameters.EProviders.APPLOVIN, "AppLovin"),
                        Pair.create(Parameters.EProviders.OBVOVEL, "Obvovel"),
                        Pair.create(Parameters.EProviders.VUNGLE, "Vungle")
                };

        for (Pair<Parameters.EProviders, String> provider : providers) {
            try {
                Factory f = (Factory) Class.forName(String.format("com.obvovel.adproviders.%s$Factory", provider.second)).newInstance();
                Register(provider.first.asInt(), f);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Unregister all default Provider builders.
     */
    public static void UnregisterDefault(){
        // Clears every factory, including those added through Register, not only the defaults.
        // Instances already cached remain.
        types.clear();
    }

    /**
     * Remove all existing instances of the tracked providers, forcing
     * the creation of new instances.
     */
    public static void ClearInstances(){
        synchronized (lock){
            // Providers still referenced elsewhere keep running; only the next Build for an id
            // creates a fresh instance.
            instances.clear();
        }
    }

    /**
     * Set the player ID for a specific provider.
     *
     * @param playerId Player id to set.
     * @param providerId Provider to set id for.
     */
    public static void SetPlayerIdForProvider(String playerId, Parameters.EProviders providerId) {
        String providerName = providerId.GetName();

        SoftReference<Provider> existing;
        synchronized(lock){
            existing = instances.get(providerId.asInt());
        }

        // A cleared soft reference yields null, which also falls into the "doesn't use player IDs"
        // branch.
        if(existing != null){
            Provider provider = existing.get();
            if(provider instanceof AdSystem.IAdSystemNotification){
                Log.d(TAG, String.format("Setting player ID \"%s\" for provider %s.", playerId, providerName));
                ((AdSystem.IAdSystemNotification)provider).OnPlayerIdSet(playerId);
            }
            else {
                Log.d(TAG, String.format("Could not set player ID \"%s\" for provider %s! This provider doesn't use player IDs.", playerId, providerName));
            }
        }
        else {
            Log.d(TAG, String.format("Could not set player ID \"%s\" for provider %s! This provider isn't initialized.", playerId, providerName));
        }


    }



    /**
     * Register the factory used to build the provider with the supplied id.
     *
     * @param providerId Id of the provider.
     * @param factory Provider factory.
     */
    @Keep
    public static void Register(int providerId, @NonNull Factory factory){
        // A later registration for the same id replaces the earlier factory; cached instances are
        // unaffected.
        types.put(providerId, factory);
    }

    /**
     * Create or return an instance to a module representing the provider matching
     * the given id. Returns null if the module is not built into the application.
     *
     * @param providerId Id of the target provider.
     * @param modules Target modules.
     * @param parameters Parameters to use.
     * @param asType Class the provider must be compatible with.
     * @param <Type> Class the provider must be compatible with,
     *              as indicated by asType.
     * @return Instance of the provider implementation, that fulfils
     * the provider specified by the id and is compatible with the
     * specified type. Null if otherwise.
     */
    @CheckResult
    @Nullable public static <Type> Type Build(int providerId, int modules, @NonNull Map<Integer, Object> parameters, @NonNull Class<Type> asType){
        int paramsKey = Parameters.GetParamsKeyBaseForProvider(providerId);

        try {
            // All requested module bits must be set in the provider's parameter. With 0b0110
            // stored, modules 0b0010 passes and 0b0011 fails. A missing or non-Integer value lands
            // in the catch and gives null.
            int providerModules = (Integer)parameters.get(paramsKey);
            if((providerModules & modules) != modules)
                return null;
        }catch (Exception e){
            return null;
        }

        Provider instance = null;
        SoftReference<Provider> existing;
        synchronized(lock){
            existing = instances.get(providerId);
        }

        if(existing != null){
            instance = existing.get();
            // The garbage collector cleared the soft reference, so the entry is dropped and a new
            // instance is built below.
            if(instance == null){
                synchronized(lock){
                    instances.remove(providerId);
                }
            }
        }

        if(instance == null){
            Factory f = types.get(providerId);
            if(f== null)
                return null;

            try{
                // Any exception from the factory or the setup below gives null and caches nothing.
                // GetId returns 0 until SetId runs.
                instance = f.Build(parameters, paramsKey);
                instance.SetId(providerId);

                // A failure to add the listener is ignored, so the provider is still cached and
                // returned.
                try {
                    if(instance instanceof AdSystem.IAdSystemNotification)
                        instance.GetAdSystem().AddListener((AdSystem.IAdSystemNotification)instance);
                } catch (Exception ignored) {
                }

                boolean deviceIdKnown;

                // Caching the instance and reading the flag under the lock that
                // AnnounceGeneratedDeviceId uses means the device id is never missed: either this
                // thread sees the flag or the announcement's snapshot contains the instance. If
                // both happen, the instance is told twice.
                synchronized(lock){
                    instances.put(providerId, new SoftReference<>(instance));
                    deviceIdKnown = deviceIdGenerated;
                }

                if(deviceIdKnown)
                    instance.OnDeviceIdGenerated(instance.GetDeviceId());
            }
            catch (Exception e){ return null; }
        }

        // The instance stays cached even when it does not match asType, so a later call with
        // another type can still return it.
        if(!asType.isAssignableFrom(instance.getClass()))
            return null;

        return (Type) instance;
    }

    /**
     * Build all provider instances, for a specific target module, according
     * to the given configuration.
     *
     * @param modules Target module.
     * @param parameters Parameters to use.
     * @param asType Class the providers must be compatible with.
     * @param <Type> Class the providers must be compatible with,
     *              as indicated by asType.
     * @return List of all provider implementations that fulfil the
     * given list of modules configuration and are compatible with
     * the specified class type.
     */
    @CheckResult
    @NonNull public static <Type> List<Type> BuildAll(int modules, @NonNull Map<Integer, Object> parameters, @NonNull Class<Type> asType){
        List<Type> ret = new LinkedList<>();
        int offset = 0;
        // Provider ids 0 to 31 are tried in ascending order, which is also the order of the
        // returned list.
        int max = 32;

        while (offset < max){
            Type p = Build(offset, modules, parameters, asType);

            if(p != null)
                ret.add(p);

            ++offset;
        }

        return ret;
    }

    /**
     * Performs the given delegate on all living Provider instances.
     *
     * @param delegate Delegate to perform on all living Provider instances.
     */
    public static void ForEach(Utils.SimpleAction<Provider> delegate){
        Map<Integer, SoftReference<Provider>> currentInstances;
        synchronized(lock){
            // The delegate runs on a snapshot outside the lock, so it may call Build or ForEach
            // without blocking on the lock.
            currentInstances = new HashMap<>(instances);
        }

        ArrayList<Integer> cleanUp = new ArrayList<>();

        for (Map.Entry<Integer, SoftReference<Provider>> entry: currentInstances.entrySet()) {
            Provider target = entry.getValue().get();

            if(target == null)
                cleanUp.add(entry.getKey());
            else
                delegate.perform(target);
        }

        synchronized(lock){
            // Drops the entries whose soft references were found cleared in the snapshot.
            for(Integer instanceKey : cleanUp)
                instances.remove(instanceKey);
        }
    }

    /**
     * Notifies all living Provider instances about the given generated
     * device id, where possible. Tracks that the given client was generated
     * for future Provider instances.
     *
     * Ignores calls made when the device id has already been generated.
     *
     * May be called from any thread.
     */
    public static void AnnounceGeneratedDeviceId(final @NonNull String id){
        synchronized(lock){
            // Only the first id is announced; later calls with another id are ignored.
            if(deviceIdGenerated)
                return;

            deviceIdGenerated = true;
        }

        ForEach(new Utils.SimpleAction<Provider>() {
            @Override
            public void simplePerform(Provider instance) {
                instance.OnDeviceIdGenerated(id);
            }
        });
    }

    /**
     * Called when the device id of the client has been generated by
     * any of the components of the AdSystem on the client.
     *
     * @param id The generated id.
     */
    public abstract void OnDeviceIdGenerated(@NonNull String id);
    //endregion

    //region SYSTEM INFORMATION PROPERTIES
    /**
     * @return True if the app is running on a debuggable build.
     */
    @CheckResult
    public boolean IsInDebugMode(){
        // Reads the flag from the current activity's application info, so GetActivity must return
        // a non-null activity.
        return ((GetAdSystem().GetActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    /**
     * @return Use a managed and generated device id, or a default
     * if the data is not available.
     */
    @CheckResult
    public @NonNull String GetDeviceId() { return Device.GENERATED_DEVICE_ID; }

    /**
     * @return App version.
     */
    @CheckResult
    public @NonNull String GetAplicationVersion(){ return Device.APP_VERSION; }

    /**
     * @return The device market.
     */
    @CheckResult
    public @NonNull AdSystem.EMarket GetDeviceMarket(){ return Device.MARKET; }
    //endregion

    //region REFERENCES AND IDENTIFICATION
    /**
     * @return The AdSystem instance used by the application.
     */
    @CheckResult
    public @NonNull AdSystem GetAdSystem() { return adSystem; }

    private void SetId(int id){ providerId = id; }

    /**
     * @return Provider id.
     */
    @CheckResult
    public int GetId(){ return providerId; }

    /**
     * @return Name of the contained provider type.
     */
    @CheckResult
    public @NonNull String GetName() { return name; }

    /**
     * @param name Name of a provider implementation.
     * @return True if compareToIgnoreCase returns 0 for the provider
     * name and the provider runtime name of the object, false otherwise.
     */
    @CheckResult
    public boolean RespondsTo(@NonNull String name) { return name.trim().compareToIgnoreCase(GetName()) == 0; }
    //endregion

    //region SERIALIZATION
    /**
     * @param target JSON object to store parameters in.
     * @return Parameters contained in the provider, as a key-value collection.
     */
    @NonNull public abstract JSONObject GetParameters(@NonNull JSONObject target);

    /**
     * Writes a list of the modules connected to the specific Provider instance
     * to the supplied JSONObject, under the key "Modules".
     *
     * @param jsonObject Object to write information to.
     */
    public void WriteConnectedModulesToJson(@NonNull JSONObject jsonObject) {
        int modules;
        try {
            // The module mask sits under this provider's parameter key base. Without an Integer
            // there, as with the initial empty map, nothing is written.
            modules = (Integer)parameters.get(Parameters.GetParamsKeyBaseForProvider(providerId));
        } catch (Exception e) {
            return;
        }

        StringBuilder value = new StringBuilder();

        // Every module flag whose bits are all set in the mask is listed, separated by ", ".
        for(int n = Parameters.EModule.First(); n <= Parameters.EModule.Last(); n = Parameters.EModule.Next(n)){
            if((modules & n) == n) {
                if(value.length() > 0)
                    value.append(", ");

                value.append(Parameters.EModule.GetName(n));
            }
        }

        Utils.JSONPut(jsonObject, "Modules", value);
    }
    //endregion
}

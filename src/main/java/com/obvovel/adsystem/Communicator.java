/*
 * Keeps a set of registered modules in step with an ad server by sending them periodic refresh
 * requests. The constructor builds default request data from device and app details, opens a
 * session on a Connection, resolves a device id and registers for lifecycle and connectivity
 * events. Start feeds every module the cached reply and schedules a refresh on a four-thread
 * scheduled executor. Each refresh collects query keys from all modules and sends them. A reply is
 * checked, cached and handed to every module, and it sets the delay before the next refresh. The
 * shared flag set moduleStatus is guarded by lock: PAUSED, INITIALISED/INITIATED and
 * HAS_INTERNET_CONNECTION decide when refreshes run.
 */
package com.obvovel.adsystem;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.CheckResult;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance per AdSystem. The constructor registers it through SetCommunicator and as a
 * lifecycle listener, and Release undoes the listener, network receiver, session and executor.
 */
@Keep
public class Communicator
{
    @NonNull
    private static final String TAG = "AdSystem: Communicator";

    /**
     * Module indices run from 0 to 11. MODULES_COUNT is 12, one past the last index, so it can
     * size an array indexed by these constants.
     */
    protected static final Integer MODULE_DLC = 0;
    protected static final Integer MODULE_OFFERS = 1;
    protected static final Integer MODULE_POINTS = 2;
    protected static final Integer MODULE_BANNERS = 3;
    protected static final Integer MODULE_OFFERWALLS = 4;
    protected static final Integer MODULE_INTERSTITIALS = 5;
    protected static final Integer MODULE_NORDCURRENTINTERSTITIALS = 6;
    protected static final Integer MODULE_NORDCURRENTOFFERWALL = 7;
    protected static final Integer MODULE_ADVERTISERS = 8;
    protected static final Integer MODULE_EVENTS = 9;
    protected static final Integer MODULE_SAVES = 10;
    protected static final Integer MODULE_FRIENDS = 11;
    protected static final Integer MODULES_COUNT = 12;

    /**
     * Every callback has an empty default body, so a listener only overrides the events it needs.
     */
    @Keep
    public interface ICommunicator
    {
        default void OnCommunicatorResponseReceived() {}
        default void OnCommunicatorResponseReceiveFailed() {}
        default void OnCommunicatorDeviceIdLoaded() {}
        default void OnTestModeChanged(boolean newTestMode) {}
    }

    /**
     * Lifecycle hooks added to AdSystem at the end of the constructor and removed in Release.
     * OnStop and OnStart toggle PAUSED, which RefreshSession waits on, and OnResume and OnPause
     * attach and detach the connectivity receiver.
     */
    @NonNull
    private final AdSystem.IAdSystemNotification adsystemService = new AdSystem.IAdSystemNotification()
    {
        @Override
        public void OnCreate()
        {

        }

        @Override
        public void OnStart()
        {
            // Wakes any refresh thread blocked in RefreshSession's PAUSED loop. It is safe to
            // notify before removing the flag because the waiter can only recheck the loop after
            // this block releases lock, by which time PAUSED is gone.
            synchronized(lock)
            {
                lock.notifyAll();

                boolean wasPaused = moduleStatus.remove(ModuleStatus.PAUSED);

                // An immediate refresh happens only when the session was already started and this
                // call ends a real stop. A first OnStart before Start, or a repeated OnStart
                // without OnStop, does nothing more.
                if(!moduleStatus.contains(ModuleStatus.STARTED) || !wasPaused)
                    return;
            }

            // ignoreCount is true, so this refresh is scheduled even when another refresh task is
            // already pending. Returning to the foreground therefore refreshes at once instead of
            // waiting out the server's delay.
            AddRefreshTask(0, true, false);
        }

        @Override
        public void OnResume()
        {
            // Registration is guarded by the REGISTERED_TO_NETWORK_LISTENER flag, so repeated
            // resumes do not register twice. The status check that follows catches connectivity
            // changes missed while paused.
            RegisterNetworkStatusListener();
            UpdateNetworkStatus();
        }

        @Override
        public void OnPause()
        {
            UnregisterNetworkStatusListener();
        }

        @Override
        public void OnStop()
        {
            synchronized(lock)
            {
                // While PAUSED is set, RefreshSession blocks before sending and HasFocus returns
                // false.
                moduleStatus.add(ModuleStatus.PAUSED);
            }
        }

        @Override
        public void OnDestroy()
        {

        }

        @Override
        public void OnActivityResult(int requestCode, int resultCode, Intent data)
        {

        }

        @Override
        public void OnPlayerIdSet(String playerId)
        {

        }

        @Override
        public void OnRemotePushNotificationsTokenSet(String token)
        {

        }

        @Override
        public void OnAdvertisingIdReceived()
        {
            // The advertising id arrives asynchronously from AdSystem and joins the device-id
            // resolution as the IDFA source.
            NewDeviceIdGenerated(Device.ADVERTISING_ID, DeviceIdFlag.DEVICE_ID_IDFA);
        }
    };

    /**
     * A weak reference, so every use first checks get() for null and skips its work (or returns
     * defaults) once AdSystem is gone.
     */
    @NonNull
    private final WeakReference<AdSystem> adSystem;

    @NonNull
    private final BroadcastReceiver networkStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            UpdateNetworkStatus();
        }
    };

    /**
     * The four threads are shared by PushTask jobs and refresh tasks. A refresh waiting out a
     * pause holds one of them until OnStart or Release wakes it.
     */
    @NonNull
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);

    /**
     * Modules are held weakly. Callers copy the list into a new ArrayList before calling back into
     * modules, so a module may add or remove modules during a callback. Index-based loops hold the
     * list's own monitor instead.
     */
    @NonNull
    private final List<WeakReference<Module>> modules = Collections.synchronizedList(new ArrayList<WeakReference<Module>>());

    /**
     * Guards moduleStatus, refreshTaskCount and the preference writes. It is also the monitor that
     * paused refresh threads wait on.
     */
    @NonNull
    private final Object lock = new Object();

    @NonNull
    private final Delegates<ICommunicator> listeners = new Delegates<>();

    /**
     * A flag set starting as STOPPED only. Release replaces it with a fresh STOPPED-only set
     * rather than clearing flags one by one.
     */
    private EnumSet<ModuleStatus> moduleStatus = EnumSet.of(ModuleStatus.STOPPED);

    /**
     * A bitmask of DeviceIdFlag sources whose callback has arrived, with or without an id. After
     * the Android ID and phone-state callbacks it is 0x01 | 0x02 = 0x03.
     */
    private long deviceIdStatus = DeviceIdFlag.DEVICE_ID_NONE.value();
    /**
     * The server "Stamp" of the last accepted reply, with stampUpdate holding the elapsedRealtime
     * milliseconds when it was accepted. GetServerTime extrapolates from the pair.
     */
    private long currentStamp = 0;
    private long stampUpdate = 0;
    @NonNull
    private String deviceId;
    /**
     * Number of refresh tasks scheduled or running, guarded by lock; AddRefreshTask uses it to
     * limit how many are queued.
     */
    private int refreshTaskCount = 0;
    /**
     * Incremented before each request, so the first refresh uses index 1. Index 0 is then free to
     * mean "no request sent", which RefreshFail uses to skip per-module failure calls.
     */
    private int nextRefreshIndex = 0;

    /**
     * The DeviceIdFlag value the current deviceId came from. It is loaded from preferences, and 0
     * (DEVICE_ID_NONE) means no source was chosen yet.
     */
    private long deviceIdType = 0;

    /**
     * The caller's own map, not a copy. SetLanguage writes the new language back into it.
     */
    @NonNull
    final Map<Integer, Object> parameters;

    /**
     * INITIALISED means a device id is resolved. INITIATED records a Start call made before that,
     * which NewDeviceIdGenerated replays. CANCELED_REFRESH marks a refresh skipped while offline,
     * which OnConnect resumes.
     */
    public enum ModuleStatus
    {
        STOPPED,
        INITIALISED,
        INITIATED,
        STARTED,
        PAUSED,
        TEST_MODE,
        CANCELED_REFRESH,
        HAS_INTERNET_CONNECTION,
        REGISTERED_TO_NETWORK_LISTENER
    }

    /**
     * Each constant is a distinct bit, so several sources can be OR-ed into one long mask such as
     * deviceIdStatus.
     */
    public enum DeviceIdFlag
    {
        DEVICE_ID_NONE(0x00L),
        DEVICE_ID_IMEI(0x01L),
        DEVICE_ID_AID(0x02L),
        DEVICE_ID_IDFA(0x04L);

        private final long value;

        DeviceIdFlag(long value)
        {
            this.value = value;
        }

        public long value()
        {
            return value;
        }

        /**
         * True only when all bits of flag are set. With flags 0x03, IMEI (0x01) gives true and
         * IDFA (0x04) gives false. DEVICE_ID_NONE has no bits, so it always gives true.
         */
        public static boolean hasFlag(long flags, @NonNull DeviceIdFlag flag)
        {
            return (flags & flag.value) == flag.value;
        }
    }

    /**
     * The shown code never changes this list in place. UpdateTriedObvovelGames swaps in a whole
     * new list under triedObvovelGamesLock, so a reference handed out earlier stays as it was.
     */
    @NonNull
    private List<String> triedObvovelGames = new ArrayList<>();

    @NonNull
    private final Object triedObvovelGamesLock = new Object();

    @NonNull
    private final Connection connection;

    @NonNull
    private final Session session;
    /**
     * Read from a properties file once on first use in test mode, then reused.
     */
    private String firebaseAnalyticsVersion = null;

    /**
     * The order of steps matters. The stashed id is read before any NewDeviceIdGenerated call, the
     * connection statics are set before the Connection is built, and the session listener is
     * attached before any refresh can be scheduled.
     */
    @Keep
    public Communicator(@Nullable ICommunicator sync, @NonNull Map<Integer, Object> params)
    {
        listeners.AddThreadSafe(sync);

        parameters = params;

        AdSystem adsystem = AdSystem.GetInstance();
        adSystem = new WeakReference<>(adsystem);

        // When AdSystem is gone or nothing was saved, these return "" and 0. NewDeviceIdGenerated
        // then resolves the id by priority instead of by the stashed source.
        deviceId = GetDeviceIdFromStash();
        deviceIdType = GetDeviceIdTypeFromStash();

        // Becomes the default data attached to requests via ResetDefaultData. Later
        // ApplyDefaultData calls pass further keys: did, aid, idfa, lang and the xx/yy
        // coordinates.
        JSONObject data = new JSONObject();
        Utils.JSONPut(data, "cm", "ss");
        Utils.JSONPut(data, "cc", Device.NETWORK_COUNTRY_ISO);
        Utils.JSONPut(data, "app", parameters.get(Parameters.EKey.COMMUNICATOR_APP_ID));
        Utils.JSONPut(data, "version", Device.APP_VERSION);
        Utils.JSONPut(data, "vcode", String.valueOf(Device.APP_CODE));
        Utils.JSONPut(data, "operatorName", Device.OPERATOR_NAME);
        Utils.JSONPut(data, "lc", Device.LOCALE_COUNTRY);
        Utils.JSONPut(data, "ll", Device.LOCALE_LANG);
        Utils.JSONPut(data, "br", Build.BRAND);
        Utils.JSONPut(data, "av", Build.VERSION.RELEASE);
        Utils.JSONPut(data, "pm", Build.MODEL);
        Utils.JSONPut(data, "device", Build.BRAND + " " + Build.MODEL);
        Utils.JSONPut(data, "rt", Device.ROOTED ? "1" : "0");
        Utils.JSONPut(data, "v", "2");
        Utils.JSONPut(data, "lang", params.get(Parameters.EKey.COMMUNICATOR_LANGUAGE));
        Utils.JSONPut(data, "clientVersion", Version.GetVersion());
        // Prefer the network country; fall back to the locale country when it is unknown ("-")
        String countryCode = Device.NETWORK_COUNTRY_ISO.equals("-") ? Device.LOCALE_COUNTRY : Device.NETWORK_COUNTRY_ISO;
        // Example: network "-" and locale "DE" gives "DE". When both are "-", or the chosen value
        // is empty, "ac" is left out.
        if (!countryCode.equals("") && !countryCode.equals("-"))
        {
            Utils.JSONPut(data, "ac", countryCode);
        }

        if(Device.MARKET == AdSystem.EMarket.AMAZON)
        {
            Utils.JSONPut(data, "market", "amazon");
        }

        Request.Data.ResetDefaultData(data);

        try
        {
            // These static Connection fields are set before new Connection() runs, so they are
            // already in place when the instance and its session are created.
            Connection._urls = new URL[] { new URL("https://server1.adserver.example/UDS/update_hd.php") };
        }
        catch (MalformedURLException ignored)
        {

        }

        Connection._key = (String)params.get(Parameters.EKey.COMMUNICATOR_SECRET_KEY);

        connection = new Connection();

        session = connection.OpenSession();
        session.SetListener(new Session.Listener()
        {
            @Override
            public void OnSessionUpdated(@NonNull final String sdata, @Nullable Object extra)
            {
                // extra carries the refresh index passed to session.Request. A null extra becomes
                // 0, which RefreshFail treats as "no module request".
                int index = extra == null ? 0 : (int)extra;

                // An unparseable reply counts as a failure and schedules a retry 60 seconds later.
                final JSONObject json = Utils.JSONParse(sdata);
                if(json == null)
                {
                    RefreshFail(index, true);
                    return;
                }

                // A reply whose stamp is older than the accepted one is rejected and retried. With
                // currentStamp 1000, a reply stamped 999 fails and 1000 is accepted. A missing
                // Stamp reads as 0 and passes only before the first accepted reply.
                long stamp = json.optLong("Stamp");
                if(currentStamp > stamp)
                {
                    RefreshFail(index, true);
                    return;
                }

                currentStamp = stamp;
                // Uses elapsedRealtime rather than the wall clock, so GetServerTime's
                // elapsed-seconds term is unaffected by changes to the device clock.
                stampUpdate = SystemClock.elapsedRealtime();

                // Test mode and the tried-games list are updated before modules refresh, so
                // IsTestMode and WasObvovelGameTriedOnDevice already reflect this reply inside
                // Module.Refresh.
                UpdateTestModeStatus(json);
                UpdateTriedObvovelGames(json);

                final int refreshIndex = index;
                Utils.ForEach(new ArrayList<>(modules), new Utils.SimpleAction<Module>()
                {
                    @Override
                    public void simplePerform(Module value)
                    {
                        value.Refresh(refreshIndex, json);
                    }
                });

                listeners.ForEach(new Delegates.Action<ICommunicator>()
                {
                    @Override
                    public void perform(@NonNull ICommunicator value)
                    {
                        value.OnCommunicatorResponseReceived();
                    }
                });

                // The next refresh comes after the server's "Refresh" value in seconds, 60 when
                // absent. queue=true lets it be scheduled while one other refresh task is still
                // counted.
                AddRefreshTask(Utils.OptLongFormJson(json, "Refresh", 60), false, true);

                // Saves the reply with its elapsedRealtime and wall-clock times. Start and
                // SetModule read all three back for RefreshFromCache.
                synchronized(lock)
                {
                    AdSystem adsystem = Communicator.this.adSystem.get();
                    if(adsystem != null)
                    {
                        SharedPreferences prefs = adsystem.GetActivity().getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("AdSystemResponse", json.toString());
                        editor.putLong("AdSystemResponseUpTime", stampUpdate);
                        editor.putLong("AdSystemResponseSavedOn", System.currentTimeMillis());
                        editor.apply();
                    }
                }
            }

            @Override
            public void OnSessionFailed(@NonNull Error error, @Nullable  Object extra)
            {
                int index = extra == null ? 0 : (int)extra;
                // A transport failure is reported to listeners and to the modules for this index,
                // then retried after 60 seconds.
                RefreshFail(index, true);
            }
        });

        Integer retryCount = (Integer)params.get(Parameters.EKey.COMMUNICATOR_RETRY_COUNT);
        // A missing retry count is passed as -1.
        session.SetRetryCount((retryCount == null) ? -1 : retryCount);

        // The Android ID is available at once, so it is reported first. If the stashed source was
        // AID, this call alone marks the device id resolved.
        NewDeviceIdGenerated(Device.ANDROID_ID, DeviceIdFlag.DEVICE_ID_AID);

        // Only a granted path is supplied (the denied runnable is null), so without permission no
        // coordinates are added. Any exception here is only logged, and only at DETAILED level.
        adsystem.RequestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    AdSystem adsystem = Communicator.this.adSystem.get();
                    if(adsystem == null) return;

                    Activity activity = adsystem.GetActivity();

                    LocationManager mlocManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

                    // Either location permission is enough for getLastKnownLocation, so both are
                    // checked even though only the coarse one was requested.
                    if(ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    {
                        Criteria criteria = new Criteria();
                        Location lastKnown = mlocManager.getLastKnownLocation(mlocManager.getBestProvider(criteria, false));

                        JSONObject coords = new JSONObject();
                        Utils.JSONPut(coords, "xx", String.valueOf(lastKnown.getLatitude()));
                        Utils.JSONPut(coords, "yy", String.valueOf(lastKnown.getLongitude()));

                        // The coordinates are passed to the default data as strings under xx and
                        // yy.
                        Request.Data.ApplyDefaultData(coords);
                    }
                }
                catch (Exception ex)
                {
                    if(LogLevelEnabled(Parameters.ELogLevels.DETAILED))
                    {
                        Log.e("AdSystem: Device", "Error getting coordinates (" + ex.getMessage() + ")");
                    }
                }
            }
        }, null);

        // Both the granted and the denied path finish with an IMEI-flag call to
        // NewDeviceIdGenerated. This sets the IMEI bit that the AID and IDFA paths wait for before
        // resolving an id.
        adsystem.RequestPermission(Manifest.permission.READ_PHONE_STATE, new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    AdSystem adsystem = Communicator.this.adSystem.get();
                    // Throwing sends a missing AdSystem into the catch block, which still reports
                    // the IMEI source with a null id.
                    if(adsystem == null) throw new NullPointerException();

                    TelephonyManager tm = (TelephonyManager) adsystem.GetActivity().getSystemService(Context.TELEPHONY_SERVICE);
                    Device.IMEI = tm.getDeviceId();

                    NewDeviceIdGenerated(Device.IMEI, DeviceIdFlag.DEVICE_ID_IMEI);
                }
                catch (Exception ex)
                {
                    if(LogLevelEnabled(Parameters.ELogLevels.DETAILED))
                    {
                        Log.e("AdSystem: Device", "Error getting telephony manager instance (" + ex.getMessage() + ")");
                    }

                    // A null id still counts as the IMEI source having answered.
                    // NewDeviceIdGenerated may substitute the stashed IMEI.
                    NewDeviceIdGenerated(null, DeviceIdFlag.DEVICE_ID_IMEI);
                }
            }
        }, new Runnable()
        {
            @Override
            public void run()
            {
                NewDeviceIdGenerated(null, DeviceIdFlag.DEVICE_ID_IMEI);
            }
        });

        // Registration happens last, once the session, default data and id callbacks are in place.
        adsystem.SetCommunicator(this);
        adsystem.AddListener(adsystemService);
        adsystem.GetPrivacy().SetAdSystemParameters(params);

        // The map already holds this language, so SetLanguage returns at its equality check unless
        // no language was supplied.
        SetLanguage((String)params.get(Parameters.EKey.COMMUNICATOR_LANGUAGE));

        // The first status check adds HAS_INTERNET_CONNECTION when online and calls OnConnect.
        // OnConnect schedules nothing here because CANCELED_REFRESH is not set yet.
        RegisterNetworkStatusListener();
        UpdateNetworkStatus();
    }

    @Keep
    public void Release()
    {
        // Steps run in order. The flags are reset to STOPPED before shutdownNow interrupts the
        // workers, so a refresh thread waiting on PAUSED finds the flag gone and leaves its loop.
        // After shutdown, PushTask and AddRefreshTask schedule nothing.
        UnregisterNetworkStatusListener();

        session.Cancel();

        synchronized(lock)
        {
            moduleStatus = EnumSet.of(ModuleStatus.STOPPED);
        }

        executor.shutdownNow();

        AdSystem adsystem = adSystem.get();
        if(adsystem != null)
        {
            adsystem.RemoveListener(adsystemService);
        }

        modules.clear();
    }

    /**
     * Idempotent once STARTED. When called before a device id is resolved, it only records
     * INITIATED and is called again by NewDeviceIdGenerated.
     */
    @Keep
    public void Start()
    {
        synchronized(lock)
        {
            if(moduleStatus.contains(ModuleStatus.STARTED))
                return;

            if(!moduleStatus.contains(ModuleStatus.INITIALISED))
            {
                moduleStatus.add(ModuleStatus.INITIATED);
                return;
            }

            moduleStatus.add(ModuleStatus.STARTED);
        }

        if(LogLevelEnabled(Parameters.ELogLevels.ALL))
        {
            Log.d(TAG, "Starting session!");
        }

        // Runs on the executor. It applies the cached reply (tried games first), starts each
        // module and feeds it the cache when one exists, then asks for an immediate refresh.
        PushTask(new Runnable()
         {
             @Override
             public void run()
             {
                 long savedOn = GetLastResponseSaveTime();
                 long savedUptime = GetLastResponseUpdateTime();
                 final JSONObject lastResponseJson = GetLastResponseJson();
                 UpdateTriedObvovelGames(lastResponseJson);
                 Utils.ForEach(new ArrayList<>(modules), new Utils.SimpleAction<Module>()
                 {
                     @Override
                     public void simplePerform(Module value)
                     {
                         value.Start();

                         if (lastResponseJson != null)
                         {
                             value.RefreshFromCache(lastResponseJson, savedOn, savedUptime);
                         }
                     }
                 });

                 // queue=false, so nothing is added if any refresh task is already counted, for
                 // example one scheduled by OnConnect.
                 AddRefreshTask(0, false, false);
             }
         }, 0);
    }

    @CheckResult
    @Keep
    public boolean IsTestMode()
    {
        synchronized(lock)
        {
            return moduleStatus.contains(ModuleStatus.TEST_MODE);
        }
    }

    @CheckResult
    @Keep
    public boolean IsConnected()
    {
        synchronized(lock)
        {
            return moduleStatus.contains(ModuleStatus.HAS_INTERNET_CONNECTION);
        }
    }

    @CheckResult
    @Keep
    public long GetTimeStamp()
    {
        return currentStamp;
    }

    /**
     * Extrapolates the server clock in seconds. With stamp 1000 accepted 5500 ms ago, it returns
     * 1000 + 5500/1000 = 1005, since integer division drops the remainder. It is 0 before any
     * reply is accepted.
     */
    @CheckResult
    @Keep
    public long GetServerTime()
    {
        if(currentStamp != 0)
        {
            return (currentStamp + ((SystemClock.elapsedRealtime() - stampUpdate) / 1000));
        }

        return 0;
    }

    @CheckResult
    @Keep
    @NonNull
    public String GetDeviceID()
    {
        return deviceId;
    }

    /**
     * The raw cached reply. It is null when AdSystem is gone or nothing has been saved yet.
     */
    @CheckResult
    @Keep
    @Nullable
    public String GetLastResponse()
    {
        AdSystem adsystem = adSystem.get();
        if(adsystem == null) return null;

        SharedPreferences prefs = adsystem.GetActivity().getPreferences(Context.MODE_PRIVATE);
        return prefs.getString("AdSystemResponse", null);
    }

    @CheckResult
    @Keep
    @Nullable
    public JSONObject GetLastResponseJson()
    {
        JSONObject json = null;
        String lastResponse = GetLastResponse();
        if (lastResponse != null)
        {
            json = Utils.JSONParse(lastResponse);
        }
        return json;
    }

    /**
     * Returns the current list reference. The lock only orders the read of the field, and later
     * updates replace the field rather than changing this list.
     */
    @CheckResult
    @Keep
    @NonNull
    public List<String> GetObvovelGamesTriedOnDevice()
    {
        synchronized (triedObvovelGamesLock)
        {
            return triedObvovelGames;
        }
    }

    /**
     * A null name gives false without taking the lock.
     */
    @CheckResult
    @Keep
    public boolean WasObvovelGameTriedOnDevice(String packageName)
    {
        if (packageName == null)
        {
            return false;
        }

        synchronized (triedObvovelGamesLock)
        {
            return triedObvovelGames.contains(packageName);
        }
    }
    
    /**
     * Does nothing when the language is unchanged. Otherwise it updates the shared parameter map
     * and the request default data, then tells every module on the executor.
     */
    @Keep
    public void SetLanguage(@NonNull String lang)
    {        
        String currentLang = (String)parameters.get(Parameters.EKey.COMMUNICATOR_LANGUAGE);
        if(currentLang != null && lang.compareTo(currentLang) == 0)
            return;
        
        parameters.put(Parameters.EKey.COMMUNICATOR_LANGUAGE, lang);

        JSONObject lastdata = new JSONObject();
        Utils.JSONPut(lastdata, "lang", lang);

        Request.Data.ApplyDefaultData(lastdata);

        PushTask(new Runnable()
        {
            @Override
            public void run()
            {
                Utils.ForEach(new ArrayList<>(modules), new Utils.SimpleAction<Module>()
                {
                    @Override
                    public void simplePerform(Module value)
                    {
                        value.OnLanguageChanged(lang);
                    }
                });
            }
        }, 0);
    }

    @Keep
    public void ReportError(@NonNull String error, boolean sync)
    {
        JSONObject text = new JSONObject();
        Utils.JSONPut(text, "cm", "err");
        Utils.JSONPut(text, "app", parameters.get(Parameters.EKey.COMMUNICATOR_APP_ID));
        Utils.JSONPut(text, "version", Device.APP_VERSION);
        Utils.JSONPut(text, "os", Build.VERSION.RELEASE);
        Utils.JSONPut(text, "device", Build.BRAND + " " + Build.MODEL);
        // The message is Base64 encoded from its bytes in the platform default charset.
        Utils.JSONPut(text, "msg", Base64.encode(error.getBytes()));

        Utils.JSONPut(text, "did", Device.DEVICE_ID);
        Utils.JSONPut(text, "aid", Device.ANDROID_ID);
        Utils.JSONPut(text, "idfa", Device.ADVERTISING_ID);

        // Builds a standalone request on the shared connection, independent of the refresh
        // session. sync picks Sync() or Start() on it.
        Request req = connection.Request(new Request.Data(text, false));

        if(sync)
        {
            req.Sync();
        }
        else
        {
            req.Start();
        }
    }

    @Keep
    public Module GetModule(String name)
    {
        // Holds the synchronized list's monitor for the whole index loop. It skips modules already
        // collected and returns the first module whose name matches, or null.
        synchronized(modules)
        {
            for(int i = 0; i < modules.size(); i++)
            {
                Module m = modules.get(i).get();

                if(m == null)
                    continue;

                if(m.GetName().equals(name))
                {
                    return m;
                }
            }
        }

        return null;
    }

    /**
     * sync picks the Delegates thread-safe add over the plain add.
     */
    @Keep
    public void AddListener(ICommunicator listener, boolean sync)
    {
        if(sync)
        {
            listeners.AddThreadSafe(listener);
        }
        else
        {
            listeners.Add(listener);
        }
    }

    @Keep
    public void RemoveListener(ICommunicator listener)
    {
        listeners.Remove(listener);
    }

    /**
     * Receives one device-id source: Android ID from the constructor, IMEI from the phone-state
     * callbacks, advertising id from AdSystem. It copies the id into Device fields and default
     * data, then decides whether the device id is resolved, announces it and replays a deferred
     * Start.
     */
    private void NewDeviceIdGenerated(@Nullable String deviceId, @NonNull DeviceIdFlag flag)
    {
        String stashedDid = GetDeviceIdFromStash();
        long stashedDidType = GetDeviceIdTypeFromStash();
        boolean isSameTypeAsStashed = flag.value() == stashedDidType;

        // A null id from the same source that was stashed reuses the stashed value. If the stash
        // holds type 0x01 with a saved id and the IMEI callback brings null, the saved id is used.
        if (stashedDidType != DeviceIdFlag.DEVICE_ID_NONE.value() && !stashedDid.isEmpty() && deviceId == null && isSameTypeAsStashed)
        {
            deviceId = stashedDid;
        }

        boolean initDeviceAndIMEI = false;

        switch(flag)
        {
            case DEVICE_ID_IMEI:
                if(deviceId != null) {
                    Device.IMEI = deviceId;
                    // An IMEI always overwrites DEVICE_ID, while an Android ID fills it only when
                    // empty. The IMEI answer, with or without a value, is always enough to try
                    // resolving.
                    Device.DEVICE_ID = deviceId;

                    JSONObject data = new JSONObject();
                    Utils.JSONPut(data, "did", Device.DEVICE_ID);

                    Request.Data.ApplyDefaultData(data);
                }
                initDeviceAndIMEI = true;
                break;

            case DEVICE_ID_AID:
                if(deviceId != null)
                {
                    Device.ANDROID_ID = deviceId;
                    Device.DEVICE_ID = (Device.DEVICE_ID == null) ? Device.ANDROID_ID : Device.DEVICE_ID;

                    JSONObject data = new JSONObject();
                    Utils.JSONPut(data, "did", Device.DEVICE_ID);
                    Utils.JSONPut(data, "aid", Device.ANDROID_ID);

                    Request.Data.ApplyDefaultData(data);
                }
                // Android ID resolves only after the IMEI callback has arrived, and the
                // advertising id only after both. So on a fresh install the last of the needed
                // answers picks the id.
                initDeviceAndIMEI = DeviceIdFlag.hasFlag(deviceIdStatus, DeviceIdFlag.DEVICE_ID_IMEI);
                break;
            case DEVICE_ID_IDFA:
                if (deviceId != null)
                {
                    Device.ADVERTISING_ID = deviceId;

                    JSONObject data = new JSONObject();
                    Utils.JSONPut(data, "idfa", Device.ADVERTISING_ID);

                    Request.Data.ApplyDefaultData(data);
                }
                if (DeviceIdFlag.hasFlag(deviceIdStatus, DeviceIdFlag.DEVICE_ID_IMEI) &&
                        DeviceIdFlag.hasFlag(deviceIdStatus, DeviceIdFlag.DEVICE_ID_AID))
                {
                    initDeviceAndIMEI = true;
                }
                break;
        }

        // First path: the stashed source equals this flag, so this id becomes the device id and
        // INITIALISED is set. A changed value is stashed again. A null id is stored as "" so
        // deviceId stays non-null.
        long currentFlag = deviceIdType;
        boolean isDeviceIDForCurrentFlag = currentFlag == flag.value();
        boolean gotDeviceID = false;

        if(isDeviceIDForCurrentFlag)
        {
            if(!this.deviceId.equals(deviceId))
            {
                StashDeviceId(deviceId, flag.value());
            }

            this.deviceId = (deviceId != null) ? deviceId : "";
            synchronized(lock)
            {
                moduleStatus.add(ModuleStatus.INITIALISED);
                gotDeviceID = true;
            }
        }

        // Recorded after the checks above, so this call's own bit does not count toward its own
        // readiness test.
        deviceIdStatus |= flag.value();

        boolean initiated = false;
        boolean initialised = false;

        synchronized(lock)
        {
            initiated = moduleStatus.contains(ModuleStatus.INITIATED);

            // Second path, used only when no source was stashed. Set.add returns true just once,
            // so the priority pick below runs at most once and not after the first path already
            // set INITIALISED.
            if (initDeviceAndIMEI && deviceIdType == DeviceIdFlag.DEVICE_ID_NONE.value())
            {
                initialised = moduleStatus.add(ModuleStatus.INITIALISED);
            }
        }

        if(initialised)
        {
            String imei = Device.IMEI;
            String aid = Device.ANDROID_ID;
            String idfa = Device.ADVERTISING_ID;

            // Priority is IMEI, then Android ID, then advertising id. If all three are null,
            // deviceId keeps its earlier value and deviceIdType stays 0, and that pair is stashed.
            if (imei != null)
            {
                this.deviceId = imei;
                this.deviceIdType = DeviceIdFlag.DEVICE_ID_IMEI.value();
            }
            else if (aid != null)
            {
                this.deviceId = aid;
                this.deviceIdType = DeviceIdFlag.DEVICE_ID_AID.value();
            }
            else if (idfa != null)
            {
                this.deviceId = idfa;
                this.deviceIdType = DeviceIdFlag.DEVICE_ID_IDFA.value();
            }

            StashDeviceId(this.deviceId, this.deviceIdType);
            gotDeviceID = true;
        }

        if(gotDeviceID)
        {
            Device.GENERATED_DEVICE_ID = this.deviceId;
            Provider.AnnounceGeneratedDeviceId(this.deviceId);
            
            listeners.ForEach(new Delegates.Action<ICommunicator>()
            {
                @Override
                public void perform(@NonNull ICommunicator value)
                {
                    value.OnCommunicatorDeviceIdLoaded();
                }
            });

            // Start returns early once STARTED, so a later id callback does not start the modules
            // twice.
            if(initiated)
            {
                Start();
            }
        }
    }

    /**
     * Returns "" when AdSystem is gone or no id was saved. StashDeviceId with a null id clears the
     * key, which also reads back as "".
     */
    @NonNull
    private String GetDeviceIdFromStash()
    {
        String storedId = "";
        AdSystem adsystem = adSystem.get();
        if (adsystem == null)
        {
            return storedId;
        }

        SharedPreferences prefs = adsystem.GetActivity().getPreferences(Context.MODE_PRIVATE);
        storedId = prefs.getString("AdSystemDeviceId", "");
        return storedId;
    }

    /**
     * Returns 0 (DEVICE_ID_NONE) when nothing is saved.
     */
    private long GetDeviceIdTypeFromStash()
    {
        long storedType = 0;
        AdSystem adsystem = adSystem.get();
        if (adsystem == null)
        {
            return storedType;
        }

        SharedPreferences prefs = adsystem.GetActivity().getPreferences(Context.MODE_PRIVATE);
        storedType = prefs.getLong("AdSystemDeviceIdType", 0);
        return storedType;
    }

    /**
     * Wall-clock milliseconds when the cached reply was saved, or 0.
     */
    private long GetLastResponseSaveTime()
    {
        long responseSaveTime = 0;
        AdSystem adsystem = adSystem.get();
        if (adsystem == null)
        {
            return responseSaveTime;
        }

        SharedPreferences prefs = adsystem.GetActivity().getPreferences(Context.MODE_PRIVATE);
        responseSaveTime = prefs.getLong("AdSystemResponseSavedOn", 0);
        return responseSaveTime;
    }

    /**
     * The elapsedRealtime value saved with the cached reply, or 0.
     */
    private long GetLastResponseUpdateTime()
    {
        long responseUpdateTime = 0;
        AdSystem adsystem = adSystem.get();
        if (adsystem == null)
        {
            return responseUpdateTime;
        }

        SharedPreferences prefs = adsystem.GetActivity().getPreferences(Context.MODE_PRIVATE);
        responseUpdateTime = prefs.getLong("AdSystemResponseUpTime", 0);
        return responseUpdateTime;
    }

    private void StashDeviceId(@Nullable String deviceId, long deviceIdType)
    {
        AdSystem adsystem = adSystem.get();
        if(adsystem == null) return;

        // Written under lock, like the reply cache, so the id and its type are edited together.
        synchronized(lock)
        {
            SharedPreferences prefs = adsystem.GetActivity().getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("AdSystemDeviceId", deviceId);
            editor.putLong("AdSystemDeviceIdType", deviceIdType);
            editor.apply();
        }
    }

    /**
     * Runs on an executor thread from AddRefreshTask. It first cancels when offline, then waits
     * out a pause, then gathers every module's query and sends it with a fresh index.
     */
    @SuppressLint("UseSparseArrays")
    private void RefreshSession()
    {
        boolean cancel = false;

        synchronized(lock)
        {
            // An offline refresh sets CANCELED_REFRESH and fails with index 0 and no retry. The
            // next refresh comes from OnConnect when connectivity returns.
            if(!moduleStatus.contains(ModuleStatus.HAS_INTERNET_CONNECTION))
            {
                if(LogLevelEnabled(Parameters.ELogLevels.ALL))
                {
                    Log.d(TAG, "Cancel session: No internet connection!");
                }

                moduleStatus.add(ModuleStatus.CANCELED_REFRESH);

                cancel = true;
            }
        }

        if(cancel)
        {
            RefreshFail(0, false);
            return;
        }

        // Wait while the activity is paused; OnStart wakes this up
        synchronized(lock)
        {
            // A while loop, so spurious wakeups and interrupts both lead back to checking PAUSED.
            while(moduleStatus.contains(ModuleStatus.PAUSED))
            {
                try
                {
                    lock.wait();
                }
                catch (InterruptedException ignored) {}
            }
        }

        final int refreshIndex = ++nextRefreshIndex;
        final boolean isTestMode = IsTestMode();

        // All modules write into one shared JSON object, tagged with the same refreshIndex that
        // later comes back as the session's extra.
        final JSONObject values = new JSONObject();
        Utils.ForEach(new ArrayList<>(modules), new Utils.SimpleAction<Module>()
        {
            @Override
            public void simplePerform(Module value)
            {
                value.BuildRefreshQuery(refreshIndex, values, isTestMode);
            }
        });

        AddTestModeParametersToRequest(values);
        Utils.JSONPut(values, "cm", "ss");
        session.Request(new Request.Data(values), refreshIndex);
    }

    /**
     * Listeners always hear of the failure. Modules are told only for a real request index, and a
     * retry is queued after 60 seconds only when retry is true.
     */
    private void RefreshFail(final int index, boolean retry)
    {
        listeners.ForEach(new Delegates.Action<ICommunicator>()
        {
            @Override
            public void perform(@NonNull ICommunicator value)
            {
                value.OnCommunicatorResponseReceiveFailed();
            }
        });

        if(index != 0)
        {
            Utils.ForEach(new ArrayList<>(modules), new Utils.SimpleAction<Module>()
            {
                @Override
                public void simplePerform(Module value)
                {
                    value.RefreshFailed(index);
                }
            });
        }

        if(retry)
            AddRefreshTask(60, false, true);
    }

    @CheckResult
    public boolean HasFocus()
    {
        synchronized(lock)
        {
            return !moduleStatus.contains(ModuleStatus.PAUSED);
        }
    }

    /**
     * Delays here are in milliseconds, unlike AddRefreshTask's seconds. Exceptions are caught so
     * they only produce a log at DETAILED level. After shutdown the task is dropped without
     * notice.
     */
    public void PushTask(@NonNull final Runnable task, long after)
    {
        if(executor.isShutdown())
            return;

        executor.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    task.run();
                }
                catch (Throwable ex)
                {
                    if(LogLevelEnabled(Parameters.ELogLevels.DETAILED))
                    {
                        Log.e(TAG, "Exception while performing task");
                        ex.printStackTrace();
                    }
                }
            }
        }, after, TimeUnit.MILLISECONDS);
    }

    /**
     * A new module gets the current language at once. If the session already started, it is
     * started and fed the cached reply, which is null when nothing was cached.
     */
    public void SetModule(@NonNull final Module module)
    {
        modules.add(new WeakReference<>(module));

        if(LogLevelEnabled(Parameters.ELogLevels.ALL))
        {
            Log.d(TAG, module.GetName() + " module now connected to AdSystem");
        }

        module.OnLanguageChanged((String)parameters.get(Parameters.EKey.COMMUNICATOR_LANGUAGE));

        boolean started = false;
        synchronized(lock)
        {
            started = moduleStatus.contains(ModuleStatus.STARTED);
        }

        if(started)
        {
            module.Start();
            module.RefreshFromCache(GetLastResponseJson(), GetLastResponseSaveTime(), GetLastResponseUpdateTime());
        }
    }

    /**
     * Compares by identity and removes only the first match, holding the list's monitor while
     * indexing.
     */
    public void RemoveModule(@NonNull Module module)
    {
        synchronized(modules)
        {
            for(int i = 0; i < modules.size(); i++)
            {
                Module m = modules.get(i).get();
                if(m != module)
                    continue;

                modules.remove(i);

                if(LogLevelEnabled(Parameters.ELogLevels.ALL))
                {
                    Log.w(TAG, module.GetName() + " module now disconnected from AdSystem");
                }

                break;
            }
        }
    }

    /**
     * Limits queued refreshes. queue=false schedules only when refreshTaskCount is 0, and
     * queue=true when it is at most 1. Example: with one task counted, a reply's
     * AddRefreshTask(60, false, true) passes (1 > 1 is false) and the count becomes 2. ignoreCount
     * bypasses the limit but still counts the task.
     */
    private void AddRefreshTask(long delay, boolean ignoreCount, boolean queue)
    {
        synchronized(lock)
        {
            if(!ignoreCount && refreshTaskCount > (queue ? 1 : 0))
                return;

            refreshTaskCount++;
        }

        if(executor.isShutdown())
            return;

        executor.schedule(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    RefreshSession();
                }
                catch (Throwable ex)
                {
                    if(LogLevelEnabled(Parameters.ELogLevels.DETAILED))
                    {
                        Log.e(TAG, "Exception while performing task");
                        ex.printStackTrace();
                    }
                }

                // Decremented after RefreshSession returns or throws, freeing the slot for the
                // next AddRefreshTask. The schedule delay is in seconds.
                synchronized(lock)
                {
                    refreshTaskCount--;
                }
            }
        }, delay, TimeUnit.SECONDS);
    }

    /**
     * Reads the active network from ConnectivityManager. It calls OnConnect or OnDisconnect only
     * when the HAS_INTERNET_CONNECTION flag actually flips.
     */
    private void UpdateNetworkStatus()
    {
        AdSystem adsystem = adSystem.get();
        if(adsystem == null) return;

        boolean connected = false;
        ConnectivityManager cm = (ConnectivityManager)adsystem.GetActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if(info != null && info.isConnected())
        {
            connected = true;
        }

        boolean statusChanged = false;

        synchronized(lock)
        {
            if(connected)
            {
                statusChanged = moduleStatus.add(ModuleStatus.HAS_INTERNET_CONNECTION);
            }
            else
            {
                statusChanged = moduleStatus.remove(ModuleStatus.HAS_INTERNET_CONNECTION);
            }
        }

        if(statusChanged)
        {
            boolean changeEvent = false;
            synchronized(lock)
            {
                changeEvent = moduleStatus.contains(ModuleStatus.HAS_INTERNET_CONNECTION);
            }

            if(changeEvent)
            {
                OnConnect();
            }
            else
            {
                OnDisconnect();
            }
        }
    }

    private void RegisterNetworkStatusListener()
    {
        synchronized(lock)
        {
            // EnumSet.add returns false when the flag is already set, which makes registration
            // idempotent. Remove does the same for unregistering.
            if(!moduleStatus.add(ModuleStatus.REGISTERED_TO_NETWORK_LISTENER))
            {
                return;
            }
        }

        if(LogLevelEnabled(Parameters.ELogLevels.ALL))
        {
            Log.d(TAG, "Registering network status listener!");
        }

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        AdSystem adsystem = adSystem.get();
        if(adsystem == null) return;

        adsystem.GetActivity().registerReceiver(networkStateReceiver, intentFilter);
    }

    private void UnregisterNetworkStatusListener()
    {
        synchronized(lock)
        {
            if(!moduleStatus.remove(ModuleStatus.REGISTERED_TO_NETWORK_LISTENER))
            {
                return;
            }
        }

        if(LogLevelEnabled(Parameters.ELogLevels.ALL))
        {
            Log.d(TAG, "Unregistering network status listener!");
        }

        AdSystem adsystem = adSystem.get();
        if(adsystem == null) return;

        try
        {
            // unregisterReceiver throws IllegalArgumentException for a receiver the context does
            // not hold. It is caught and logged.
            adsystem.GetActivity().unregisterReceiver(networkStateReceiver);
        }
        catch(IllegalArgumentException iae)
        {
            Log.e(TAG, "Exception while unregistering network status listener: Listener wasn't registered before!");
        }
    }

    private void OnConnect()
    {
        if(LogLevelEnabled(Parameters.ELogLevels.ALL))
        {
            Log.d(TAG, "Connected to internet!");
        }

        boolean resume = false;

        synchronized(lock)
        {
            // Restarts refreshing only when a refresh was skipped for lack of connection.
            // Otherwise the existing schedule carries on.
            resume = moduleStatus.remove(ModuleStatus.CANCELED_REFRESH);
        }

        if(resume)
        {
            if(LogLevelEnabled(Parameters.ELogLevels.ALL))
            {
                Log.d(TAG, "Restarting session: Internet connection restored!");
            }

            AddRefreshTask(0, false, false);
        }
    }

    private void OnDisconnect()
    {
        if(LogLevelEnabled(Parameters.ELogLevels.ALL))
        {
            Log.d(TAG, "Lost connection!");
        }
    }

    /**
     * Enabled when the level's asInt is no greater than the configured Integer. A missing or
     * non-Integer setting compares against NONE instead.
     */
    @CheckResult
    public boolean LogLevelEnabled(@NonNull Parameters.ELogLevels level)
    {
        Object value = parameters.get(Parameters.EKey.ADSYSTEM_LOG_LEVEL);
        if(value == null || !(value instanceof Integer))
        {
            return level.asInt() <= Parameters.ELogLevels.NONE.asInt();
        }

        return level.asInt() <= (int)value;
    }

    @CheckResult
    @NonNull
    public Connection DefaultConnection()
    {
        return connection;
    }

    /**
     * Forwards to AdSystem, and does nothing when AdSystem is gone.
     */
    private void AddCallback(Runnable callback)
    {
        AdSystem adsystem = adSystem.get();
        if(adsystem == null) return;

        adsystem.AddCallback(callback);
    }

    /**
     * Builds a new list from the "DeviceApps" array, where each entry becomes its string form or
     * "" when absent. A null response or missing array yields an empty list, clearing the previous
     * one.
     */
    private void UpdateTriedObvovelGames(@Nullable JSONObject response)
    {
        List<String> newTriedGames = new ArrayList<>();

        if (response != null)
        {
            JSONArray deviceApps = response.optJSONArray("DeviceApps");
            if (deviceApps != null)
            {
                for (int i = 0; i < deviceApps.length(); ++i)
                {
                    newTriedGames.add(deviceApps.optString(i, ""));
                }
            }
        }

        synchronized (triedObvovelGamesLock)
        {
            triedObvovelGames = newTriedGames;
        }
    }

    /**
     * Test mode follows only the presence of a "TestMode" key, not its value. IsTestMode re-enters
     * the same lock, which Java monitors allow. Listeners are called outside the lock and only
     * when the state changes.
     */
    private void UpdateTestModeStatus(@NonNull JSONObject json)
    {
        boolean oldTestModeEnabledStatus;
        boolean newTestModeStatus;
        synchronized (lock)
        {
            oldTestModeEnabledStatus = IsTestMode();
            
            if (json.has("TestMode"))
            {
                moduleStatus.add(ModuleStatus.TEST_MODE);
            }
            else
            {
                moduleStatus.remove(ModuleStatus.TEST_MODE);
            }

            newTestModeStatus = IsTestMode();
        }

        if (oldTestModeEnabledStatus != newTestModeStatus)
        {
            listeners.ForEach(new Delegates.Action<ICommunicator>()
            {
                @Override
                public void perform(@NonNull ICommunicator value)
                {
                    value.OnTestModeChanged(newTestModeStatus);
                }
            });
        }
    }

    /**
     * In test mode each refresh query also carries external SDK versions and the player id.
     */
    private void AddTestModeParametersToRequest(@NonNull JSONObject json)
    {
        if (IsTestMode())
        {
            AddExternalSdkVersionsToRequest(json);
            AddPlayerIdToRequest(json);
        }
    }

    private void AddExternalSdkVersionsToRequest(@NonNull JSONObject json)
    {
        JSONObject versions = new JSONObject();

        // Falls back to "-" when the properties have no version entry. The result is cached in the
        // field, so the file is read only on the first call.
        String firebaseAnalyticsVersion = "-";
        if (this.firebaseAnalyticsVersion == null)
        {
            Properties versionProperties = Utils.ReadPropertiesFile("firebase-analytics.properties");
            this.firebaseAnalyticsVersion = versionProperties.getProperty("version", firebaseAnalyticsVersion);
        }
        firebaseAnalyticsVersion = this.firebaseAnalyticsVersion;
        Utils.JSONPut(versions, "Firebase Analytics", firebaseAnalyticsVersion);

        Class facebookSdkClass = null;
        try
        {
            facebookSdkClass = Class.forName("com.facebook.FacebookSdk");
        } 
        catch(Exception ignored) {}

        // "-" means the Facebook SDK class is absent. "Unknown" means it exists but getSdkVersion
        // could not be called or returned null.
        String facebookSdkVersion = "-";
        if (facebookSdkClass != null)
        {
            facebookSdkVersion = "Unknown";
            try
            {
                Method sdkVersionMethod = facebookSdkClass.getMethod("getSdkVersion");
                String sdkVersion = (String)sdkVersionMethod.invoke(null);
                if (sdkVersion != null)
                {
                    facebookSdkVersion = sdkVersion;
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        Utils.JSONPut(versions, "Facebook", facebookSdkVersion);

        Utils.JSONPut(json, "External SDK versions", versions);
    }

    private void AddPlayerIdToRequest(@NonNull JSONObject json)
    {
        String playerId = AdSystem.GetInstance().GetPlayerId();
        // A null player id is sent as "-".
        Utils.JSONPut(json, "Player ID", (playerId == null) ? "-" : playerId);
    }
}

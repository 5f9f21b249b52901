/*
 * Bridges one Android activity and a native library through static methods: lifecycle hooks start
 * the shared state, getters report device, app and identifier values, and background jobs report
 * back through the native callbacks declared at the end. OnCreate must run first; until then, and
 * again after OnDestroy clears the activity, most methods log a warning and return an empty or
 * default value. Downloads, connection checks and file hashing run on fixed thread pools, and
 * their results return through RunOnMainThread or straight from the worker thread. Notification
 * taps and deep links from intents are stored or held back until native code is ready. The
 * identifier lookups reach optional Play services and attribution libraries by reflection, so the
 * code builds without them.
 */
package com.obvovel.gcs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**@cond HIDDEN*/
@SuppressWarnings("unused")
public class Utils {
    private final static String TAG = "GCSUtils";

    /**
     * These codes reach native code as the error argument of OnFail, so changing a value changes
     * what the native side receives. OnDLCDownloadFailed replaces any of them with
     * DLC_ERROR_NO_INTERNET_CONNECTION while the receiver reports no network.
     */
    private static final int DLC_ERROR_NOT_ENOUGH_SPACE = 0;
    private static final int DLC_ERROR_NO_INTERNET_CONNECTION = 1;
    private static final int DLC_ERROR_TIMEOUT = 2;
    private static final int DLC_ERROR_CANNOT_CONNECT = 3;
    private static final int DLC_ERROR_UNRESOLVED_HOST = 4;
    private static final int DLC_ERROR_UNKNOWN = 5;
    private static final int REQUEST_ERROR_NO_INTERNET_CONNECTION = 9;

    /**
     * Timeouts in milliseconds for DownloadFile: 10 s to open the connection and 20 s for each
     * blocking read.
     */
    private static final int CONNECTION_CONNECT_TIMEOUT = 10000;
    private static final int CONNECTION_READ_TIMEOUT = 20000;

    /**
     * Codes returned by GetNetworkType; NETWORK_TYPE_NOT_CONNECTED is also the answer when
     * OnCreate hasn't run yet.
     */
    private static final int NETWORK_TYPE_NOT_CONNECTED = 1;
    private static final int NETWORK_TYPE_WIFI = 2;
    private static final int NETWORK_TYPE_MOBILE = 3;
    private static final int NETWORK_TYPE_OTHER = 4;

    /**
     * Set by OnCreate and cleared by OnDestroy; almost every method checks it for null first and
     * returns a default without doing any work.
     */
    protected static @SuppressLint("StaticFieldLeak") Activity activity;
    /**
     * True from PostRunnable until the posted task starts or RemoveRunnable cancels it;
     * RemoveRunnable uses it to decide whether removeCallbacks is needed.
     */
    private static boolean isPendingRunnable;
    /**
     * Holds the task most recently posted by PostRunnable; the task clears it when it finishes and
     * RemoveRunnable clears it too.
     */
    private static Thread runnable;
    /**
     * Once CancelDownloads sets it, OnDLCDownloadFailed stops reporting failures. Nothing here
     * sets it back to false, so it stays set for the life of the process.
     */
    private static AtomicBoolean downloadsCancelled = new AtomicBoolean(false);
    private static int downloadIndex;
    /**
     * Source of GetFileHashAsync ids; the pre-increment there makes the first id 1.
     */
    private static int dlcCheckIndex = 0;
    /**
     * Background looper thread created in OnCreate and quit in OnDestroy; PostRunnable posts its
     * delayed tasks to it through handler.
     */
    private static HandlerThread handlerThread = null;
    private static Handler handler = null;
    /**
     * Shared by DownloadFile and CheckInternetConnection, so at most four such jobs run at once;
     * with five downloads queued, the fifth starts only when one of the first four returns.
     */
    private static final ExecutorService executorService =
            Executors.newFixedThreadPool(4);
    /**
     * A pool of its own for GetFileHashAsync, so hashing jobs don't queue behind long downloads in
     * executorService.
     */
    private static final ExecutorService fileHashExecutorService =
            Executors.newFixedThreadPool(4);
    /**
     * Registered in OnCreate and unregistered in OnDestroy; the instance is kept so the same
     * object can be unregistered.
     */
    private static NetworkChangeReceiver networkChangeReceiver = null;

    /**
     * Lets the host decide which thread runs the callbacks sent through RunOnMainThread; when one
     * is installed, activity.runOnUiThread is not used.
     */
    public interface RunnableHandler {
        void handle(Runnable runnable);
    }

    /**
     * Set only by the two-argument OnCreate; OnDestroy leaves it in place.
     */
    private static RunnableHandler runnableHandler = null;
    /**
     * These three are written from fetch threads and listener callbacks and read by the getters on
     * any thread. OnCreate resets each to "" before starting the fetches, so a getter returns ""
     * until its fetch stores a value.
     */
    private static final AtomicReference<String> appSetId = new AtomicReference<>();
    private static final AtomicReference<String> advertiserId = new AtomicReference<>();
    private static final AtomicReference<String> adjustAttribution = new AtomicReference<>();
    /**
     * Set by OnInit; OnNewIntent checks it to decide whether a deep link goes straight to native
     * code or is held back.
     */
    private static final AtomicBoolean gcsInitialized = new AtomicBoolean(false);
    
    /**
     * Holds only the latest deep link that arrived before OnInit; a second early link replaces the
     * first, and OnInit delivers whatever is held.
     */
    private static final AtomicReference<String> pendingDeeplinkUrl = new AtomicReference<>(null);

    /**
     * One-time setup for the first activity. The order matters: the activity must be stored before
     * the identifier fetches and OnNewIntent, because each of them returns early while it is null.
     * Native Init runs before the launch intent is handled, and the notification channel is
     * created before any existing notifications are cleared.
     */
    public static void OnCreate(@NonNull Activity _activity) {
        // Later calls are ignored until OnDestroy clears activity, so a recreated activity must go
        // through OnDestroy before its own OnCreate takes effect.
        if (activity != null) {
            Log.w(TAG, "OnCreate already called.");
            return;
        }
        handlerThread = new HandlerThread("GCSBackgroundTaskThreadHandler");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        activity = _activity;
        appSetId.set("");
        advertiserId.set("");
        adjustAttribution.set("");

        // All three return at once: the advertiser id is read on a new thread, the app set id
        // arrives through task listeners, and the attribution data is polled on a thread until it
        // is ready.
        FetchAdvertiserId();
        FetchAppSetId();
        FetchAdjustData();

        // The receiver keeps NetworkChangeReceiver.connected current and reports each change to
        // native code.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkChangeReceiver = new NetworkChangeReceiver();
        activity.registerReceiver(networkChangeReceiver, intentFilter);

        Init(activity);

        // The launch intent takes the same path as later intents: a notification tap is queued and
        // a deep link is delivered or held back.
        OnNewIntent(activity.getIntent());

        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Notification channels exist only from API 26. Missing meta-data makes bundle null,
            // and that exception is printed here, so no channel is created but setup goes on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                    Bundle bundle = applicationInfo.metaData;
                    String channelId = bundle.getString("com.obvovel.gcs.notification_channel_id");
                    String channelName = bundle.getString("com.obvovel.gcs.notification_channel_name");

                    NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);

                    channel.setDescription(bundle.getString("com.obvovel.gcs.notification_channel_description"));

                    notificationManager.createNotificationChannel(channel);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            }
            
            // cancel all existing notifications
            notificationManager.cancelAll();
        }

        // Posted to the UI thread because it may show a dialog; it reads the activity field when
        // it runs, not when it is posted.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = com.obvovel.gcs.Utils.activity;
                try {
                    // Tests the FLAG_DEBUGGABLE bit of the application flags, so the check below
                    // runs only in debuggable builds.
                    boolean isInDebugMode = (0 != (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
                    
                    Log.e(TAG, "Utils. Is application in debug mode:" + isInDebugMode);
                    
                    ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                    Bundle bundle = applicationInfo.metaData;
                    // No meta-data, or no such key, gives "" and skips the check.
                    String notificationActivityClassName = (bundle == null) ? "" : bundle.getString("com.obvovel.gcs.notification_activity", "");
                    
                    if (notificationActivityClassName.length() > 0 && isInDebugMode) {
                        PackageManager packageManager = activity.getPackageManager();
                        try {
                            // Resolves the configured class name inside this package; when it
                            // can't be resolved, a dialog shows the name that failed.
                            ActivityInfo activityInfo = packageManager.getActivityInfo(new ComponentName(activity.getApplicationContext()
                                    .getPackageName(), notificationActivityClassName), 0);
                            Log.e(TAG, "Activity name resolved for notifications:" + activityInfo.name);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            
                            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                            alertDialog.setTitle("Wrong activity set for notifications");
                            alertDialog.setMessage(notificationActivityClassName);
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                            alertDialog.show();
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * The handler is stored before OnCreate runs, and it is stored even when OnCreate ignores the
     * call because an activity is already set.
     */
    public static void OnCreate(@NonNull Activity _activity, @NonNull RunnableHandler _runnableHandler) {
        runnableHandler = _runnableHandler;
        OnCreate(_activity);
    }

    /**
     * Handles an intent in two independent parts: the "notification" extras bundle is turned into
     * a queued record and its notification is cancelled by id, then the intent's data URI is
     * treated as a deep link.
     */
    public static void OnNewIntent(@NonNull Intent intent) {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }

        Bundle notification = intent.getBundleExtra("notification");
        
        if (notification != null) {
            String action = intent.getAction();
            String message = notification.getString("message");
            boolean local = notification.getBoolean("local", false);

            // A record is stored only when both the intent action and the message exist;
            // cancelling by id below does not depend on this.
            if (action != null && message != null) {
                Context contextActivity = activity.getApplicationContext();
                // Uses the application-wide "GCS::SHARED" preferences that
                // CheckPushNotificationActions reads, not the per-activity preferences that
                // SaveCache uses.
                SharedPreferences sharedPreferences = contextActivity.getSharedPreferences("GCS::SHARED", Context.MODE_PRIVATE);
                String jsonString = sharedPreferences.getString("NOTIFICATIONS", "[]");

                try {
                    JSONArray jsonArray;
                    // A stored value that isn't a JSON array is replaced by a new list, and
                    // whatever it held is dropped.
                    try {
                        jsonArray = new JSONArray(jsonString);
                    } catch(Exception e) {
                        jsonArray = new JSONArray();
                    }
                    // Each record keeps message, action and local; CheckPushNotificationActions
                    // reads these same keys.
                    final JSONObject jsonObject = new JSONObject();
                    jsonObject.put("message", message);
                    jsonObject.put("action", action);
                    jsonObject.put("local", local);
                    jsonArray.put(jsonObject);

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("NOTIFICATIONS", jsonArray.toString());
                    // apply() writes to disk asynchronously, but later reads in this process see
                    // the new value at once.
                    editor.apply();
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }

            // The default -1 means no id was sent and nothing is cancelled; an id of 0 is
            // cancelled.
            int id = notification.getInt("id", -1);
            if (id >= 0) {
                NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

                if (notificationManager != null) {
                    notificationManager.cancel(id);
                }
            }
        }
        
        Uri deepLinkUri = intent.getData();
        if (deepLinkUri != null) {
            String deepLinkUrl = deepLinkUri.toString();
            
            // A link that arrives before OnInit is held in pendingDeeplinkUrl; one that arrives
            // after is delivered at once, and any held link is cleared so it isn't sent later.
            if (gcsInitialized.get()) {
                pendingDeeplinkUrl.set(null);
                CheckDeepLinkUrl(deepLinkUrl);
            } else {
                pendingDeeplinkUrl.set(deepLinkUrl);
            }
        }
    }

    /**
     * Tears down what OnCreate set up. After it returns, activity is null, so most methods turn
     * into logged no-ops and a new OnCreate is accepted.
     */
    public static void OnDestroy() {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }

        if (handlerThread != null) {
            // Quitting the looper drops messages not yet handled, so a delayed task from
            // PostRunnable that hasn't started never runs.
            handlerThread.quit();
            handlerThread = null;
        }

        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that isn't
            // registered; it is printed so teardown can finish.
            activity.unregisterReceiver(networkChangeReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        networkChangeReceiver = null;
        activity = null;
    }

    /**
     * Called once native code is ready. getAndSet takes the held link and clears it in one step,
     * so from here it is delivered at most once.
     */
    public static void OnInit() {
        gcsInitialized.set(true);

        String pendingUrl = pendingDeeplinkUrl.getAndSet(null);
        if (pendingUrl != null) {
            CheckDeepLinkUrl(pendingUrl);
        }
    }

    /**
     * Opens the URL with an ACTION_VIEW intent; when no installed app can handle it, the call does
     * nothing.
     */
    public static void OpenUrl(@NonNull String url) {
        if (activity == null) {
            Log.w(TAG, "OpenUrl: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    /**
     * True when at least one activity resolves an ACTION_VIEW intent for the URL; a parse or query
     * failure is printed and gives false.
     */
    public static boolean CanOpenUrl(@NonNull String url) {
        if (activity == null) {
            Log.w(TAG, "CanOpenUrl: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return false;
        }
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            return !activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The three notification methods hand off to the LocalNotifications instance for the current
     * activity once OnCreate has run; before that they only log a warning.
     */
    public static void ScheduleLocalNotification(@NonNull String message, long date) {
        if (activity == null) {
            Log.w(TAG, "ScheduleLocalNotification: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }
        LocalNotifications.GetInstance(activity).ScheduleLocalNotification(message, date);
    }

    public static void ScheduleLocalNotification(@NonNull String title, @NonNull String message, @NonNull String id, long date, @NonNull String description) {
        if (activity == null) {
            Log.w(TAG, "ScheduleLocalNotification: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }
        LocalNotifications.GetInstance(activity).ScheduleLocalNotification(title, message, id, date, description);
    }

    public static void DismissAllLocalNotifications() {
        if (activity == null) {
            Log.w(TAG, "DismissAllLocalNotifications: Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }
        LocalNotifications.GetInstance(activity).DismissAllLocalNotifications();
    }

    /**
     * activity.getPreferences uses a preferences file tied to the activity class, so SaveCache,
     * LoadCache and RemoveCache share data only while the same activity class is passed to
     * OnCreate.
     */
    public static void SaveCache(@NonNull String key, @NonNull String value) {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * A missing key and a key saved as "" both return "", as does any call before OnCreate.
     */
    public static @NonNull String LoadCache(@NonNull String key) {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return "";
        }
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        return sharedPref.getString(key, "");
    }

    public static void RemoveCache(@NonNull String key) {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(key);
        editor.apply();

    }

    /**
     * Returns the manifest versionName, or "" when the package lookup fails.
     */
    public static @NonNull String GetVersion() {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return "";
        }
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return packageInfo.versionName;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * -1 is the answer both before OnCreate and when the package lookup fails, so it never matches
     * a real build number.
     */
    public static int GetBuild() {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return -1;
        }
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static @NonNull String GetDeviceModel() {
        return Build.MODEL;
    }

    public static @NonNull String GetDeviceOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Uses the mobile network's country code upper-cased, so "us" becomes "US". An empty code, a
     * missing service or any exception, including a null activity, falls back to the default
     * locale's country, which may itself be "".
     */
    public static @NonNull String GetDeviceRegion() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                String networkCountryIso = telephonyManager.getNetworkCountryIso();
                if (networkCountryIso.length() > 0) {
                    return networkCountryIso.toUpperCase();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return Locale.getDefault().getCountry().toUpperCase();
    }

    /**
     * Returns the same Settings.Secure.ANDROID_ID value as GetAndroidID; a null activity throws
     * inside the try and gives "".
     */
    @SuppressLint("HardwareIds")
    public static @NonNull String GetDeviceIdentifier() {
        try {
            return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    @SuppressLint("HardwareIds")
    public static @NonNull String GetCertificateHash() {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return "";
        }
        try {
            // GET_SIGNATURES fills info.signatures; every failure path logs the exception and
            // returns "".
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                // Only the first signing certificate is hashed, using SHA-1 (20 bytes, 28 Base64
                // characters). Base64.DEFAULT's line breaks are stripped here. With no signatures,
                // the result is "".
                return (new String(Base64.encode(messageDigest.digest(), Base64.DEFAULT))).replaceAll("[\\n\\t ]", "");
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e("name not found", e.toString());
        }
        catch (NoSuchAlgorithmException e) {
            Log.e("no such an algorithm", e.toString());
        }
        catch (Exception e) {
            Log.e("exception", e.toString());
        }
        return "";
    }

    @SuppressLint("HardwareIds")
    public static @NonNull String GetAndroidID() {
        try {
            // SSAID
            return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (Exception e) {
            Log.e(TAG, "GetAndroidID error");
            e.printStackTrace();
        }

        return "";
    }

    /**
     * These three getters only read what the fetches stored and never wait, so a call soon after
     * OnCreate may still get "".
     */
    public static @NonNull String GetAdvertiserID() {
        return advertiserId.get();
    }

    public static @NonNull String GetAppSetID() {
        return appSetId.get();
    }

    public static @NonNull String GetAdjustAttribution() {
        return adjustAttribution.get();
    }

    public static @NonNull String GetDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static @NonNull String GetPackageName() {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return "";
        }
        return activity.getPackageName();
    }

    /**
     * Reads the file at the root folder plus path and returns its MD5 as 32 lowercase hex
     * characters. A missing or unreadable file gives "", since success is set only after the
     * digest is built.
     */
    @NonNull
    public static String GetFileHash(@NonNull String path) {
        InputStream is = null;
        String fileHash = "";
        boolean success = false;
        try
        {
            is = new FileInputStream(GetPathToRootFolder() + path);
            byte[] buf = new byte[8192];
            int result = 0;
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Reads 8 KB at a time until read returns -1; only the count actually read goes into
            // the digest, so a short last chunk isn't padded with stale buffer bytes.
            while (result != -1) {
                result = is.read(buf);
                if (result > 0) {
                    digest.update(buf, 0, result);
                }
            }
            fileHash = ConvertHashToString(digest.digest());
            success = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return success ? fileHash : "";
    }

    /**
     * Returns an id at once and delivers the hash later through OnCalculatedHash with the same id,
     * so native code can match results that finish out of order. The counter is a plain int, so
     * ids are unique only when calls come from a single thread.
     */
    public static int GetFileHashAsync(@NonNull final String _path) {
        final int index = ++dlcCheckIndex;
        fileHashExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                String hash = GetFileHash(_path);
                // Runs on a hashing pool thread, not through RunOnMainThread; a failed hash
                // arrives as "".
                OnCalculatedHash(index, hash);
            }
        });
        return index;
    }

    @NonNull
    public final static String GetDataHash(byte[] data)
    {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
        digest.update(data);
        return AsHex(digest.digest());
    }

    /**
     * File.mkdirs returns true only when it created the folder, so an existing folder gives false.
     */
    static public boolean MakeDir(String _path) {
        File folder = new File(_path);
        return folder.mkdirs();
    }

    @NonNull
    private static String ConvertHashToString(@NonNull final byte[] byteData) {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte reg : byteData) {
            stringBuilder.append(Integer.toString((reg & 0xff) + 0x100, 16).substring(1));
        }

        return stringBuilder.toString();
    }

    /**
     * Downloads on the shared pool into path + ".tmp" under the root folder and resumes an
     * existing .tmp with a Range request. On success the .tmp replaces the target and OnFinish is
     * posted to the main thread. Progress goes to OnRegisterProgress straight from the worker
     * thread, and every failure goes through OnDLCDownloadFailed, tagged with index so the
     * listener can tell calls apart.
     */
    static public void DownloadFile(final long _listener, @NonNull final String _url, @NonNull final  String _path, @NonNull final String _player, int ignored1, final int index) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                String path;
                try {
                    // Creates the parent folders first; any exception here, such as a path with no
                    // parent, is reported as DLC_ERROR_UNKNOWN before a connection is made.
                    path = GetPathToRootFolder() + _path;
                    File file = new File(path);
                    File fileDir = file.getParentFile();
                    fileDir.mkdirs();
                } catch (Exception e) {
                    OnDLCDownloadFailed(_listener, index, DLC_ERROR_UNKNOWN);
                    return;
                }

                // Only the SocketException branch sets fail back to true; every other exit returns
                // from inside the loop, so failCount = 3 allows at most three attempts.
                boolean fail = true;
                int failCount = 3;
                while (fail) {
                    fail = false;
                    File pathTempFile = null;
                    InputStream local = null;
                    FileOutputStream localStream = null;
                    try {
                        pathTempFile = new File(path + ".tmp");
                        boolean isFileExists;
                        try {
                            isFileExists = pathTempFile.exists();
                        } catch (Exception e) {
                            e.printStackTrace();
                            isFileExists = false;
                        }

                        // The resume offset is the size of the .tmp already on disk: with 4096
                        // bytes present, the request asks for "bytes=4096-".
                        long startDownloadSize = 0;
                        if (isFileExists) {
                            startDownloadSize = pathTempFile.length();
                        }

                        HttpURLConnection con = (HttpURLConnection) new URL(_url).openConnection();

                        con.setUseCaches(false);
                        con.setConnectTimeout(CONNECTION_CONNECT_TIMEOUT);
                        con.setReadTimeout(CONNECTION_READ_TIMEOUT);
                        if (isFileExists) {
                            con.setRequestProperty("Range", "bytes=" + startDownloadSize + "-");
                        }
                        // The Player header carries _player on every attempt, including resumed
                        // ones.
                        con.setRequestProperty("Player", _player);

                        con.connect();

                        int code = con.getResponseCode();

                        // Any status other than 200 or 206 ends the download without a retry; 408
                        // and 504 are reported as timeouts.
                        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                            if (code == HttpURLConnection.HTTP_CLIENT_TIMEOUT || code == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                                OnDLCDownloadFailed(_listener, index, DLC_ERROR_TIMEOUT);
                            }
                            else {
                                // A 416 means the .tmp file can't be resumed, so the next try
                                // starts over.
                                if (code == 416)
                                    pathTempFile.delete();
                                OnDLCDownloadFailed(_listener, index, DLC_ERROR_UNKNOWN);
                            }
                            return;
                        }

                        // A 200 reply ignores the range and sends the whole file, which replaces
                        // the .tmp file.
                        if (code == HttpURLConnection.HTTP_OK)
                            startDownloadSize = 0;

                        // For a 206 reply Content-Length counts only the remaining bytes, so the
                        // total is offset plus length: 4096 on disk and a length of 6000 give
                        // 10096. Without the header the total stays equal to the offset.
                        long fullSize = startDownloadSize;
                        String length = con.getHeaderField("Content-Length");
                        if (length != null && length.length() > 0) {
                            fullSize += Long.parseLong(length);
                        }

                        local = con.getInputStream();
                        // Append mode matches a 206 reply to the Range request above; otherwise
                        // the file is truncated.
                        localStream = new FileOutputStream(path + ".tmp", code == HttpURLConnection.HTTP_PARTIAL);
                        int bytesRead;
                        byte buffer[] = new byte[8192];
                        boolean good = true;
                        // Each chunk first advances the running count, reports progress, then
                        // writes, so progress counts bytes received rather than bytes stored.
                        while (good) {
                            bytesRead = local.read(buffer);
                            if (bytesRead == -1) {
                                good = false;
                                continue;
                            }
                            startDownloadSize += bytesRead;
                            OnRegisterProgress(_listener, index, startDownloadSize, fullSize);
                            try {
                                localStream.write(buffer, 0, bytesRead);
                                localStream.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                                OnDLCDownloadFailed(_listener, index, DLC_ERROR_NOT_ENOUGH_SPACE);
                                localStream.close();
                                local.close();
                                return;
                            }
                        }
                        localStream.flush();
                        localStream.close();
                        local.close();

                        // The finished .tmp replaces any file already at path, and OnFinish is
                        // posted only after the rename.
                        File pathFile = new File(path);

                        pathFile.delete();
                        File newFile = new File(path + ".tmp");

                        newFile.renameTo(pathFile);

                        RunOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                OnFinish(_listener, index);
                            }
                        });
                        return;
                    } catch (UnknownHostException e) {
                        OnDLCDownloadFailed(_listener, index, DLC_ERROR_UNRESOLVED_HOST);
                        return;
                    } catch (SocketException e) {
                        // only socket errors are retried
                        --failCount;
                        // A 500 ms pause comes before the next attempt. Traced: the first failure
                        // leaves failCount 2, the second 1, and the third 0 with fail false, so
                        // the loop ends and the check below reports DLC_ERROR_UNKNOWN.
                        try {
                            Thread.sleep(500);
                            fail = failCount > 0;
                        } catch (Exception e2) {
                            OnDLCDownloadFailed(_listener, index, DLC_ERROR_UNKNOWN);
                            return;
                        }
                    } catch (SocketTimeoutException e) {
                        OnDLCDownloadFailed(_listener, index, DLC_ERROR_TIMEOUT);
                        return;
                    } catch (IOException e) {
                        OnDLCDownloadFailed(_listener, index, DLC_ERROR_CANNOT_CONNECT);
                        return;
                    } catch (Exception e) {
                        OnDLCDownloadFailed(_listener, index, DLC_ERROR_UNKNOWN);
                        return;
                    } finally {
                        // Runs on every exit, including the returns above; closing streams already
                        // closed above has no effect.
                        try {
                            if (localStream != null)
                                localStream.close();
                            if (local != null)
                                local.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
                // Reached only after the socket retries run out, since every other path returns
                // inside the loop.
                if (failCount <= 0) {
                    OnDLCDownloadFailed(_listener, index, DLC_ERROR_UNKNOWN);
                    return;
                }
            }
        });
    }

    /**
     * Free bytes are available blocks times block size: 1000 blocks of 4096 bytes give 4,096,000.
     * The root folder is measured first, then the data directory, then the system root, each tried
     * when the one before throws IllegalArgumentException.
     */
    public static long GetFreeSpaceOnDevice() {
        StatFs stat;
        try {
            stat = new StatFs(GetPathToRootFolder());
        } catch (IllegalArgumentException ignored) {
            Log.w(TAG, "GetFreeSpaceOnDevice. Failed gettings stats for root folder");
            try {
                stat = new StatFs(Environment.getDataDirectory().getPath());
            }
            catch (IllegalArgumentException ignored1) {
                Log.w(TAG, "GetFreeSpaceOnDevice. Failed gettings stats for data directory");
                stat = new StatFs(Environment.getRootDirectory().getPath());
            }
        }

        return GetAvailableBlocks(stat) * GetBlocksSize(stat);
    }

    public static long GetUpTime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Prefers the app's external files folder and falls back to internal storage when
     * getExternalFilesDir returns null. The result always ends in "/", so callers append relative
     * paths directly: "dlc/a.pak" becomes "<root>/dlc/a.pak".
     */
    public @NonNull static String GetPathToRootFolder() {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return "";
        }

        File root = activity.getExternalFilesDir(null);
        if (root == null) {
            // noinspection ConstantConditions
            root = new File(activity.getFilesDir(), "");
        }
        return root.getAbsolutePath() + "/";
    }

    /**
     * Reports only whether the active network says it is connected; CheckInternetConnection is the
     * call that tests whether servers can be reached.
     */
    public static boolean IsConnectedToInternet() {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            return (info != null && info.isConnected());
        }
        return false;
    }

    /**
     * Maps the connected active network to WIFI, MOBILE or OTHER; no active network, or one not
     * yet connected, gives NOT_CONNECTED.
     */
    public static int GetNetworkType() {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return NETWORK_TYPE_NOT_CONNECTED;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    return NETWORK_TYPE_WIFI;
                }
                if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return NETWORK_TYPE_MOBILE;
                }
                else {
                    Log.w(TAG, "Utils.GetNetworkType got other network type: " + info.getType());
                    return NETWORK_TYPE_OTHER;
                }
            }
        }
        return NETWORK_TYPE_NOT_CONNECTED;
    }

    /**
     * After delay milliseconds, native OnRunnable runs on the background handler thread. The
     * activity check also ensures handler exists, since OnCreate creates both.
     */
    public static void PostRunnable(int delay)
    {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }
        // This Thread is never started. It is only posted to handler as a Runnable, so run()
        // executes on the background handler thread, holding the object's lock so RemoveRunnable
        // can wait for it. Each call overwrites runnable, so RemoveRunnable can reach only the
        // most recent post.
        runnable = new Thread() {
            @Override
            public void run() {
                synchronized (this) {
                    isPendingRunnable = false;
                    OnRunnable();
                    runnable = null;
                }
            }
        };
        // The flag is raised before posting, so a RemoveRunnable right after this call knows the
        // post needs removing.
        isPendingRunnable = true;
        handler.postDelayed(runnable, delay);
    }

    /**
     * Asks the Play services AppSet client for the app set id through reflection. The result
     * arrives through task listeners built as dynamic proxies, because the listener interfaces
     * can't be named at compile time. A missing library or any reflection failure leaves the id at
     * "".
     */
    private static void FetchAppSetId() {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            appSetId.set("");
            return;
        }

        try {
            Class<?> appSetClass = Class.forName("com.google.android.gms.appset.AppSet");
            Method getClientMethod = appSetClass.getMethod("getClient", Context.class);
            Object client = getClientMethod.invoke(null, activity);

            // getAppSetIdInfo returns a task, and the listener methods are looked up on that
            // object's runtime class.
            Method getAppSetIdInfoMethod = client.getClass().getMethod("getAppSetIdInfo");
            Object appSetIdInfo = getAppSetIdInfoMethod.invoke(client);

            Class<?> appSetIdInfoClass = appSetIdInfo.getClass();
            Method addOnSuccessListenerMethod = appSetIdInfoClass.getMethod("addOnSuccessListener", Class.forName("com.google.android.gms.tasks.OnSuccessListener"));
            Method addOnFailureListenerMethod = appSetIdInfoClass.getMethod("addOnFailureListener", Class.forName("com.google.android.gms.tasks.OnFailureListener"));
            Method addOnCanceledListenerMethod = appSetIdInfoClass.getMethod("addOnCanceledListener", Class.forName("com.google.android.gms.tasks.OnCanceledListener"));

            Class<?> onSuccessListenerClass = Class.forName("com.google.android.gms.tasks.OnSuccessListener");
            Object successListener = Proxy.newProxyInstance(
                    onSuccessListenerClass.getClassLoader(),
                    new Class[]{onSuccessListenerClass},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if (method.getName().equals("onSuccess")) {
                                try {
                                    Method getIdMethod = Class.forName("com.google.android.gms.appset.AppSetIdInfo").getMethod("getId");
                                    // The success argument is the AppSetIdInfo, whose getId
                                    // supplies the stored value.
                                    String id = (String) getIdMethod.invoke(args[0]);
                                    appSetId.set(id);
                                } catch (Exception e) {
                                    Log.e(TAG, "FetchAppSetId: onFailedToFetch");
                                    e.printStackTrace();
                                    appSetId.set("");
                                }
                                return 1;
                            }
                            return -1;
                        }
                    }
            );

            Class<?> onFailureListenerClass = Class.forName("com.google.android.gms.tasks.OnFailureListener");
            Object failureListener = Proxy.newProxyInstance(
                    onFailureListenerClass.getClassLoader(),
                    new Class[]{onFailureListenerClass},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if (method.getName().equals("onFailure")) {
                                Log.e(TAG, "FetchAppSetId: onFailure");
                                Exception e = (Exception)args[0];
                                e.printStackTrace();
                                appSetId.set("");
                                return 1;
                            }
                            return -1;
                        }
                    }
            );

            Class<?> onCanceledListenerClass = Class.forName("com.google.android.gms.tasks.OnCanceledListener");
            Object canceledListener = Proxy.newProxyInstance(
                    onCanceledListenerClass.getClassLoader(),
                    new Class[]{onCanceledListenerClass},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if (method.getName().equals("onCanceled")) {
                                Log.e(TAG, "FetchAppSetId: onCancelled");
                                appSetId.set("");
                                return 1;
                            }
                            return -1;
                        }
                    }
            );

            // Listeners are attached only after all three proxies are built, so a failure while
            // building any of them attaches none and leaves the id at "".
            addOnSuccessListenerMethod.invoke(appSetIdInfo, successListener);
            addOnFailureListenerMethod.invoke(appSetIdInfo, failureListener);
            addOnCanceledListenerMethod.invoke(appSetIdInfo, canceledListener);
        } catch (Exception e) {
            appSetId.set("");
        }
    }

    /**
     * Reads the advertising id on a new thread, because getAdvertisingIdInfo must not be called on
     * the main thread. Any failure, including a missing library, stores "".
     */
    private static void FetchAdvertiserId() {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            advertiserId.set("");
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Class<?> advertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                    Method getAdvertisingIdInfo = advertisingIdClientClass.getMethod("getAdvertisingIdInfo", Context.class);
                    Object advertisingIdInfo = getAdvertisingIdInfo.invoke(null, activity);

                    Class<?> infoClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
                    Method getId = infoClass.getMethod("getId");
                    String id = (String) getId.invoke(advertisingIdInfo);
                    advertiserId.set(id);
                }
                catch (Exception e) {
                    advertiserId.set("");
                }
            }
        });

        thread.start();
    }

    /**
     * Reads a public field of the attribution object by name and returns its toString(); a null
     * value or a missing field gives "".
     */
    private static String GetAttributionValue(@NonNull Class<?> adjustAttributionClass, @NonNull Object attribution, @NonNull String name) {
        try {
            final Field trackerTokenField = adjustAttributionClass.getField(name);
            final Object value = trackerTokenField.get(attribution);
            if (value != null) {
                return value.toString();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns true when polling should stop: either the attribution was read and stored, or an
     * exception, such as a missing SDK, stored "". It returns false only while the SDK still gives
     * a null attribution. The stored value is 11 comma-joined fields in fixed order, with the cost
     * amount tenth, so a token "abc" with amount 0.0 and the rest empty gives "abc,,,,,,,,,0.0,".
     */
    private static boolean GetAdjustData() {
        try
        {
            final Class<?> adjustClass = Class.forName("com.adjust.sdk.Adjust");
            final Method getAttributionMethod = adjustClass.getMethod("getAttribution");
            final Object attribution = getAttributionMethod.invoke(null);
            if (attribution != null) {
                final Class<?> adjustAttributionClass = Class.forName("com.adjust.sdk.AdjustAttribution");
                final List<String> resultList = new ArrayList<>();
                String amount;
                try {
                    final Field costAmountField = adjustAttributionClass.getField("costAmount");
                    try {
                        amount = String.valueOf(costAmountField.getDouble(attribution));
                    } catch (IllegalArgumentException e) {
                        // "costAmount" is a boxed Double rather than a primitive double
                        Double value = (Double) costAmountField.get(attribution);
                        if (value != null) {
                            amount = value.isNaN() ? "NaN" : String.valueOf(value);
                        } else {
                            amount = "";
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    amount = "";
                }
                resultList.add(GetAttributionValue(adjustAttributionClass, attribution, "trackerToken"));
                resultList.add(GetAttributionValue(adjustAttributionClass, attribution, "trackerName"));
                resultList.add(GetAttributionValue(adjustAttributionClass, attribution, "network"));
                resultList.add(GetAttributionValue(adjustAttributionClass, attribution, "campaign"));
                resultList.add(GetAttributionValue(adjustAttributionClass, attribution, "adgroup"));
                resultList.add(GetAttributionValue(adjustAttributionClass, attribution, "creative"));
                resultList.add(GetAttributionValue(adjustAttributionClass, attribution, "clickLabel"));
                resultList.add(GetAttributionValue(adjustAttributionClass, attribution, "adid"));
                resultList.add(GetAttributionValue(adjustAttributionClass, attribution, "costType"));
                resultList.add(amount);
                resultList.add(GetAttributionValue(adjustAttributionClass, attribution, "costCurrency"));
                final String result = TextUtils.join(",", resultList);
                adjustAttribution.set(result);
                return true;
            }
        }
        catch (Exception e) {
            adjustAttribution.set("");
            e.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * Polls GetAdjustData every 100 ms on its own thread and calls native OnAdjustDataReceived
     * once, from that thread, when it returns true. isAlive() is true for the thread running the
     * loop, so the loop ends only through the return.
     */
    private static void FetchAdjustData() {
        final Thread thread = new Thread() {
            @Override
            public void run() {
                while (isAlive()) {
                    if (GetAdjustData()) {
                        OnAdjustDataReceived();
                        return;
                    }

                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Writes the high nibble, then the low nibble, of each byte; the do-while runs exactly twice
     * per byte, so 0xA7 gives "a7".
     */
    private static @NonNull String convertToHex(@NonNull byte[] data) {
        StringBuilder buf    = new StringBuilder();
        for (byte byteValue : data) {
            int halfOfByte = (byteValue >>> 4) & 0x0F;
            int twoHalfBytes = 0;
            do {
                if ((0 <= halfOfByte) && (halfOfByte <= 9))
                    buf.append((char) ('0' + halfOfByte));
                else
                    buf.append((char) ('a' + (halfOfByte - 10)));
                halfOfByte = byteValue & 0x0F;
            } while (twoHalfBytes++ < 1);
        }
        return buf.toString();
    }

    /**
     * Pads values below 16 with a leading "0", so 0x0F gives "0f" and 0xA0 gives "a0"; the output
     * is twice the input length.
     */
    private static String AsHex(byte[] buf)
    {
        StringBuilder strbuf = new StringBuilder(buf.length * 2);
        int i;
        for (i = 0; i < buf.length; i++) {
            final int first = buf[i] & 0xFF;
            if (first < 16) {
                strbuf.append("0");
            }
            strbuf.append(Long.toString(first, 16));
        }
        return strbuf.toString();
    }

    /**
     * Cancels the task from PostRunnable if it hasn't started. With wait true, it also blocks
     * until a run already in progress returns, so native state used by OnRunnable can be torn down
     * afterwards.
     */
    static public void RemoveRunnable(boolean wait) {
        Log.d(TAG, "RemoveRunnable: " + wait + "; " + runnable);
        if (runnable != null) {
            if (isPendingRunnable) {
                Log.d(TAG, "RemoveRunnable runnable is pending");
                // removeCallbacks removes the post only if it hasn't started; a task already
                // running is handled by the wait below.
                handler.removeCallbacks(runnable);
                isPendingRunnable = false;
            }
            if (wait) {
                Log.d(TAG, "RemoveRunnable await runnable to end");
                // Taking the lock waits until a run in progress returns; a null means it has.
                final Thread running = runnable;
                if (running != null) {
                    synchronized (running) {
                    }
                }
            }
            runnable = null;
        }
    }

    /**
     * Only failure reports are suppressed: downloads in progress keep running and still report
     * progress and OnFinish. lazySet gives no promise of when other threads see the change.
     */
    static public void CancelDownloads() {
        downloadsCancelled.lazySet(true);
    }

    /**
     * Tries the first _size URLs in order with 5 s timeouts and posts exactly one result: true at
     * the first 200 reply, false when none gives one. Any other status or exception moves on to
     * the next URL, so three URLs where the first times out and the second answers 200 report true
     * after about 5 s.
     */
    public static void CheckInternetConnection(@NonNull final String[] _urls, final int _size) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < _size; ++i) {
                    try{
                        HttpURLConnection urlc = (HttpURLConnection) (new URL(_urls[i]).openConnection());
                        urlc.setRequestProperty("User-Agent", "Test");
                        urlc.setRequestProperty("Connection", "close");
                        urlc.setConnectTimeout(5000);
                        urlc.setReadTimeout(5000);
                        urlc.connect();
                        if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            RunOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    OnInternetConnectionCheck(true);
                                }
                            });
                            return;
                        }
                        else {
                            urlc.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                RunOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        OnInternetConnectionCheck(false);
                    }
                });
            }
        });
    }

    /**
     * Delivers each queued notification record to native code in stored order on the main thread.
     * A stored value that isn't a JSON array is caught by the outer handler, so nothing is
     * delivered and the stored value is left as it is.
     */
    public static void CheckPushNotificationActions() {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }
        Context contextActivity = activity.getApplicationContext();
        final SharedPreferences sharedPreferences = contextActivity.getSharedPreferences("GCS::SHARED", Context.MODE_PRIVATE);
        String jsonString = sharedPreferences.getString("NOTIFICATIONS", "[]");

        try {
            final JSONArray jsonArray = new JSONArray(jsonString);
            // The list is read now, but records are delivered and removed later on the main
            // thread; each removal reads the stored list again rather than this snapshot.
            RunOnMainThread(new Runnable() {
                @Override
                public void run() {
                    for(int i = 0; i < jsonArray.length(); ++i) {
                        JSONObject jsonObject = null;

                        try {
                            // An element that isn't an object is skipped; it is neither delivered
                            // nor removed here.
                            jsonObject = jsonArray.getJSONObject(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (jsonObject != null) {
                            try {
                                // Records stored by OnNewIntent carry no "timestamp" field; for
                                // them the time passed is the delivery time in seconds.
                                OnPushNotificationAction(jsonObject.getString("message").getBytes(StandardCharsets.UTF_8),
                                        jsonObject.getString("action"),
                                        jsonObject.optBoolean("local", false),
                                        jsonObject.optLong("timestamp", (System.currentTimeMillis() / 1000)));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Each delivered record is dropped from the front of the stored
                            // list, so records stored since it was read stay queued. If the list
                            // was already empty, nothing is written.
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            try {
                                JSONArray stored = new JSONArray(sharedPreferences.getString("NOTIFICATIONS", "[]"));
                                stored.remove(0);
                                editor.putString("NOTIFICATIONS", stored.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            editor.apply();
                        }
                    }
                }
            });
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests a Play Integrity token through reflection. The nonce is hashed to 40 SHA-1 hex
     * characters, then Base64-encoded with DEFAULT flags, which gives 56 characters plus a
     * trailing line break. Only a success listener is attached, so a failed request produces no
     * native call, and any exception while setting up is only printed.
     */
    public static void InitGooglePlayIntegrity(String nonce) {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }

        try {
            String hashedNonce = GetDataHash(nonce.getBytes("UTF-8"));
            String base64Nonce = Base64.encodeToString(hashedNonce.getBytes(), Base64.DEFAULT);

            Class<?> integrityManagerFactoryClass = Class.forName("com.google.android.play.core.integrity.IntegrityManagerFactory");
            Method createMethod = integrityManagerFactoryClass.getMethod("create", Context.class);
            Object integrityManager = createMethod.invoke(null, activity.getApplicationContext());

            Class<?> requestClass = Class.forName("com.google.android.play.core.integrity.IntegrityTokenRequest");
            Method builderMethod = requestClass.getMethod("builder");
            Object builder = builderMethod.invoke(null);

            Class<?> builderClass = Class.forName("com.google.android.play.core.integrity.IntegrityTokenRequest$Builder");
            Method setNonceMethod = builderClass.getMethod("setNonce", String.class);
            Method buildMethod = builderClass.getMethod("build");
            setNonceMethod.invoke(builder, base64Nonce);
            Object request = buildMethod.invoke(builder);

            Class<?> integrityManagerClass = Class.forName("com.google.android.play.core.integrity.IntegrityManager");
            Method requestIntegrityTokenMethod = integrityManagerClass.getMethod("requestIntegrityToken", requestClass);
            Object task = requestIntegrityTokenMethod.invoke(integrityManager, request);

            Class<?> onSuccessListenerClass = Class.forName("com.google.android.gms.tasks.OnSuccessListener");
            Method addOnSuccessListenerMethod = task.getClass().getMethod("addOnSuccessListener", onSuccessListenerClass);

            Object successListener = Proxy.newProxyInstance(
                    onSuccessListenerClass.getClassLoader(),
                    new Class<?>[]{onSuccessListenerClass},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if (method.getName().equals("onSuccess")) {
                                try {
                                    Class<?> integrityTokenResponseClass = Class.forName("com.google.android.play.core.integrity.IntegrityTokenResponse");
                                    Method tokenMethod = integrityTokenResponseClass.getMethod("token");
                                    String token = (String) tokenMethod.invoke(args[0]);
                                    OnGooglePlayIntegrityToken(token);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return 1;
                            }
                            return -1;
                        }
                    }
            );

            addOnSuccessListenerMethod.invoke(task, successListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**@cond HIDDEN*/
    private static void OnDLCDownloadFailed(final long _listener, final int _id, final int _errorCode) {
        if (downloadsCancelled.get()) {
            Log.w(TAG, "OnDLCDownloadFailed. Downloads cancelled. Listener will not be called");
            return;
        }
        RunOnMainThread(new Runnable() {
            @Override
            public void run() {
                OnFail(_listener, _id, NetworkChangeReceiver.connected ? _errorCode : DLC_ERROR_NO_INTERNET_CONNECTION);
            }
        });
    }

    private static long GetAvailableBlocks(@NonNull final StatFs _stat) {
        return _stat.getAvailableBlocksLong();
    }

    private static long GetBlocksSize(@NonNull final StatFs _stat) {
        return _stat.getBlockSizeLong();
    }

    /**
     * Before OnCreate or after OnDestroy the runnable is logged and dropped, so results that
     * finish after teardown, such as a completed download, never reach native code.
     */
    public static void RunOnMainThread(@NonNull Runnable runnable) {
        if (activity == null) {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }

        if (runnableHandler != null) {
            runnableHandler.handle(runnable);
        } else {
            activity.runOnUiThread(runnable);
        }
    }
    /**@cond HIDDEN*/
    public static class NetworkChangeReceiver extends BroadcastReceiver {
        /**
         * Starts true, so failures before the first broadcast keep their own error codes.
         */
        public static boolean connected = true;

        @Override
        public void onReceive(final Context _context, final Intent _intent) {
            NetworkInfo activeNetwork = null;
            boolean connected = false;

            ConnectivityManager cm = (ConnectivityManager)
                    _context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm != null) {
                activeNetwork = cm.getActiveNetworkInfo();
            }

            // A missing ConnectivityManager leaves activeNetwork null, which counts as
            // disconnected.
            connected = activeNetwork != null &&
                        activeNetwork.isConnected();

            NetworkChangeReceiver.connected = connected;

            // Native code is told on every broadcast, even when the state hasn't changed; the call
            // goes through RunOnMainThread, so it is dropped while no activity is set.
            if (connected) {
                RunOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        OnInternetConnected();
                    }
                });
            }
            else {
                RunOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        OnInternetDisconnected();
                    }
                });
            }
        }
    }
    /**@endcond*/
    // java -> native
    public static native void Init(Activity activity);
    // java -> native
    public static native void SetRemoteNotificationToken(String token);
    
    /**
     * Called only after OnInit has set gcsInitialized: either straight from OnNewIntent, or from
     * OnInit with the link that was held back.
     */
    public static native void CheckDeepLinkUrl(String url);
    
    // native
    public static native void OnFail(long listener, int index, int error);
    // native
    public static native void OnRunnable();
    // native
    public static native void OnFinish(long listener, int index);
    // native
    public static native void OnRegisterProgress(long listener, int index, long progress, long total);
    // native
    public static native void OnCalculatedHash(int index, String hash);
    // native
    public static native void OnInternetConnected();
    // native
    public static native void OnInternetDisconnected();
    // native
    public static native void OnPushNotificationAction(byte[] data, String action, boolean local, long time);
    // native
    public static native void OnInternetConnectionCheck(boolean isConnected);
    // native
    public static native void OnAdjustDataReceived();
    // native
    public static native void OnGooglePlayIntegrityToken(String token);
    
}
/**@endcond*/

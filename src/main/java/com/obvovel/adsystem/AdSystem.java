/*
 * Holds the single SDK instance that host activities drive through static lifecycle proxies, which
 * forward each event to weakly held listeners and pass any deep link to the Adjust SDK by
 * reflection. The constructor records the activity, sets the static instance, registers default
 * providers and starts device setup, whose callback marks the advertising id as received and
 * notifies listeners. Permission requests run one at a time: a queue-driven handler asks through a
 * retained headless fragment, may show the host's rationale dialog first, and moves to the next
 * queued permission when a result arrives. Depending on the count chosen at creation, callbacks
 * are either queued and drained in batches by ExecuteCallbacks or run at once.
 */
package com.obvovel.adsystem;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.CheckResult;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adjust.sdk.Adjust;

import java.lang.reflect.Method;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;

import org.junit.Assert;

/***
 * Main SDK class.
 * In order to make SDK working properly you must call SDK life-cycle methods via proxy methods.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class AdSystem {
    // Values for the callbacks count given at creation: ALL makes ExecuteCallbacks drain the whole
    // queue, and NONE disables the queue so AddCallback runs each callback at once; a positive
    // number caps how many run per ExecuteCallbacks call.
    public static final int EXECUTE_CALLBACK_ALL = -1, EXECUTE_CALLBACK_NONE = 0;

    /*** Android markets which supported. */
    public enum EMarket {
        /*** Google play market. */
        GOOGLE,
        /*** Amazon app store market. */
        AMAZON
    }

    // Host hook that shows a rationale dialog for a permission; the host must run one of the two
    // runnables, because the request queue only advances when onAccept leads to a result or when
    // onDecline runs.
    public interface PermissionDialogListener {
        void OnRequestPermissionDialog(String permission, Runnable onAccept, Runnable onDecline);
    }

    // Lifecycle and SDK events delivered to listeners added with AddListener; every method has an
    // empty default, so implementers override only what they need.
    public interface IAdSystemNotification {
        default void OnCreate() {}

        default void OnStart() {}

        default void OnResume() {}

        default void OnStop() {}

        default void OnPause() {}

        default void OnDestroy() {}

        default void OnActivityResult(int requestCode, int resultCode, Intent data) {}

        default void OnAdvertisingIdReceived() {}

        default void OnPlayerIdSet(String playerId) {}

        default void OnRemotePushNotificationsTokenSet(String token) {}

        default void OnCommunicatorCreated(Communicator communicator) {}
    }

    // Permission request strategy with a lazily created shared instance; the private constructor
    // limits subclasses to the nested ones.
    public static abstract class PermissionRequest {
        public abstract void RequestPermission(@NonNull String permission, @Nullable Runnable onGranted, @Nullable Runnable onDenied);

        @NonNull
        @CheckResult
        public static PermissionRequest getPermissionRequest() {
            // The first call creates the fragment-based handler, which needs AdSystem to exist
            // already because its constructor reads the static instance and its activity.
            if (reqInstance == null) {
                reqInstance = new PermissionRequestMarshmallow();
            }

            return reqInstance;
        }

        /**
         * Grants without asking: it runs onGranted at once and never calls onDenied.
         */
        public static class PermissionRequestBase extends PermissionRequest {
            private PermissionRequestBase() {}

            @Override
            public void RequestPermission(@NonNull String permission, @Nullable Runnable onGranted, @Nullable Runnable onDenied) {
                if (onGranted != null)
                    onGranted.run();
            }
        }

        /**
         * Serializes permission requests: one request is current, later ones wait in a FIFO queue,
         * and the fragment's result for the current permission runs its callback and moves on.
         */
        @TargetApi(Build.VERSION_CODES.M)
        public static class PermissionRequestMarshmallow extends PermissionRequest {
            /***
             * Pair contains permission, first runnable and second runnable.
             */
            @NonNull
            private Queue<Pair<String, Pair<Runnable, Runnable>>> queue = new LinkedList<>();
            /**
             * The request being handled; null means idle, so the next RequestPermission starts at
             * once instead of queueing.
             */
            @Nullable
            private Pair<String, Pair<Runnable, Runnable>> current = null;
            /**
             * True while the host rationale dialog is open; NextPermission then returns null, so
             * the fragment's onResume does not fire the system prompt under the dialog.
             */
            private boolean dialogVisible = false;

            /**
             * Registers itself as the fragment handler before adding the fragment, so results and
             * onResume retries reach this object.
             */
            public PermissionRequestMarshmallow() {
                Assert.assertNotNull(instance);

                PermissionRequestFragment.setHandler(this);
                PermissionRequestFragment.createFragment(instance.GetActivity());
            }

            @Override
            public void RequestPermission(@NonNull final String permission, @Nullable final Runnable onGranted, @Nullable final Runnable onDenied) {
                Assert.assertNotNull(instance);

                // Packs the permission with its granted and denied callbacks in the shape the
                // queue stores.
                Pair<String, Pair<Runnable, Runnable>> req = Pair.create(permission, Pair.create(onGranted, onDenied));

                // Only an idle handler starts a request; while another request is current the new
                // one is queued and is reached later through Next.
                if (current == null) {
                    current = req;

                    // Closes the dialog state, then asks the system, or succeeds at once if the
                    // permission is already held.
                    final Runnable onAccept = new Runnable() {
                        @Override
                        public void run() {
                            dialogVisible = false;
                            RequestPermission_(permission);
                        }
                    };

                    // The rationale dialog is shown only when the system reports that a rationale
                    // is due and the host supplied a listener; otherwise the request goes straight
                    // to the system.
                    if (instance.activity.shouldShowRequestPermissionRationale(permission) && instance.permissionDialogListener != null) {
                        dialogVisible = true;

                        // Declining skips the system prompt, reports the denial and starts the
                        // next queued request.
                        Runnable onDecline = new Runnable() {
                            @Override
                            public void run() {
                                dialogVisible = false;
                                if (onDenied != null)
                                    onDenied.run();
                                Next();
                            }
                        };

                        instance.permissionDialogListener.OnRequestPermissionDialog(permission, onAccept, onDecline);
                        // Nothing more happens until the host runs one of the two runnables.
                        return;
                    }

                    onAccept.run();
                } else
                    queue.offer(req);
            }

            /**
             * A permission that is already granted resolves at once through OnResult; otherwise
             * the fragment asks. If the fragment is missing, not resumed or busy, RequestS returns
             * false and the permission stays current, to be retried from the fragment's onResume
             * through NextPermission.
             */
            private void RequestPermission_(@NonNull String permission) {
                Assert.assertNotNull(instance);

                if (instance.activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
                    OnResult(permission, true);
                else
                    PermissionRequestFragment.RequestS(permission);
            }

            /**
             * Results that do not match the current request are ignored, so a stale result cannot
             * run the wrong callbacks or advance the queue.
             */
            public void OnResult(String permission, boolean granted) {
                @Nullable Runnable r;

                if (current != null && permission.equals(current.first)) {
                    // second.first is the granted callback and second.second the denied one, as
                    // packed in RequestPermission.
                    r = granted ? current.second.first : current.second.second;
                    if (r != null)
                        r.run();
                } else
                    return;

                Next();
            }

            /***
             * Takes queued requests; already granted ones succeed at once, the first missing one is requested.
             */
            private void Next() {
                // Drains queued requests whose permission is already held, running only their
                // granted callbacks, and stops at the first one that still needs asking; when the
                // queue empties it returns with current null. For example, with queue [A granted,
                // B missing, C], A's onGranted runs, B becomes current and C stays queued.
                while (true)
                {
                    try {
                        // poll returns null on an empty queue, which ends the loop and leaves the
                        // handler idle.
                        current = queue.poll();
                    } catch (NoSuchElementException ex) {
                        current = null;
                    }

                    if (current == null)
                        return;

                    Assert.assertNotNull(instance);

                    if (instance.activity.checkSelfPermission(current.first) == PackageManager.PERMISSION_GRANTED) {
                        if (current.second.first != null)
                            current.second.first.run();
                    } else {
                        break;
                    }
                }

                // Makes the same rationale choice as RequestPermission, applied to the request the
                // loop stopped on.
                if (instance.activity.shouldShowRequestPermissionRationale(current.first) && instance.permissionDialogListener != null) {
                    dialogVisible = true;
                    instance.permissionDialogListener.OnRequestPermissionDialog(current.first, new Runnable() {
                        @Override
                        public void run() {
                            dialogVisible = false;
                            // Both runnables read the current field at the moment they run, not
                            // when they are created.
                            RequestPermission_(current.first);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            dialogVisible = false;
                            if (current.second.second != null)
                                current.second.second.run();
                            Next();
                        }
                    });
                } else {
                    RequestPermission_(current.first);
                }
            }

            /**
             * Permission the fragment should prompt for on resume; null while idle or while the
             * host rationale dialog is open.
             */
            @Nullable
            public String NextPermission() {
                if (current == null || dialogVisible)
                    return null;

                return current.first;
            }
        }

        /**
         * Shared instance, created on first use by getPermissionRequest.
         */
        @Nullable
        private static PermissionRequest reqInstance;

        private PermissionRequest() {}
    }

    // Headless fragment that shows the system permission prompt and routes the result back to the
    // handler; the attached instance is kept in a static field, and setRetainInstance keeps it
    // across activity recreation.
    @TargetApi(Build.VERSION_CODES.M)
    public static class PermissionRequestFragment extends Fragment {
        public PermissionRequestFragment() {}

        @Nullable
        static PermissionRequestFragment fragment; // current fragment; static reference may leak it.
        @Nullable
        private static PermissionRequest.PermissionRequestMarshmallow handler;

        /**
         * Adds a new fragment with no view under a fixed tag; because the commit is asynchronous,
         * the static field is set only later in onAttach, and RequestS returns false until then.
         */
        public static void createFragment(@NonNull Activity activity) {
            PermissionRequestFragment frag = new PermissionRequestFragment();
            FragmentTransaction tr = activity.getFragmentManager().beginTransaction();
            tr.add(frag, "AdSystemPermissionRequestFragment");
            tr.commit();
        }

        public static void setHandler(@NonNull PermissionRequest.PermissionRequestMarshmallow handler) {
            PermissionRequestFragment.handler = handler;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            // When a different fragment attaches, the previous one is removed so that one fragment
            // receives requests.
            if (fragment != this) {
                if (fragment != null) {
                    FragmentTransaction tr = getFragmentManager().beginTransaction();
                    tr.remove(fragment);
                    tr.commit();
                }

                fragment = this;
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            // Retries a pending prompt that could not be shown earlier, for example because the
            // fragment was not resumed; the null check on permission avoids a second prompt while
            // one is already open.
            if (handler != null && permission == null) {
                String perm = handler.NextPermission();
                if (perm != null) {
                    Request(perm);
                }
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Keeps this fragment instance, and with it the pending permission field, across
            // activity recreation.
            setRetainInstance(true);
        }

        @Override
        public void onDetach() {
            super.onDetach();

            // Clears the static field only while it still points at this fragment, so a newer
            // attached fragment is not lost.
            if (fragment == this) {
                fragment = null;
            }
        }

        /**
         * Permission with an outstanding system prompt; while it is non-null, further Request
         * calls are refused until the result arrives.
         */
        @Nullable
        private String permission = null;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            if (handler == null)
                return;

            // Results with another request code belong to other prompts and are ignored.
            if (requestCode != REQUEST_CODE)
                return;

            if (permission == null)
                return;

            // An empty permissions array is treated as a denial of the pending permission.
            if (permissions.length == 0) {
                String p = permission;
                // Cleared before OnResult runs, because OnResult may start the next request
                // through Request, which refuses while this field is set.
                permission = null;
                handler.OnResult(p, false);
            } else {
                if (!permissions[0].equals(permission))
                    return;

                String p = permission;
                permission = null;
                handler.OnResult(p, grantResults[0] == PackageManager.PERMISSION_GRANTED);
            }
        }

        /**
         * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
         */
        private static int REQUEST_CODE = 15867;

        public static boolean RequestS(@NonNull String perm) {
            // False when no fragment is attached or when the fragment refused the request.
            return fragment != null && fragment.Request(perm);
        }

        /**
         * Starts the system prompt only when the fragment is resumed and idle; otherwise it
         * returns false, so the handler keeps the permission current for a later onResume retry.
         */
        public boolean Request(@NonNull String perm) {
            if (!isResumed())
                return false;

            if (permission != null)
                return false;

            this.permission = perm;
            requestPermissions(new String[] { permission }, REQUEST_CODE);
            return true;
        }
    }

    // Creates the SDK with no rationale dialog listener; one can be set later with
    // SetPermissionDialogListener.
    @NonNull
    public static AdSystem CreateAdSystemInstance(@NonNull Activity activity, @NonNull EMarket market,
                                                  int executeCallbacksOnUpdate) {
        return new AdSystem(activity, null, market, executeCallbacksOnUpdate);
    }

    public static AdSystem CreateAdSystemInstance(@NonNull Activity activity, @Nullable PermissionDialogListener onRequestPermissionDialog,
                                                  EMarket market, int executeCallbacksOnUpdate) {
        return new AdSystem(activity, onRequestPermissionDialog, market, executeCallbacksOnUpdate);
    }

    // Must run before the lifecycle proxies can reach listeners; each call replaces the static
    // instance.
    private AdSystem(@NonNull Activity activity, @Nullable PermissionDialogListener onRequestPermissionDialog,
                     @NonNull final EMarket market, final int executeCallbacksOnUpdate) {
        permissionDialogListener = onRequestPermissionDialog;
        callbacksCount = executeCallbacksOnUpdate;

        this.activity = activity;
        // Set before Device.Init runs, so GetInstance already returns this object during the rest
        // of construction.
        instance = this;

        privacy = new Privacy();

        // The queue exists only when callbacks are deferred; with NONE it stays null and
        // AddCallback runs callbacks at once.
        callbacksQueue = executeCallbacksOnUpdate != EXECUTE_CALLBACK_NONE ? new LinkedList<>() : null;

        Provider.RegisterDefault();

        // The runnable marks the advertising id as received and notifies listeners; listeners
        // added later get that event immediately in AddListener.
        Device.Init(this, activity, market, new Runnable() {
            @Override
            public void run() {
                OnAdvertisingIdReceived();
            }
        });
    }

    public static boolean IsCreated()
    {
        return instance != null;
    }

    // Forwards onCreate to listeners when the SDK exists, then passes the launch intent's data
    // URI, which may be null, to Adjust even before the SDK is created.
    public static void OnCreate(Activity a, Bundle savedInstanceState) {
        if (instance != null) {
            instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
                @Override
                public void simplePerform(IAdSystemNotification notif) {
                    notif.OnCreate();
                }
            });
        }

        Intent intent = a.getIntent();
        if (intent != null) {
            PassDeepLinkToAdjust(intent.getData(), a.getApplicationContext());
        }
    }

    public static void OnStart(Activity a) {
        if (instance == null)
            return;

        instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            @Override
            public void simplePerform(IAdSystemNotification notif) {
                notif.OnStart();
            }
        });
    }

    public static void OnResume(Activity a) {
        if (instance == null)
            return;

        instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            @Override
            public void simplePerform(IAdSystemNotification notif) {
                notif.OnResume();
            }
        });
    }

    public static void OnStop(Activity a) {
        if (instance == null)
            return;

        instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            @Override
            public void simplePerform(IAdSystemNotification notif) {
                notif.OnStop();
            }
        });
    }

    public static void OnPause(Activity a) {
        if (instance == null)
            return;

        instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            @Override
            public void simplePerform(IAdSystemNotification notif) {
                notif.OnPause();
            }
        });
    }

    public static void OnDestroy(Activity a) {
        if (instance == null)
            return;

        instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            @Override
            public void simplePerform(IAdSystemNotification notif) {
                notif.OnDestroy();
            }
        });
    }

    // Handles only the deep link; listeners get no event for new intents.
    public static void OnNewIntent(Activity a, Intent intent) {
        if (intent != null) {
            PassDeepLinkToAdjust(intent.getData(), a.getApplicationContext());
        }
    }

    public static void OnActivityResult(Activity a, final int requestCode, final int resultCode, final Intent data) {
        if (instance == null)
            return;

        instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            @Override
            public void simplePerform(IAdSystemNotification notif) {
                notif.OnActivityResult(requestCode, resultCode, data);
            }
        });
    }

    // Parses the string URL into a URI and passes it on; a null activity or URL does nothing.
    public static void OnDeepLinkActivated(Activity a, String url) {
        if (a != null && url != null) {
            Uri uri = Uri.parse(url);
            PassDeepLinkToAdjust(uri, a);
        }
    }

    // Called from the Device.Init runnable; the flag lets AddListener replay this event to
    // listeners added later.
    public void OnAdvertisingIdReceived() {
        advertisingIDReceived = true;

        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            @Override
            public void simplePerform(IAdSystemNotification notif) {
                notif.OnAdvertisingIdReceived();
            }
        });
    }

    // Listeners are held weakly, so the caller must keep its own strong reference or the listener
    // may stop receiving events; adding the same listener twice stores two references, so it gets
    // two calls per event.
    public void AddListener(@NonNull IAdSystemNotification listener) {
        synchronized (listeners) {
            listeners.add(new WeakReference<>(listener));
        }
        // Replays the advertising id event, outside the lock, for a listener added after that
        // event arrived.
        if (advertisingIDReceived)
            listener.OnAdvertisingIdReceived();
    }

    public void RemoveListener(@NonNull final IAdSystemNotification listener) {
        synchronized (listeners) {
            Utils.ForEach(listeners, new Utils.Action<IAdSystemNotification>() {
                @Override
                public boolean perform(IAdSystemNotification obj) {
                    return obj == listener;
                }
            });
        }
    }

    /***
     * Runs the action on a copy of the listeners and drops the references that Utils.ForEach returns.
     */
    private void ForEachListener(Utils.Action<IAdSystemNotification> actor) {
        // Working on a copy lets listener callbacks add or remove listeners without holding the
        // lock.
        HashSet<WeakReference<IAdSystemNotification>> set;
        synchronized (listeners) {
            set = new HashSet<>(listeners);
        }

        Set<WeakReference<IAdSystemNotification>> remove = Utils.ForEach(set, actor);

        synchronized (listeners) {
            // The references returned by Utils.ForEach are removed from the live set under the
            // lock.
            listeners.removeAll(remove);
        }
    }

    @Nullable
    private LinearLayout bannersLayout = null;

    public void SetBannersLayout(LinearLayout banners) {
        bannersLayout = banners;
    }

    @Nullable
    private RelativeLayout rootView = null;

    public void SetRootView(RelativeLayout rootView) { this.rootView = rootView; }

    @Keep
    @CheckResult
    @NonNull
    public static AdSystem GetInstance() {
       // Fails with an assertion error when called before CreateAdSystemInstance.
       Assert.assertNotNull("Must initialize AdSystem class in your activity' onCreate method.", instance);

        return instance;
    }

    /***
     * Runs up to callbacksCount queued callbacks (all of them for EXECUTE_CALLBACK_ALL).
     * @return number of callbacks taken from the queue
     */
    @Keep
    public int ExecuteCallbacks() {
        // With NONE there is no queue, so there is nothing to run.
        if (callbacksCount == EXECUTE_CALLBACK_NONE) {
            Log.w("AdSystem", "AdSystem ExecuteCallbacks method used with callbacks count 0.");
            return 0;
        }

        Assert.assertNotNull(callbacksQueue);

        int count;
        int executed;

        synchronized (callbacksQueue) {
            count = callbacksQueue.size();
            // Caps the batch at the queue size seen now: with 10 queued and a count of 3, three
            // run and seven stay; with ALL, all 10 run. Callbacks added while the batch runs wait
            // for the next call.
            count = Math.min(count, callbacksCount != EXECUTE_CALLBACK_ALL ? callbacksCount : count);
            executed = count;
        }

        while (count-- > 0) {
            Runnable r;

            // Each poll takes the lock separately, so other threads can queue callbacks while
            // callbacks run.
            synchronized (callbacksQueue) {
                r = callbacksQueue.poll();
            }

            // A throwing callback is printed and skipped, so the rest of the batch still runs.
            try {
                r.run();
            } catch (Throwable ex) {
                if (IsInDebugMode()) {
                    Log.e("AdSystem", "Exception while executing callback!");
                }

                ex.printStackTrace();
            }
        }

        // Returns the batch size computed up front, which includes callbacks that threw.
        return executed;
    }

    @Keep
    public String GetVersion() {
        return Version.GetVersion();
    }

    /* player id */
    @Nullable
    private volatile String playerId = null;

    // Stores the id in a volatile field, so other threads read the latest value, and then notifies
    // listeners; null is accepted and passed on.
    @Keep
    public void SetPlayerId(final String playerId) {
        Log.d("AdSystem", "SetPlayerId: Updated player ID to \"" + playerId + "\".");
        this.playerId = playerId;

        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            @Override
            public void simplePerform(IAdSystemNotification notif) {
                notif.OnPlayerIdSet(playerId);
            }
        });
    }

    @Keep
    public void SetPlayerIdForProvider(String playerId, int providerId) {
        // Converts the numeric provider id with Parameters.EProviders.fromInt and hands the id to
        // Provider for that provider only.
        Provider.SetPlayerIdForProvider(playerId, Parameters.EProviders.fromInt(providerId));
    }

    @Nullable
    private volatile String remotePushNotifToken = null;

    // Stores the token in a volatile field and passes the same value to every listener.
    @Keep
    public void SetRemotePushNotificationsToken(final String remotePushToken) {
        remotePushNotifToken = remotePushToken;

        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            @Override
            public void simplePerform(IAdSystemNotification notif) {
                notif.OnRemotePushNotificationsTokenSet(remotePushToken);
            }
        });
    }

    /***
     * @return Player id NULL if not set.
     */
    @CheckResult
    @Nullable
    public String GetPlayerId() { return playerId; }

    @CheckResult
    @Nullable
    public String GetRemotePushNotificationsToken() { return remotePushNotifToken; }

    private Communicator communicator = null;

    // Stores the communicator and notifies listeners; until this runs, GetCommunicator returns
    // null and IsTestMode returns false.
    public void SetCommunicator(final Communicator c) {
        communicator = c;

        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            @Override
            public void simplePerform(IAdSystemNotification notif) {
                notif.OnCommunicatorCreated(c);
            }
        });
    }

    /***
     * Avoid call this method while Communicator is not set (see {@link IAdSystemNotification#OnCommunicatorCreated(Communicator)}).
     * @return communicator
     */
    public Communicator GetCommunicator() { return communicator; }

    /***
     * Avoid call this method while Communicator is not set (see {@link IAdSystemNotification#OnCommunicatorCreated(Communicator)}).
     * @return false if Communicator is not set
     */
    public boolean IsTestMode() {
        if (communicator != null)
            return communicator.IsTestMode();
        else
            return false;
    }

    @NonNull
    @CheckResult
    public Activity GetActivity() {
        return activity;
    }

    @Nullable
    @CheckResult
    public LinearLayout GetBannersLayout() { return bannersLayout; }

    @Nullable
    @CheckResult
    public RelativeLayout GetRootView() { return rootView; }

    // True when the app is built as debuggable; ExecuteCallbacks and AddCallback use it to decide
    // whether to log callback failures.
    @CheckResult
    public boolean IsInDebugMode() { return (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0; }

    @Keep
    public void SetPermissionDialogListener(@Nullable PermissionDialogListener listener) {
        permissionDialogListener = listener;
    }

    public void RequestPermission(@NonNull String permission, @Nullable Runnable onGranted, @Nullable Runnable onDenied) {
        // Goes through the shared request handler, which creates itself and its fragment on first
        // use.
        PermissionRequest.getPermissionRequest().RequestPermission(permission, onGranted, onDenied);
    }

    /***
     * Queues the callback, or runs it at once when callbacks are not queued.
     * @return true if the callback was queued
     */
    public boolean AddCallback(Runnable runnable) {
        // Queued callbacks run later when the host calls ExecuteCallbacks; with NONE they run
        // immediately on the calling thread, and the method returns false.
        if (callbacksCount != EXECUTE_CALLBACK_NONE) {
            Assert.assertNotNull(callbacksQueue);
            synchronized (callbacksQueue) {
                return callbacksQueue.offer(runnable);
            }
        } else {
            try {
                runnable.run();
            } catch (Throwable ex) {
                if (IsInDebugMode()) {
                    Log.e("AdSystem", "Exception while execting callback!");
                }

                ex.printStackTrace();
            }

            return false;
        }

    }

    @Keep
    public Privacy GetPrivacy() {
        return privacy;
    }

    @NonNull
    private final Activity activity;
    // Static single instance, set by the constructor and read by the lifecycle proxies and the
    // permission classes.
    @Nullable
    static AdSystem instance = null;
    @NonNull
    private final Set<WeakReference<IAdSystemNotification>> listeners = new HashSet<>();
    private boolean advertisingIDReceived = false;

    @Nullable
    private PermissionDialogListener permissionDialogListener = null;

    @Nullable
    private final Queue<Runnable> callbacksQueue;
    // Batch size for each ExecuteCallbacks call, or one of the EXECUTE_CALLBACK constants.
    private final int callbacksCount;
    private Privacy privacy = null;

    /***
     * Hands the deep link to Adjust.appWillOpenUrl through reflection.
     */
    private static void PassDeepLinkToAdjust(Uri data, Context context) {
        @Nullable Class<?> adjustClass;

        try {
            adjustClass = Adjust.class;
        } catch (Exception e) {
            adjustClass = null;
        }

        if (adjustClass != null) {
            try {
                // Looks up the static appWillOpenUrl(Uri, Context) method and invokes it with a
                // null receiver; any reflection or invocation failure is printed and ignored.
                Method appWillOpenUrlMethod = adjustClass.getMethod("appWillOpenUrl", Uri.class, Context.class);
                appWillOpenUrlMethod.invoke(null, data, context);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}

/*
 * Keeps one player's save data in step with a remote server. Public calls only record the wanted
 * player id and the bytes to save; a private looper thread later runs at most one network action
 * at a time. Every action goes through _schedule, which asks _check how long to wait and posts
 * _perform on the thread's handler. _perform tries _write, then _logout, then _login, and the BUSY
 * flag stays set until that action's finished Runnable clears it and schedules again. Results are
 * applied to the shared State inside Runnables passed to GetAdSystem().AddCallback, and the
 * listener hears of connects, conflicts, errors and state changes. The State instance is also the
 * lock for the timing fields, and requests assert that a Connection has been built from a server
 * list received through Refresh or RefreshFromCache.
 */
package com.obvovel.adsystem;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.CheckResult;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;

@Keep
public class Saves extends Module {
    @NonNull
    private static final String TAG = "AdSystem: Saves";
    /**
     * Milliseconds a write waits for more writes: each Write moves target this far ahead of now,
     * so a burst of Write calls is sent as one request.
     */
    private static final int BATCH_TIME = 3000;
    /**
     * Caps batching. The first Write of a batch sets max to now plus this many srefresh periods,
     * e.g. 2 × 15000 = 30000 ms, so a steady stream of writes still goes out within that time.
     */
    private static final int MAX_BATCH_MUL = 2;
    /**
     * Floor in ms for srefresh; Refresh never sets the request spacing below this.
     */
    private static final int MIN_DELAY = 15000;

    /**
     * Has no message handling of its own; it only runs the Runnables posted with postDelayed on
     * the save thread's looper.
     */
    public static class MyHandler extends Handler {
        private MyHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
        }
    }

    /**
     * Owns the looper where every scheduled action runs, so the blocking SyncRequest calls in
     * _write and _login hold up this thread and not the caller's.
     */
    @NonNull
    private final Thread thread = new Thread(new Runnable() {
        public void run() {
            Looper.prepare();
            handler = new MyHandler();

            // handler is assigned before notify, so the constructor, once woken, can already
            // schedule work on it.
            synchronized (state) {
                state.notify();
            }

            Looper.loop();
        }
    });

    /**
     * PRESERVE makes the next write send "conflict" = "1"; FORCE skips batching; CONFLICT blocks
     * writes until resolved; BUSY marks an action in flight; RECONNECT asks for a logout and a new
     * login with the same id.
     */
    public enum EFlags {
        PRESERVE,
        FORCE,
        CONFLICT,
        BUSY,
        RECONNECT
    }

    /**
     * Shared data guarded by synchronizing on the one State instance. tpid holds the id last
     * passed to SetPlayerId, while pid is only set once a login result is applied, and the
     * scheduler acts whenever the two differ.
     */
    public class State {
        @Nullable
        private String tpid;
        @Nullable
        private String pid;
        @Nullable
        private String did;
        @Nullable
        private Integer sid;
        /**
         * Bytes waiting to be sent; non-null means a write is queued, and _write takes and clears
         * it before sending.
         */
        @Nullable
        private byte[] local;
        /**
         * Data known to be on the server: from the login response, from a conflict response, or
         * the bytes just written successfully.
         */
        @Nullable
        private byte[] remote;
        /**
         * Taken from the response's "t" field, 0 when it is missing.
         */
        private int timestamp;

        @NonNull
        private EnumSet<EFlags> flags;

        public State() {
            tpid = null;
            pid = null;
            did = null;
            sid = null;
            local = null;
            remote = null;
            timestamp = 0;
            flags = EnumSet.noneOf(EFlags.class);
        }
    }
    @NonNull
    private final State state = new State();
    @Nullable
    final ISaves listener;
    @Nullable
    private Connection connection = null;
    @Nullable
    private Handler handler = null;

    /**
     * Absolute times on the elapsedRealtime scale used by _check: min is one srefresh after the
     * last request, max the batch cap, target the sliding batch end, forceMin a 15000 ms back-off
     * after a failed write or login.
     */
    private long min = 0;
    private long max = 0;
    private long target = 0;
    private long forceMin = 0;

    /**
     * The single pending delayed Runnable, kept so that a new schedule can cancel it.
     */
    @Nullable
    private Runnable scheduled = null;

    /**
     * Server "Stamp" from the last parsed response and the elapsedRealtime when it was read;
     * GetServerTime extrapolates from this pair.
     */
    private long currentStamp = 0;
    private long stampUpdate = 0;

    /**
     * Minimum spacing in ms between requests, updated by Refresh.
     */
    private long srefresh = MIN_DELAY;

    /**
     * Every listener call in this class is made from a Runnable passed to
     * GetAdSystem().AddCallback, either directly or through SetSaveState.
     */
    @Keep
    public interface ISaves {
        void OnPlayerConnect(String playerId);
        void OnPlayerConnectionError();
        void OnPlayerDisconnect();

        void OnSavesModuleReady();
        void OnSavesStateChanged(ESaveState newState);

        void OnSavesConnectionError();
        void OnSavesConflict(int sid, @NonNull byte[] remote, int timestamp, String did);
    }

    @Keep
    public Saves(@NonNull Communicator communicator, @Nullable ISaves listener) {
        super(communicator, "Saves");

        this.listener = listener;

        // The lock is held from start until wait releases it, so the thread's notify cannot fire
        // before the constructor waits; on return handler is set.
        synchronized (state) {
            thread.start();

            try {
                state.wait();
            } catch (InterruptedException ignored) {
            }
        }

        PostInit();
    }

    @CheckResult
    @Keep
    public boolean IsPlayerSet() {
        synchronized (state) {
            return state.pid != null;
        }
    }

    @CheckResult
    @Keep
    public boolean IsConflictPending() {
        synchronized (state) {
            return state.flags.contains(EFlags.CONFLICT);
        }
    }

    @CheckResult
    @Keep
    public boolean IsSavePending() {
        synchronized (state) {
            return state.local != null;
        }
    }

    /**
     * Only records the wanted id; the actual logout or login happens later on the save thread.
     * Passing the id already connected sets RECONNECT: with pid "a", SetPlayerId("a") leads to a
     * logout and then a fresh login that reloads the server data.
     */
    @Keep
    public void SetPlayerId(@Nullable String tpid) {
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Preconnecting with player id: " + tpid);
        }

        synchronized (state) {
            state.tpid = tpid;

            if (state.tpid != null && state.tpid.equals(state.pid)) {
                state.flags.add(EFlags.RECONNECT);
            }

            _schedule();
        }
    }

    /**
     * A null tpid makes _check ask for a logout, which _logout performs once any queued write has
     * gone out.
     */
    @Keep
    public void UnsetPlayerId() {
        SetPlayerId(null);
    }

    /**
     * Returns the stored array itself; the assert fails before the first applied login and after a
     * logout.
     */
    @CheckResult
    @Keep
    @NonNull
    public byte[] Read() {
        synchronized (state) {
            Assert.assertNotNull(state.remote);
            return state.remote;
        }
    }

    /**
     * Set from Communicator().GetDeviceID() after a successful write or empty login, and from the
     * response's "did" field when server data is loaded.
     */
    @CheckResult
    @Keep
    @NonNull
    public String GetDeviceId() {
        synchronized (state) {
            Assert.assertNotNull(state.did);
            return state.did;
        }
    }

    @CheckResult
    @Keep
    public long GetTimestamp() {
        synchronized (state) {
            return state.timestamp;
        }
    }

    @CheckResult
    @Keep
    public long GetLastResponseTimestamp() {
        return currentStamp;
    }

    @CheckResult
    @Keep
    public long GetServerTime() {
        // Treats the stamp as seconds: with Stamp 1000 read 5500 ms ago this returns 1000 + 5500 /
        // 1000 = 1005, using integer division. 0 means no response has been parsed yet.
        final long lastStamp = currentStamp;
        if (lastStamp != 0) {
            return lastStamp + (SystemClock.elapsedRealtime() - stampUpdate) / 1000;
        }

        return 0;
    }

    /**
     * Queues bytes for the next batched request; throws unless a player is connected, no conflict
     * is pending and no switch to another id is pending.
     */
    @Keep
    public void Write(@NonNull byte[] bytes) {
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Requested write for " + Arrays.toString(bytes));
        }

        synchronized (state) {
            if (!IsPlayerSet()) {
                throw new RuntimeException("Cannot write while not connected.");
            }

            if (IsConflictPending()) {
                throw new RuntimeException("Cannot write while conflict is pending.");
            }

            // A pending SetPlayerId with another id makes pid and tpid differ, so writes are
            // refused until the switch completes.
            if (!state.pid.equals(state.tpid)) {
                throw new RuntimeException("Cannot write while not connected to server with the latest player id.");
            }

            state.local = bytes;
            SetSaveState(ESaveState.WRITE_PENDING, false, true);

            // Example with srefresh 15000: a Write at t = 100000 sets max = 130000 and target =
            // 103000; if min is 110000, _check waits until 110000.
            if (max == 0) {
                max = SystemClock.elapsedRealtime() + MAX_BATCH_MUL * srefresh;
            }

            // Later writes slide target again, but _check uses min(target, max), so the fixed max
            // still bounds the wait.
            target = SystemClock.elapsedRealtime() + BATCH_TIME;

            _schedule();
        }
    }

    /**
     * Answers an OnSavesConflict call: sid must match the one it reported, and the given bytes are
     * queued as the next write.
     */
    @Keep
    public void ResolveConflict(int sid, @NonNull byte[] bytes, boolean keepLocal, boolean force) {
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Requested" + (keepLocal ? " local " : " ") + "conflict(" + sid + ")" + " resolution with " + Arrays.toString(bytes));
        }

        synchronized (state) {
            Assert.assertNotNull(state.sid);

            if (!IsConflictPending()) {
                throw new RuntimeException("No conflict to resolve.");
            }

            if (sid != state.sid) {
                throw new RuntimeException("Conflict id does not match.");
            }

            // The caller's bytes are queued whichever side was chosen; keepLocal is used only in
            // the log line.
            state.local = bytes;
            // force sets PRESERVE, which makes the next _write add "conflict" = "1" to its
            // request.
            if (force) {
                state.flags.add(EFlags.PRESERVE);
            }

            state.flags.remove(EFlags.CONFLICT);
            SetSaveState(ESaveState.WRITE_PENDING, false, true);

            if (max == 0) {
                max = SystemClock.elapsedRealtime() + MAX_BATCH_MUL * srefresh;
            }

            target = SystemClock.elapsedRealtime() + BATCH_TIME;

            _schedule();
        }
    }

    /**
     * Sets FORCE so _check ignores batching and min, waiting only for forceMin; it does nothing
     * when there is no player, no queued data or a pending conflict.
     */
    @Keep
    public void Flush() {
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Forcing write to server");
        }

        synchronized (state) {
            if (state.pid == null || state.local == null || state.flags.contains(EFlags.CONFLICT)) {
                return;
            }

            state.flags.add(EFlags.FORCE);
            _schedule();
        }
    }

    /**
     * Produces zlib-format deflate output in 1024-byte steps; the stream's initial size is just
     * the input length.
     */
    @CheckResult
    @NonNull
    private byte[] compress(@NonNull final byte[] bytes) {
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Original: " + bytes.length);
        }

        final Deflater deflater = new Deflater();
        deflater.setInput(bytes);

        final ByteArrayOutputStream os = new ByteArrayOutputStream(bytes.length);
        deflater.finish();

        final byte[] buffer = new byte[1024];

        while (!deflater.finished()) {
            final int count = deflater.deflate(buffer);
            os.write(buffer, 0, count);
        }

        final byte[] output = os.toByteArray();
        deflater.end();

        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Compressed: " + output.length);
        }
        return output;
    }

    @CheckResult
    @NonNull
    private byte[] decompress(@NonNull byte[] bytes) {
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Original: " + bytes.length);
        }

        // Accepts both the zlib format written by compress and gzip data from the server.
        final Inflater decompresser;

        int offset = 0;
        int length = bytes.length;

        // Gzip data: skip the 10-byte header and 8-byte trailer and inflate the raw deflate stream
        if (bytes.length >= 18 && bytes[0] == (byte) GZIPInputStream.GZIP_MAGIC && bytes[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8)) {
            // Inflater(true) reads raw deflate data; e.g. a 100-byte gzip blob inflates bytes 10
            // to 91.
            decompresser = new Inflater(true);

            offset = 10;
            length -= 18;
        } else {
            decompresser = new Inflater();
        }

        decompresser.setInput(bytes, offset, length);

        final ByteArrayOutputStream os = new ByteArrayOutputStream(bytes.length);
        final byte[] buffer = new byte[1024];

        while (!decompresser.finished()) {
            int count;

            try {
                count = decompresser.inflate(buffer);
            } catch (DataFormatException ignored) {
                // Corrupt data yields an empty array, the same result as an empty save.
                return "".getBytes();
            }

            // Input that ends early leaves the inflater wanting more: what was read is kept.
            if (count == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                break;
            }

            os.write(buffer, 0, count);
        }

        final byte[] output = os.toByteArray();
        decompresser.end();

        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Decompressed: " + output.length);
        }

        return output;
    }

    /**
     * Returns false without acting unless a login is wanted; once it returns true, finished runs
     * from a callback, so BUSY stays set until the result is applied.
     */
    private boolean _login(@NonNull final Runnable finished) {
        Assert.assertNotNull(connection);
        final String pid;

        synchronized (state) {
            // Runs only when an id is wanted and no player is connected, so switching between two
            // ids always logs out first.
            if (state.tpid == null || state.pid != null) {
                return false;
            }

            pid = state.tpid;
            SetSaveState(ESaveState.CONNECTING, true, true);
        }

        if (IsTestMode() && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Connecting with player id: " + pid);
            Log.d(TAG, "Loading player data for: " + pid);
        }

        JSONObject msg = new JSONObject();
        Utils.JSONPut(msg, "cm", "save");
        Utils.JSONPut(msg, "uid", pid);
        // A login is a save request with empty data, its "sh" hash computed over zero bytes.
        Utils.JSONPut(msg, "sh", hash("".getBytes()));
        Utils.JSONPut(msg, "save", "");

        final String response = connection.SyncRequest(new Request.Data(msg));

        synchronized (state) {
            // Every request, successful or not, restarts the srefresh spacing and ends the current
            // batch cap.
            min = SystemClock.elapsedRealtime() + srefresh;
            max = 0;
        }

        final JSONObject json = (response != null) ? Utils.JSONParse(response) : null;
        if (json == null) {
            onLoginFailed(finished);
            return true;
        }

        updateServersListFromJson(json);

        // optLong gives 0 when "Stamp" is missing, which GetServerTime then treats as no time
        // known.
        currentStamp = json.optLong("Stamp");
        stampUpdate = SystemClock.elapsedRealtime();

        final String status = json.optString("status", "Unknown");
        if (IsTestMode() && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Status: " + status);
        }

        // "OK" means no data on the server, so remote becomes empty and did comes from
        // Communicator; "fail" with a "sid" carries the stored data; anything else counts as a
        // failed login.
        switch (status) {
            case "OK":
                if (IsTestMode() && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                    Log.d(TAG, "No save in cloud");
                    Log.d(TAG, "Connected successfully.");
                }

                // pid is only set inside this callback, so _check keeps seeing a pending login
                // until it runs, and BUSY blocks any new action meanwhile.
                GetAdSystem().AddCallback(new Runnable() {
                    public void run() {
                        synchronized (state) {
                            state.pid = pid;
                            state.sid = Utils.OptIntFormJson(json, "sid", 0);
                            state.remote = "".getBytes();
                            state.timestamp = Utils.OptIntFormJson(json, "t", 0);
                            state.did = Communicator().GetDeviceID();
                            state.flags.remove(EFlags.RECONNECT);
                        }

                        if (listener != null) {
                            listener.OnPlayerConnect(pid);
                        }

                        SetSaveState(ESaveState.IDLE, true, false);
                        finished.run();
                    }
                });
                return true;

            case "fail":
                if (json.has("sid")) {
                    final byte[] decoded;

                    final String data = json.optString("save", "");
                    if (data.length() == 0) {
                        decoded = "".getBytes();
                    } else {
                        byte[] bytes;

                        try {
                            // Undecodable Base64 becomes an empty array, which decompress returns
                            // unchanged through its needsInput check.
                            bytes = Base64.decode(data);
                        } catch (Base64DecoderException ignored) {
                            bytes = "".getBytes();
                        }

                        decoded = decompress(bytes);
                    }

                    GetAdSystem().AddCallback(new Runnable() {
                        public void run() {
                            synchronized (state) {
                                state.pid = pid;
                                state.sid = Utils.OptIntFormJson(json, "sid", 0);
                                state.remote = decoded;
                                state.timestamp = Utils.OptIntFormJson(json, "t", 0);
                                state.did = json.optString("did", "");
                                state.flags.remove(EFlags.RECONNECT);
                            }

                            if (listener != null) {
                                listener.OnPlayerConnect(pid);
                            }

                            SetSaveState(ESaveState.IDLE, true, false);
                            finished.run();
                        }
                    });
                    return true;
                } else if (IsTestMode() && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                    Log.d(TAG, "No save in cloud");
                }
                break;

        }
        onLoginFailed(finished);
        return true;
    }

    /**
     * Returns false while a write is queued, so pending data is sent before the player is dropped;
     * otherwise it acts when tpid differs from pid or RECONNECT is set.
     */
    private boolean _logout(@NonNull final Runnable finished) {
        final String pid;

        synchronized (state) {
            if (state.pid == null || state.local != null) {
                return false;
            }

            if (!state.pid.equals(state.tpid) || state.flags.contains(EFlags.RECONNECT)) {
                pid = state.pid;
            } else {
                return false;
            }
        }

        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Disconnecting with player id: " + pid);
        }

        GetAdSystem().AddCallback(new Runnable() {
            public void run() {
                synchronized (state) {
                    state.pid = null;
                    state.sid = null;
                    state.did = null;
                    state.remote = null;
                    // Clearing CONFLICT drops an unresolved conflict along with the player, so the
                    // next login starts without one.
                    state.flags.removeAll(Arrays.asList(EFlags.RECONNECT, EFlags.FORCE, EFlags.PRESERVE, EFlags.CONFLICT));
                }

                if (listener != null) {
                    listener.OnPlayerDisconnect();
                }

                SetSaveState(ESaveState.DISCONNECTED, true, false);
                finished.run();
            }
        });
        return true;
    }

    /**
     * Returns false unless a player is connected, data is queued and no conflict is pending;
     * otherwise it sends the data and finished runs either from a callback or directly at the end.
     */
    private boolean _write(@NonNull final Runnable finished) {
        final byte[] local;
        final boolean preserve;
        final boolean force;

        synchronized (state) {
            if (state.pid == null || state.local == null || state.flags.contains(EFlags.CONFLICT)) {
                return false;
            }

            // Taking and clearing local under the lock lets a Write during the request queue newer
            // data instead of being lost.
            local = state.local;
            state.local = null;

            preserve = state.flags.contains(EFlags.PRESERVE);
            force = state.flags.contains(EFlags.FORCE);

            state.flags.removeAll(Arrays.asList(EFlags.PRESERVE, EFlags.FORCE));
            SetSaveState(ESaveState.WRITING, true, true);
        }

        Assert.assertNotNull(connection);
        // The payload is deflated, then Base64-encoded, and "sh" is the MD5 hex of that encoded
        // text.
        final String data = Base64.encode(compress(local));

        final String hash;
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            final byte[] digest = md.digest(data.getBytes());

            hash = Utils.AsHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        JSONObject msg = new JSONObject();
        Utils.JSONPut(msg, "cm", "save");
        Utils.JSONPut(msg, "uid", state.pid);
        Utils.JSONPut(msg, "sh", hash);
        Utils.JSONPut(msg, "save", data);
        if (state.sid != null) {
            Utils.JSONPut(msg, "sid", state.sid.toString());
        }
        if (preserve) {
            Utils.JSONPut(msg, "conflict", "1");
        }

        final String response = connection.SyncRequest(new Request.Data(msg));

        synchronized (state) {
            min = SystemClock.elapsedRealtime() + srefresh;
            max = 0;
        }

        final JSONObject json = (response != null) ? Utils.JSONParse(response) : null;

        if (json == null) {
            synchronized (state) {
                // The sent bytes are restored only when nothing newer was queued meanwhile, so the
                // latest data wins; PRESERVE and FORCE return with them.
                if (state.local == null) {
                    state.local = local;

                    if (preserve) {
                        state.flags.add(EFlags.PRESERVE);
                    }

                    if (force) {
                        state.flags.add(EFlags.FORCE);
                    }
                }

                // Holds every action, forced ones too, for 15000 ms. Since max was reset to 0,
                // min(target, max) is 0 for the restored data and the retry waits only for min and
                // forceMin.
                forceMin = SystemClock.elapsedRealtime() + 15000;
            }

            GetAdSystem().AddCallback(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.OnSavesConnectionError();
                    }

                    SetSaveState(ESaveState.IDLE, true, false);
                    finished.run();
                }
            });
            return true;
        }

        updateServersListFromJson(json);

        currentStamp = json.optLong("Stamp");
        stampUpdate = SystemClock.elapsedRealtime();

        final String status = json.optString("status", "Unknown");

        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Status: " + status);
        }

        switch (status) {
            case "OK":
                GetAdSystem().AddCallback(new Runnable() {
                    public void run() {
                        final boolean dirty;

                        synchronized (state) {
                            state.sid = Utils.OptIntFormJson(json, "sid", 0);
                            state.remote = local;
                            state.timestamp = Utils.OptIntFormJson(json, "t", 0);
                            state.did = Communicator().GetDeviceID();
                            // dirty is true when a Write arrived during the request, so the state
                            // goes to WRITE_PENDING rather than IDLE.
                            dirty = state.local != null;

                            if (IsTestMode() && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                                Log.d(TAG, "Saved successfully. New sid: " + state.sid);
                            }
                        }

                        SetSaveState(dirty ? ESaveState.WRITE_PENDING : ESaveState.IDLE, true, false);
                        finished.run();
                    }
                });
                return true;

            case "fail":
                if (json.has("sid")) {
                    if (IsTestMode() && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                        Log.d(TAG, "Conflict while saving");
                    }

                    final byte[] decoded;

                    try {
                        // Unlike the login path, a Base64 error here is rethrown instead of read
                        // as empty data.
                        decoded = decompress(Base64.decode(json.optString("save", "")));
                    } catch (Base64DecoderException e) {
                        throw new RuntimeException(e);
                    }

                    GetAdSystem().AddCallback(new Runnable() {
                        public void run() {
                            synchronized (state) {
                                state.remote = decoded;
                                state.sid = Utils.OptIntFormJson(json, "sid", 0);
                                state.did = json.optString("did", "");
                                state.timestamp = Utils.OptIntFormJson(json, "t", 0);

                                // Any data queued during the request is dropped, and CONFLICT
                                // blocks Write, Flush and _write until ResolveConflict is called
                                // with this sid.
                                state.local = null;
                                state.flags.add(EFlags.CONFLICT);
                            }

                            if (listener != null) {
                                listener.OnSavesConflict(state.sid, state.remote, state.timestamp, state.did);
                            }

                            SetSaveState(ESaveState.CONFLICT, true, false);
                            finished.run();
                        }
                    });
                    return true;
                } else if (IsTestMode() && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                    Log.d(TAG, "Unknown status");
                }
                break;

            default:
                if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                    Log.d(TAG, "Unknown status");
                }
                break;
        }

        // For statuses not handled above, finished runs directly, with no state change or listener
        // call.
        finished.run();
        return true;
    }

    // Delay in ms until the next action may run, or -1 when there is nothing to do
    @CheckResult
    private long _check() {
        // The first branch covers forced work and any id change: FORCE or RECONNECT set, a player
        // to drop, or a different id to load; these wait only for forceMin. Queued data without
        // such a reason waits for the batching rules.
        synchronized (state) {
            if (!Collections.disjoint(EnumSet.of(EFlags.FORCE, EFlags.RECONNECT), state.flags) ||
                state.tpid == null && state.pid != null ||
                state.tpid != null && !state.tpid.equals(state.pid)) {
                return Math.max(forceMin - SystemClock.elapsedRealtime(), 0);
            }

            if (state.local != null) {
                // Waits for the later of forceMin, min and the earlier of target and max. Example:
                // target 103000, max 130000, min 110000, forceMin 0 gives 110000.
                return Math.max(Math.max(Math.max(Math.min(target, max), min), forceMin) - SystemClock.elapsedRealtime(), 0);
            }
        }

        return -1;
    }

    /**
     * Does nothing while BUSY, because the running action's finished Runnable calls this again
     * when it ends.
     */
    private void _schedule() {
        synchronized (state) {
            if (state.flags.contains(EFlags.BUSY)) {
                return;
            }

            final long time = _check();
            if (time < 0) {
                return;
            }

            _schedule(time);
        }
    }

    /**
     * Cancels any pending run and posts a new one after time ms, so only the most recent delay
     * counts.
     */
    private void _schedule(final long time) {
        Assert.assertNotNull(handler);

        synchronized (state) {
            if (scheduled != null) {
                handler.removeCallbacks(scheduled);
                scheduled = null;
            }

            if (IsTestMode() && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                Log.d(TAG, "Scheduling after " + 0.001 * time + " seconds");
            }

            scheduled = new Runnable() {
                public void run() {
                    synchronized (state) {
                        // A newer schedule may already have replaced this Runnable; only its own
                        // reference is cleared.
                        if (scheduled == this) {
                            scheduled = null;
                        }
                    }

                    _perform();
                }
            };

            handler.postDelayed(scheduled, time);
        }
    }

    private void _perform() {
        synchronized (state) {
            if (state.flags.contains(EFlags.BUSY)) {
                return;
            }

            // Checks again because conditions may have changed since posting; e.g. a later Write
            // that moved target postpones the run.
            final long time = _check();
            if (time < 0) {
                return;
            } else if (time > 0) {
                _schedule(time);
                return;
            }

            // BUSY is set before leaving the lock, so no second run can start while this one makes
            // its request without the lock.
            state.flags.add(EFlags.BUSY);
        }

        final Runnable finished = new Runnable() {
            public void run() {
                synchronized (state) {
                    state.flags.remove(EFlags.BUSY);
                    _schedule();
                }
            }
        };

        // Order matters: queued data is written before any logout, and _login runs only once no
        // player is connected.
        if (_write(finished)) {
            return;
        }

        if (_logout(finished)) {
            return;
        }

        if (_login(finished)) {
            return;
        }

        // None of the three applied, so BUSY is cleared now and the check runs again.
        finished.run();
    }

    /**
     * MD5 digest of the bytes, as hex text from Utils.AsHex.
     */
    @CheckResult
    @Nullable
    private String hash(@NonNull byte[] bytes) {
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            final byte[] digest = md.digest(bytes);
            return Utils.AsHex(digest);
        } catch (NoSuchAlgorithmException e) {
            Assert.fail("MD5 not supported");
            return null;
        }
    }

    /**
     * Reads "SV" as an array of Base64 strings. Each is decoded as UTF-8, "/UDS/update_hd.php" is
     * appended, and it becomes a URL. Entries that fail any step are skipped, and a list with no
     * valid entry keeps the current Connection.
     */
    private void updateServersListFromJson(@NonNull final JSONObject json) {
        final JSONArray mirrors;

        try {
            mirrors = json.getJSONArray("SV");
        } catch (JSONException ignored) {
            return;
        }

        if (mirrors.length() == 0) {
            return;
        }

        final List<URL> servers = new ArrayList<>();
        for (int i = 0; i < mirrors.length(); i++) {
            final String encoded;

            try {
                encoded = mirrors.getString(i);
            } catch (JSONException ignored) {
                continue;
            }

            final byte[] decoded;

            try {
                decoded = Base64.decode(encoded);
            } catch (Base64DecoderException ignored) {
                continue;
            }

            final String url = new String(decoded, Charset.forName("UTF-8")) + "/UDS/update_hd.php";

            final URL server;
            try {
                server = new URL(url);
            } catch (MalformedURLException ignored) {
                continue;
            }

            servers.add(server);
        }

        if (servers.size() == 0) {
            return;
        }

        // Only the first Connection fires OnSavesModuleReady; later lists replace the connection
        // without a listener call.
        final boolean first = connection == null;

        connection = new Connection(servers.toArray(new URL[servers.size()]));

        if (first) {
            GetAdSystem().AddCallback(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.OnSavesModuleReady();
                    }
                }
            });
        }
    }

    /**
     * forceMin is set inside the callback before finished clears BUSY, so the next login attempt,
     * still wanted because tpid differs from pid, waits at least 15000 ms.
     */
    private void onLoginFailed(@NonNull final Runnable finished) {
        if (IsTestMode() && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Couldn't connect");
        }

        GetAdSystem().AddCallback(new Runnable() {
            public void run() {
                synchronized (state) {
                    forceMin = SystemClock.elapsedRealtime() + 15000;
                }

                if (listener != null) {
                    listener.OnPlayerConnectionError();
                }

                SetSaveState(ESaveState.DISCONNECTED, true, false);
                finished.run();
            }
        });
    }

    /**
     * Last state reported to the listener; read and written under the State lock inside
     * SetSaveState.
     */
    @NonNull
    private ESaveState saveState = ESaveState.DISCONNECTED;

    /**
     * asInt returns the number given to each constant, which here matches its declaration
     * position.
     */
    @Keep
    public enum ESaveState {
        IDLE(0),
        DISCONNECTED(1),
        CONNECTING(2),
        WRITE_PENDING(3),
        WRITING(4),
        CONFLICT(5);

        private final int value;
        ESaveState(int value){
            this.value = value;
        }

        public int asInt() {
            return value;
        }
    }

    /**
     * The parameter named state hides the field, so the lock is taken on Saves.this.state. An
     * unchanged state causes no listener call.
     */
    private void SetSaveState(final ESaveState state, final boolean force, final boolean async) {
        final Runnable changeRunnable = new Runnable() {
            public void run() {
                synchronized (Saves.this.state) {
                    if (saveState == state) {
                        return;
                    }

                    // A non-forced change is dropped while the current state is CONNECTING or
                    // WRITE_PENDING; Write and ResolveConflict make the only non-forced calls, and
                    // all others pass force = true.
                    if (!force && (saveState == ESaveState.CONNECTING || saveState == ESaveState.WRITE_PENDING)) {
                        return;
                    }

                    saveState = state;
                }

                if (listener != null) {
                    listener.OnSavesStateChanged(state);
                }
            }
        };

        // Async changes are posted through AddCallback; the sync calls in this class are made from
        // callbacks that AddCallback already runs.
        if (async) {
            GetAdSystem().AddCallback(changeRunnable);
        } else {
            changeRunnable.run();
        }
    }

    /**
     * srefresh accepts a Number or a numeric String and is raised to at least MIN_DELAY: "5000"
     * gives 15000, 60000 stays 60000, and a non-numeric string leaves it unchanged.
     */
    @Override
    public void Refresh(int requestId, @NonNull JSONObject json) {
        updateServersListFromJson(json);

        final Object obj = json.opt("srefresh");

        Number num = null;
        if (obj instanceof Number) {
            num = (Number) obj;
        } else if (obj instanceof String) {
            try {
                num = Integer.valueOf((String) obj);
            } catch (NumberFormatException ignored) {
            }
        }

        if (num != null) {
            srefresh = Math.max(num.intValue(), MIN_DELAY);
        }
    }

    /**
     * Cached data only updates the server list; srefresh keeps its current value.
     */
    @Override
    public void RefreshFromCache(@NonNull JSONObject json, long savedOn, long savedUptime) {
        updateServersListFromJson(json);
    }
}

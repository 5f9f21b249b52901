/*
 * Maintains a list of game ads for an offerwall. It asks the server for an "appsWall" list and
 * caches each entry's JSON, a hash marker and its icon under a folder per app and per language. It
 * then publishes only the entries whose cache is complete, to currentAds and to the listener.
 * Start, RefreshAdsList and OnLanguageChanged only enqueue Tasks, which a token scheme runs one at
 * a time, and a newer task cancels the running one at its next IsTaskCanceled check. When the
 * server gives no usable reply, the reply last saved in the activity's preferences is parsed
 * instead, and only icons already on disk are used.
 */
package com.obvovel.adsystem;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.CheckResult;
import androidx.annotation.IntDef;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class ObvovelOfferwall extends Module {
    @NonNull
    private static final String TAG = "AdSystem: NO";

    /**
     * Plain holder filled by LoadAd from an entry's cache.json; only instances that passed every
     * LoadAd check are published.
     */
    @Keep
    public static class GameAd {
        public String gameTitle = null;
        public String gameDescription = null;
        public URL link = null;
        public String texturePath = null;
        /**
         * Published ads never carry TEXTURE_TYPE_UNKNOWN, because LoadAd rejects an icon with that
         * type.
         */
        public int textureType = TEXTURE_TYPE_UNKNOWN;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({TEXTURE_TYPE_UNKNOWN, TEXTURE_TYPE_JPEG, TEXTURE_TYPE_PNG})
        public @interface TextureType {
        }

        /**
         * Set by GetTextureType from the icon's file extension; only "png" and "jpg" are
         * recognised.
         */
        public static final int TEXTURE_TYPE_UNKNOWN = 0;
        public static final int TEXTURE_TYPE_JPEG = 1;
        public static final int TEXTURE_TYPE_PNG = 2;
    }

    @Keep
    public interface IObvovelOfferwall {
        /**
         * Delivered from an AddCallback runnable; ads_amount is the size of currentAds right after
         * it was replaced.
         */
        void OnObvovelOfferwallLoaded(int ads_amount);

        /**
         * Fired when the server reply is null or is not a JSON array; the saved reply may still
         * load afterwards and fire OnObvovelOfferwallLoaded as well.
         */
        void OnObvovelOfferwallLoadFailed();
    }

    @Nullable
    final IObvovelOfferwall listener;
    @NonNull
    private final Map<Integer, Object> parameters;
    @NonNull
    private final Session session;
    @NonNull
    private final Session.Listener sessionListener = new Session.Listener() {
    };
    /**
     * Replaced as a whole in LoadAds' callback; its monitor also guards started and language.
     */
    @NonNull
    final ArrayList<GameAd> currentAds = new ArrayList<>();
    /**
     * Pending tasks, each paired with the token AddTask gave it; the queue's monitor also guards
     * targetToken and currentToken.
     */
    @NonNull
    private final Queue<Pair<ObvovelOfferwall.Task, Integer>> taskQueue = new ConcurrentLinkedQueue<>();
    /**
     * Set when the first Start task runs; until then OnLanguageChanged only records the language
     * and does not refresh.
     */
    private boolean started = false;
    /**
     * Second path segment of each app's cache folder, so each language keeps its own cache.json
     * and icon.
     */
    @NonNull
    String language = "en";
    /**
     * Token of the task queued most recently; it starts counting at 1 because 0 marks the idle
     * state.
     */
    private int targetToken = 0;
    /**
     * Token of the task that is running, or 0 once the queue has drained; a running task counts as
     * canceled as soon as this differs from targetToken.
     */
    private int currentToken = 0;

    @Keep
    public ObvovelOfferwall(@NonNull Communicator communicator, @Nullable final IObvovelOfferwall listener, @NonNull Map<Integer, Object> parameters) {
        super(communicator, "ObvovelOfferwall");

        this.listener = listener;
        this.parameters = parameters;

        session = OpenSession();
        session.SetListener(sessionListener);

        PostInit();
    }

    @Keep
    @Nullable
    @CheckResult
    public GameAd GetAdByIndex(int i) {
        // Returns null when i is at or past the end of the list.
        synchronized (currentAds) {
            if (currentAds.size() > i)
                return currentAds.get(i);
        }
        return null;
    }

    @Keep
    @CheckResult
    public int GetAdCount() {
        synchronized (currentAds) {
            return currentAds.size();
        }
    }

    @Keep
    public void RefreshAdsList() {
        // Queued rather than run at once, so the refresh waits for the running task and cancels it
        // by raising targetToken.
        AddTask(new Task() {
            @Override
            public void run(@NonNull final Runnable onFinish) {
                Communicator().PushTask(new Runnable() {
                    @Override
                    public void run() {
                        RefreshAdsListSync(onFinish);
                    }
                }, 0L);
            }
        });
    }

    /**
     * Tries the server first and falls back to the saved reply only when RefreshAds returns false.
     * Every path ends in one onFinish call, either here or inside LoadAds, and without it the task
     * queue stalls. With nothing saved yet, the default value fails to parse and the task simply
     * finishes.
     */
    final void RefreshAdsListSync(@NonNull final Runnable onFinish) {
        if (IsTaskCanceled()) {
            onFinish.run();
            return;
        }

        if (RefreshAds(onFinish)) {
            return;
        }

        if (IsTaskCanceled()) {
            onFinish.run();
            return;
        }

        SharedPreferences preferences = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE);
        try {
            LoadAds(new JSONArray(preferences.getString("AdSystemObvovelOfferwallResponse", "")), false, onFinish);
        } catch (JSONException ignored) {
            onFinish.run();
        }
    }

    /**
     * Refresh the list of games to advertise
     *
     * @return true - got suitable response from server or the task was canceled, false - error occurred, no responses from server was received, etc.
     */
    private boolean RefreshAds(@NonNull final Runnable onFinish) {
        if (IsTaskCanceled()) {
            onFinish.run();
            return true;
        }

        // The request carries the market id from the constructor's parameters; the reply comes
        // back as the return value of SyncRequest.
        JSONObject request = new JSONObject();
        Utils.JSONPut(request, "cm", "appsWall");
        Utils.JSONPut(request, "market", parameters.get(Parameters.EKey.NORDCURRENTOFFERWALL_MARKET_ID));
        final String result = Connection().SyncRequest(new Request.Data(request));
        // Checked again because a newer task may have been queued while the request ran.
        if (IsTaskCanceled()) {
            onFinish.run();
            return true;
        }
        if (result == null) {
            if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                Log.d(TAG, "Damaged response received!");
            }

            // The failure is reported on the ad system's callback path, then returning false lets
            // RefreshAdsListSync load the saved reply.
            GetAdSystem().AddCallback(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.OnObvovelOfferwallLoadFailed();
                    }
                }
            });

            return false;
        }

        try {
            LoadAds(new JSONArray(result), true, onFinish);
        } catch (JSONException e) {
            if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                Log.d(TAG, "Error parsing json data: " + e.getMessage());
            }

            GetAdSystem().AddCallback(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.OnObvovelOfferwallLoadFailed();
                    }
                }
            });

            return false;
        }

        // The reply is saved only after it parsed as a JSON array, so an unparseable reply never
        // overwrites the saved one.
        synchronized (currentAds) {
            SharedPreferences.Editor editor = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE).edit();
            editor.putString("AdSystemObvovelOfferwallResponse", result);
            editor.apply();
        }

        return true;
    }

    /**
     * Builds newAds apart from the shared list, then swaps them in from an AddCallback runnable,
     * which checks cancellation once more. onFinish runs only after the listener has been told, so
     * the next task starts only after the new list is published. An element that is not an object
     * aborts the whole load and leaves currentAds as it was; an entry with an incomplete cache is
     * just skipped.
     */
    private void LoadAds(@NonNull final JSONArray array, final boolean loadImages, @NonNull final Runnable onFinish) {
        if (IsTaskCanceled()) {
            onFinish.run();
            return;
        }

        final int n = array.length();
        final ArrayList<GameAd> newAds = new ArrayList<>(n);
        for (int i = 0; i < n; ++i) {
            if (IsTaskCanceled()) {
                onFinish.run();
                return;
            }

            JSONObject obj = array.optJSONObject(i);
            if (obj == null) {
                onFinish.run();
                return;
            }

            GameAd gameAd = new GameAd();
            // A fresh server reply first fills or reuses the cache folder through UpdateAd; the
            // saved reply downloads nothing, so only entries still on disk pass LoadAd.
            if (!loadImages || UpdateAd(obj)) {
                if (LoadAd(obj, gameAd)) {
                    newAds.add(gameAd);
                }
            }
        }

        GetAdSystem().AddCallback(new Runnable() {
            @Override
            public void run() {
                if (IsTaskCanceled()) {
                    onFinish.run();
                    return;
                }
                int size;
                synchronized (currentAds) {
                    currentAds.clear();
                    for (GameAd gameAd : newAds) {
                        currentAds.add(gameAd);
                    }
                    size = currentAds.size();
                }

                if (listener != null) {
                    listener.OnObvovelOfferwallLoaded(size);
                }

                onFinish.run();
            }
        });
    }

    /**
     * Apart from AppID, reads only the cache.json that UpdateAd wrote, not obj. For AppID 42 and
     * language "en" the folder is <cacheDir>/42/en/. Each failed check (no cache.json, no marker
     * named after h, no icon, unknown extension, bad Link) deletes that folder, so the next
     * UpdateAd downloads the entry again.
     */
    public boolean LoadAd(@NonNull JSONObject obj, @NonNull GameAd gameAd) {
        int appId = Utils.OptIntFormJson(obj, "AppID", 0);
        if (appId == 0) {
            return false;
        }

        String path;
        synchronized (currentAds) {
            path = new File(getCacheDir(), appId + "/" + language) + "/";
        }

        JSONObject cache = ParseJSONData(path, "cache.json");
        if (cache == null) {
            DeleteRecursive(new File(path));
            return false;
        }

        if (!(new File(path + cache.optString("h", "") + ".hash")).exists()) {
            DeleteRecursive(new File(path));
            return false;
        }

        String textureName = GetTextureName(cache.optString("Icon", ""));
        if (!(new File(path + textureName)).exists()) {
            DeleteRecursive(new File(path));
            return false;
        }

        int textureType = GetTextureType(textureName);
        if (textureType == GameAd.TEXTURE_TYPE_UNKNOWN) {
            DeleteRecursive(new File(path));
            return false;
        }

        gameAd.textureType = textureType;
        gameAd.texturePath = path + textureName;
        gameAd.gameTitle = cache.optString("Name", "");
        gameAd.gameDescription = cache.optString("Desc", "");

        // A missing Link gives an empty string, which new URL rejects, so the entry is dropped.
        try {
            gameAd.link = new URL(cache.optString("Link", ""));
        } catch (MalformedURLException e) {
            gameAd.link = null;
        }

        if (gameAd.link == null) {
            DeleteRecursive(new File(path));
            return false;
        }

        return true;
    }

    /**
     * Returns true at once when the marker, the icon and cache.json all exist. A changed h value,
     * say from abc to abd, makes abd.hash missing and so forces a fresh download. Otherwise it
     * rebuilds the folder in this order: directories, an empty marker, cache.json holding the
     * server entry, then the icon.
     */
    private boolean UpdateAd(@NonNull JSONObject obj) {
        int appId = Utils.OptIntFormJson(obj, "AppID", 0);
        String icon = obj.optString("Icon", "");

        String name = GetTextureName(icon);
        int type = GetTextureType(name);

        if ((appId == 0) || type == GameAd.TEXTURE_TYPE_UNKNOWN) {
            return false;
        }

        String path;
        synchronized (currentAds) {
            path = new File(getCacheDir(), appId + "/" + language) + "/";
        }

        String hash = path + obj.optString("h", "") + ".hash";
        String texture = path + name;
        String cache = path + "cache.json";

        if ((new File(hash)).exists() && (new File(texture)).exists() && (new File(cache)).exists()) {
            return true;
        }

        // Removes stale files, including a marker left by an older h value.
        DeleteRecursive(new File(path));

        // False here means the folder could not be created fresh, and every later step is then
        // skipped.
        boolean create_status = (new File(path)).mkdirs();
        try {
            if (create_status) {
                create_status = (new File(hash)).createNewFile();
            }
        } catch (IOException e) {
            create_status = false;
        }

        if (create_status) {
            try (FileOutputStream out = new FileOutputStream(cache)) {
                out.write(obj.toString().getBytes(Charset.forName("UTF-8")));
            } catch (IOException e) {
                create_status = false;
            }
        }

        if (create_status) {
            try {
                // The icon is decoded, then re-encoded at quality 100 in the format its extension
                // names, so the file agrees with GetTextureType. An image that cannot be decoded
                // makes decodeStream return null, and the exception that follows lands in the
                // catch below.
                HttpURLConnection net_connection = (HttpURLConnection) (new URL(icon)).openConnection();
                net_connection.setDoInput(true);
                net_connection.connect();

                Bitmap texture_content;
                try (InputStream icon_stream = net_connection.getInputStream()) {
                    texture_content = BitmapFactory.decodeStream(icon_stream);
                }

                ByteArrayOutputStream byte_out = new ByteArrayOutputStream();
                texture_content.compress(type == GameAd.TEXTURE_TYPE_JPEG ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, byte_out);
                byte[] pixel_array = byte_out.toByteArray();

                try (FileOutputStream out = new FileOutputStream(texture)) {
                    out.write(pixel_array);
                }
            } catch (Exception e) {
                create_status = false;
            }
        }

        // Any failed step removes the partly written folder, so the next refresh starts over.
        if (!create_status) {
            DeleteRecursive(new File(path));
            return false;
        }

        return true;
    }

    @CheckResult
    public int GetTextureType(@NonNull String texture) {
        String ext = texture.substring(texture.lastIndexOf('.') + 1);
        return ext.compareToIgnoreCase("png") == 0 ? GameAd.TEXTURE_TYPE_PNG :
                (ext.compareToIgnoreCase("jpg") == 0 ? GameAd.TEXTURE_TYPE_JPEG : GameAd.TEXTURE_TYPE_UNKNOWN);
    }

    @CheckResult
    @NonNull
    public String GetTextureName(@NonNull String texture) {
        return texture.substring(texture.lastIndexOf('/') + 1);
    }

    /**
     * Deletes children first because File.delete removes only empty directories; failed deletions
     * are ignored.
     */
    private void DeleteRecursive(@NonNull File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                DeleteRecursive(child);
            }
        }

        file.delete();
    }

    @CheckResult
    @Nullable
    private static JSONObject ParseJSONData(@NonNull String path, @NonNull String file_name) {
        try (FileInputStream stream = new FileInputStream(path + file_name)) {
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            return new JSONObject(new String(buffer, "UTF-8"));
        } catch (IOException | JSONException ex) {
            return null;
        }
    }

    /**
     * An implementation must call onFinish when it is done, from any thread; until it does, no
     * other task starts.
     */
    public interface Task {
        void run(@NonNull Runnable onFinish);
    }

    /**
     * Raising targetToken marks the running task as canceled. NextTask(0) starts work only when
     * the queue is idle; otherwise the running task's onFinish reaches the new entry. Example:
     * tasks 1 and 2 are queued back to back, task 1 runs with currentToken 1, sees targetToken 2
     * and finishes early, then its onFinish polls task 2, which runs uncanceled.
     */
    private void AddTask(@NonNull final Task task) {
        final int token;
        synchronized (taskQueue) {
            token = ++targetToken;
            taskQueue.add(new Pair<>(task, token));
        }

        NextTask(0);
    }

    /**
     * token belongs to the task that just finished, or is 0 when called from AddTask; a mismatch
     * means the queue was already advanced, so the runnable drops out.
     */
    private void NextTask(final int token) {
        Communicator().PushTask(new Runnable() {
            @Override
            public void run() {
                final Pair<Task, Integer> next;
                synchronized (taskQueue) {
                    if (token != currentToken)
                        return;

                    next = taskQueue.poll();
                    if (next == null) {
                        currentToken = 0;
                        return;
                    }

                    currentToken = next.second;
                }

                next.first.run(new Runnable() {
                    @Override
                    public void run() {
                        NextTask(next.second);
                    }
                });
            }
        }, 0L);
    }

    @CheckResult
    final boolean IsTaskCanceled() {
        synchronized (taskQueue) {
            return currentToken != targetToken;
        }
    }

    @Override
    public void Start() {
        // started is set inside the task, so a language change made before the task runs is simply
        // stored, and this refresh reads it.
        AddTask(new Task() {
            @Override
            public void run(@NonNull final Runnable onFinish) {
                synchronized (currentAds) {
                    started = true;
                }
                Communicator().PushTask(new Runnable() {
                    @Override
                    public void run() {
                        RefreshAdsListSync(onFinish);
                    }
                }, 0L);
            }
        });
    }

    @Override
    public void OnLanguageChanged(@NonNull final String value) {
        synchronized (currentAds) {
            if (!started) {
                language = value;
                return;
            }
        }

        AddTask(new Task() {
            @Override
            public void run(@NonNull final Runnable onFinish) {
                synchronized (currentAds) {
                    language = value;
                }
                RefreshAdsListSync(onFinish);
            }
        });
    }

    @Override
    @NonNull
    public JSONObject BuildRefreshQuery(int requestId, @NonNull JSONObject current_refresh_query, boolean testMode) {
        if (!testMode) {
            return current_refresh_query;
        }

        JSONObject providers = current_refresh_query.optJSONObject("providers");
        if (providers == null) {
            providers = new JSONObject();
        }

        JSONObject statistics = providers.optJSONObject("Obvovel");
        if (statistics == null) {
            statistics = new JSONObject();
        }

        Utils.JSONPut(statistics, "Market ID", parameters.get(Parameters.EKey.NORDCURRENTOFFERWALL_MARKET_ID));

        Utils.JSONPut(providers, "Obvovel", statistics.length() > 0 ? statistics : null);
        Utils.JSONPut(current_refresh_query, "providers", providers);

        return current_refresh_query;
    }

    /**
     * Uses external cache storage when it is available and falls back to internal cache storage;
     * each ad then lives at <dir>/<AppID>/<language>/.
     */
    public File getCacheDir() {
        File cache = GetAdSystem().GetActivity().getExternalCacheDir();
        if (cache == null) {
            cache = GetAdSystem().GetActivity().getCacheDir();
        }
        return new File(cache, "ObvovelOfferwall");
    }
}

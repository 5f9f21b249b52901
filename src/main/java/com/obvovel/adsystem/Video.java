/*
 * Coordinates video ads across several provider services. Refresh sets the ordered provider list
 * and reads the "adkeys" JSON into a VideoCategories per provider, each holding named Category
 * objects that map priority numbers to ad unit ids. IsAvailable, Show, Load and the reward getters
 * walk the providers in that order and, inside a category, the ids from the lowest priority number
 * up. Each Category and the shared serviceListener are registered on the services, so load results
 * drive per-category fallback and reach the outer listeners; rewards and impressions are also sent
 * as events. Loads can be held in a pending set until a player ID arrives through the AdSystem
 * listener.
 */
package com.obvovel.adsystem;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvovel.adsystem.adunits.AdUnitId;
import com.obvovel.adsystem.modulesservices.IVideoService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

@Keep
public class Video extends Module {
    /**
     * Log tag used by every Log call in this module.
     */
    private static final String ADSYSTEM = "AdSystem: Video";

    /**
     * The same callback interface serves three roles: services report to it, Category objects
     * react to it, and the outer listeners receive it.
     */
    public interface IVideo {
        class ParameterNames {
            public static final String MEDIATION_PROVIDER = "mediation_provider";
            public static final String RESPONSE_ID = "response_id";
        }

        void OnVideoLoad(@NonNull Parameters.EProviders provider, AdUnitId videoId, @NonNull Map<String, String> additionalParams);

        void OnVideoLoadFailed(@NonNull Parameters.EProviders provider, AdUnitId videoId, @NonNull Map<String, String> additionalParams);

        void OnVideoOpen(@NonNull Parameters.EProviders provider, AdUnitId videoId, @NonNull Map<String, String> additionalParams);

        void OnVideoOpenFailed(@NonNull Parameters.EProviders provider, AdUnitId videoId, @NonNull Map<String, String> additionalParams);

        void OnVideoClose(@NonNull Parameters.EProviders provider, AdUnitId videoId, @NonNull Map<String, String> additionalParams);

        void OnVideoReward(@NonNull Parameters.EProviders provider, String rewardCurrency, int rewardAmount, AdUnitId videoId, @NonNull Map<String, String> additionalParams);

        void OnVideoProviderInitialized(@NonNull Parameters.EProviders provider, @NonNull Map<String, String> additionalParams);

        void OnVideoImpressionSuccess(@NonNull Parameters.EProviders provider, AdUnitId videoId, @NonNull Map<String, String> impressionParams);
    }

    /**
     * Holds the ad unit ids of one named category for a single service, keyed by priority, where a
     * lower number is tried first. It implements IVideo so the service reports load results
     * straight to it, which drives the fallback from one priority to the next.
     */
    public class Category implements IVideo {
        @NonNull
        private final String name;
        @NonNull
        private final IVideoService videoService;
        @NonNull
        private final Delegates<IVideo> listeners;
        @NonNull
        private final TreeMap<Integer, AdUnitId> prioritizedVideoIds = new TreeMap<>();
        /**
         * The priority whose load is in flight, or null when no fallback chain is running; guarded
         * by lock like the map.
         */
        @Nullable
        private Integer priorityBeingLoaded = null;
        private final Object lock = new Object();

        /**
         * Registers itself on the service during construction, so any Category that is dropped
         * must call UnregisterVideoServiceListener, or it keeps receiving callbacks.
         */
        public Category(@NonNull String name, @NonNull IVideoService videoService, @NonNull Delegates<IVideo> listeners) {
            this.name = name;
            this.videoService = videoService;
            this.listeners = listeners;
            videoService.VideoAddListener(this);
        }

        public void UnregisterVideoServiceListener() {
            videoService.VideoRemoveListener(this);
        }

        /**
         * A second id put under an existing priority replaces the first one.
         */
        public void PutVideoId(AdUnitId videoId, int priority) {
            synchronized (lock) {
                prioritizedVideoIds.put(priority, videoId);
            }
        }

        /**
         * Matches on the id's string form rather than on AdUnitId equality; false when the
         * category is empty.
         */
        public boolean ContainsVideoId(String videoId) {
            synchronized (lock) {
                for (AdUnitId id : prioritizedVideoIds.values()) {
                    if (Objects.equals(videoId, id.GetStringId()))
                        return true;
                }
                return false;
            }
        }

        /**
         * Returns a snapshot, so callers can iterate and call into the service without holding
         * lock while the map changes.
         */
        @NonNull
        public ArrayList<AdUnitId> GetAllVideoIds() {
            synchronized (lock) {
                return new ArrayList<>(prioritizedVideoIds.values());
            }
        }

        /**
         * A null map leaves the category empty. A priorityBeingLoaded that is missing from the new
         * keys is reset to the first key by the next VideoLoad.
         */
        public void ReplaceAllVideoIds(@Nullable Map<Integer, AdUnitId> newVideosIds) {
            synchronized (lock) {
                prioritizedVideoIds.clear();
                if (newVideosIds != null) prioritizedVideoIds.putAll(newVideosIds);
            }
        }

        /**
         * Checks ids in ascending priority order and stops at the first one the service reports as
         * available.
         */
        public boolean VideoAvailable() {
            for (AdUnitId adUnitId : GetAllVideoIds()) {
                if (videoService.VideoAvailable(adUnitId)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Shows the first available id in priority order and returns the service's result; false
         * when nothing is available.
         */
        public boolean VideoShow() {
            for (AdUnitId adUnitId : GetAllVideoIds()) {
                if (videoService.VideoAvailable(adUnitId)) {
                    return videoService.VideoShow(adUnitId);
                }
            }
            return false;
        }

        /**
         * Starts or continues the fallback chain. If any id is already available, no load is made
         * and the chain is reset. Otherwise the load goes to the current priorityBeingLoaded, or
         * to the lowest key when no chain is running or that key has been removed.
         */
        public void VideoLoad() {
            if (VideoAvailable()) {
                synchronized (lock) {
                    priorityBeingLoaded = null;
                }
                return;
            }

            // The id is read under lock, but the service call happens outside it, so callbacks
            // that re-enter this Category do not run while the lock is held.
            AdUnitId adUnitId;
            synchronized (lock) {
                if (priorityBeingLoaded == null || !prioritizedVideoIds.containsKey(priorityBeingLoaded)) {
                    priorityBeingLoaded = prioritizedVideoIds.firstKey();
                }
                adUnitId = prioritizedVideoIds.get(priorityBeingLoaded);
            }
            videoService.VideoLoad(adUnitId);
        }

        /**
         * Reports the currency of the first available id in priority order; null when none is
         * available.
         */
        @Nullable
        public String GetRewardCurrency() {
            for (AdUnitId adUnitId : GetAllVideoIds()) {
                if (videoService.VideoAvailable(adUnitId)) {
                    return videoService.GetRewardCurrency(adUnitId);
                }
            }
            return null;
        }

        /**
         * Same selection as GetRewardCurrency; 0.0 when no id is available.
         */
        public float GetRewardAmount() {
            for (AdUnitId adUnitId : GetAllVideoIds()) {
                if (videoService.VideoAvailable(adUnitId)) {
                    return videoService.GetRewardAmount(adUnitId);
                }
            }
            return 0.0F;
        }

        ///////////////////
        /// VideoListener
        ///////////////////

        @Override
        public void OnVideoLoad(@NonNull final Parameters.EProviders provider, final AdUnitId videoId, @NonNull final Map<String, String> additionalParams) {
            // A successful load of any id in this category ends the fallback chain, so the next
            // VideoLoad starts again from the lowest key.
            if (videoId == null) return;
            synchronized (lock) {
                if (prioritizedVideoIds.containsValue(videoId)) {
                    priorityBeingLoaded = null;
                }
            }
        }

        @Override
        public void OnVideoLoadFailed(@NonNull Parameters.EProviders provider, final AdUnitId videoId, @NonNull final Map<String, String> additionalParams) {
            if (videoId == null) return;
            Integer newPriority = null;
            synchronized (lock) {
                // Failures for ids outside this category are left to other Category objects on the
                // same service.
                if (!prioritizedVideoIds.containsValue(videoId)) return;
                if (priorityBeingLoaded != null) {
                    newPriority = prioritizedVideoIds.higherKey(priorityBeingLoaded);
                    priorityBeingLoaded = newPriority;
                }
            }
            // VideoLoad is called outside lock. It first rechecks availability, so an id that
            // became ready in the meantime ends the chain without another load.
            if (newPriority != null) {
                VideoLoad();
            } else {
                listeners.ForEach(new Delegates.Action<IVideo>() {
                    @Override
                    public void perform(@NonNull IVideo listener) {
                        listener.OnVideoLoadFailed(provider, videoId, additionalParams);
                    }
                });
            }
        }

        @Override
        public void OnVideoOpen(@NonNull Parameters.EProviders provider, AdUnitId videoId, @NonNull Map<String, String> additionalParams) {

        }

        @Override
        public void OnVideoOpenFailed(@NonNull Parameters.EProviders provider, AdUnitId videoId, @NonNull Map<String, String> additionalParams) {

        }

        @Override
        public void OnVideoClose(@NonNull Parameters.EProviders provider, AdUnitId videoId, @NonNull Map<String, String> additionalParams) {

        }

        @SuppressWarnings("unused")
        @Override
        public void OnVideoReward(@NonNull Parameters.EProviders provider, String rewardCurrency, int rewardAmount, AdUnitId videoId, @NonNull Map<String, String> additionalParams) {
            // Unused
        }

        @Override
        public void OnVideoProviderInitialized(@NonNull Parameters.EProviders provider, @NonNull Map<String, String> additionalParams) {

        }

        @Override
        public void OnVideoImpressionSuccess(@NonNull Parameters.EProviders provider, AdUnitId videoId, @NonNull Map<String, String> impressionParams) {

        }

    }

    /**
     * Maps category names to Category objects for one service. Every public method locks
     * videoCategories; the private helpers lock it again, which Java monitors allow from the same
     * thread.
     */
    public class VideoCategories {
        @NonNull
        private final Map<String, Category> videoCategories = new HashMap<>();
        @NonNull
        private final IVideoService videoService;
        @NonNull
        private final Delegates<IVideo> listeners;

        /**
         * Builds one Category per category found in the JSON; the ids are grouped as in
         * GetCategorizedEntriesFromJson.
         */
        public VideoCategories(@NonNull JSONObject allCategoriesAndUnitIds, @NonNull IVideoService videoService, @NonNull Delegates<IVideo> listeners) {
            this.videoService = videoService;
            this.listeners = listeners;
            Map<String, ArrayList<Entry>> videoIdsPerCategory = GetCategorizedEntriesFromJson(allCategoriesAndUnitIds);
            for (Map.Entry<String, ArrayList<Entry>> categoryEntry : videoIdsPerCategory.entrySet()) {
                CreateCategoryIfNotExists(categoryEntry.getKey(), categoryEntry.getValue());
            }
        }

        /**
         * Brings the categories in line with new JSON. Categories absent from it are unregistered
         * from the service before removal, so they stop getting callbacks. Existing ones have all
         * their ids replaced, and new ones are created and registered.
         */
        public void UpdateCategories(@NonNull JSONObject categoriesJson) {
            Map<String, ArrayList<Entry>> videoIdsPerCategory = GetCategorizedEntriesFromJson(categoriesJson);
            synchronized (videoCategories) {
                Set<String> receivedCategoryNames = videoIdsPerCategory.keySet();
                Iterator<Map.Entry<String, Category>> iterator = videoCategories.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Category> entry = iterator.next();
                    String categoryName = entry.getKey();
                    Category category = entry.getValue();
                    // Removal goes through the iterator, because removing through the map while
                    // iterating it would throw ConcurrentModificationException.
                    if (!receivedCategoryNames.contains(categoryName)) {
                        category.UnregisterVideoServiceListener();
                        iterator.remove();
                    }
                }

                for (Map.Entry<String, ArrayList<Entry>> categoryEntry : videoIdsPerCategory.entrySet()) {
                    String category = categoryEntry.getKey();
                    ArrayList<Entry> videoIds = categoryEntry.getValue();
                    // A category either exists and is refilled, or is created here, so each
                    // received name ends up with exactly its received ids.
                    if (!ReplaceExistingCategoryEntries(category, videoIds)) {
                        CreateCategoryIfNotExists(category, videoIds);
                    }
                }
            }
        }

        /**
         * Unregisters every Category before clearing, so none of them keeps listening to the
         * service.
         */
        public void RemoveAllCategories() {
            synchronized (videoCategories) {
                for (Category category : videoCategories.values()) {
                    category.UnregisterVideoServiceListener();
                }
                videoCategories.clear();
            }
        }

        /**
         * Returns null for an unknown name; callers treat that as the service having no such
         * category.
         */
        @Nullable
        public Category GetCategory(@NonNull String category) {
            synchronized (videoCategories) {
                if (videoCategories.containsKey(category)) {
                    return videoCategories.get(category);
                }
            }
            return null;
        }

        @NonNull
        public ArrayList<Category> GetAllCategories() {
            synchronized (videoCategories) {
                return new ArrayList<>(videoCategories.values());
            }
        }

        /**
         * Concatenates every category's ids; within a category they follow priority order, while
         * the order of categories follows the HashMap.
         */
        @NonNull
        public ArrayList<AdUnitId> GetAllVideoIds() {
            ArrayList<AdUnitId> adUnitIds = new ArrayList<>();
            synchronized (videoCategories) {
                for (Category c : videoCategories.values()) {
                    adUnitIds.addAll(c.GetAllVideoIds());
                }
            }
            return adUnitIds;
        }

        @NonNull
        private Map<String, ArrayList<Entry>> GetCategorizedEntriesFromJson(@NonNull JSONObject entriesWithIdsAndNames) {
            Map<String, ArrayList<Entry>> videoIdsPerCategory = new HashMap<>();
            Iterator<String> videoIdsIterator = entriesWithIdsAndNames.keys();
            while (videoIdsIterator.hasNext()) {
                String videoId = videoIdsIterator.next();
                String videoName = entriesWithIdsAndNames.optString(videoId);
                Entry newEntry = new Entry(videoId, videoName);
                String category = newEntry.GetVideoId().GetCategory();
                if (!videoIdsPerCategory.containsKey(category)) {
                    videoIdsPerCategory.put(category, new ArrayList<Entry>());
                }
                videoIdsPerCategory.get(category).add(newEntry);
            }
            return videoIdsPerCategory;
        }

        /**
         * Returns false and leaves an existing category untouched; otherwise it creates the
         * category, which registers with the service, and fills it with the given entries.
         */
        private boolean CreateCategoryIfNotExists(@NonNull String category, @NonNull ArrayList<Entry> videoIds) {
            synchronized (videoCategories) {
                if (videoCategories.containsKey(category)) {
                    return false;
                }
                Category categoryObj = new Category(category, videoService, listeners);
                videoCategories.put(category, categoryObj);
                for (Entry videoId : videoIds) {
                    categoryObj.PutVideoId(videoId.GetVideoId(), videoId.GetVideoIdPriority());
                }
            }
            return true;
        }

        /**
         * Entries with equal priorities collapse into one map key, so only the last one read
         * survives, just as with PutVideoId. Returns false when the category does not exist, so
         * the caller creates it.
         */
        private boolean ReplaceExistingCategoryEntries(@NonNull String category, @NonNull ArrayList<Entry> videoIds) {
            Category categoryObj;
            synchronized (videoCategories) {
                categoryObj = videoCategories.get(category);
            }
            if (categoryObj != null) {
                Map<Integer, AdUnitId> videoIdsWithPriorities = new HashMap<>();
                for (Entry id : videoIds) {
                    videoIdsWithPriorities.put(id.GetVideoIdPriority(), id.GetVideoId());
                }
                categoryObj.ReplaceAllVideoIds(videoIdsWithPriorities);
                return true;
            }
            return false;
        }

        /**
         * Parses one JSON key of the form name + "_p" + number into a priority, and uses the part
         * before the separator as the second AdUnitId argument.
         */
        public class Entry {
            /**
             * Used when the key has no valid priority suffix. It sorts after any small explicit
             * priority, so such ids are tried late.
             */
            private static final int DEFAULT_PRIORITY = 1000;
            private static final int MIN_PRIORITY_VALUE = 1;
            private static final String PRIORITY_SEPARATOR = "_p";

            private AdUnitId videoId;
            private int priority;

            /**
             * Example: key "rewarded_p3" gives separator index 8, digits start at 10, priority 3
             * and second argument "rewarded". Keys "rewarded", "rewarded_p", "rewarded_px" and
             * "rewarded_p0" all fall back to the whole key and priority 1000.
             * NumberFormatException, thrown for "px", is an IllegalArgumentException and lands in
             * the same catch.
             */
            public Entry(String videoKey, String videoId) {
                // lastIndexOf takes the final "_p", so a name that itself contains "_p" keeps that
                // part in the name.
                int sepIndex = videoKey.lastIndexOf(PRIORITY_SEPARATOR);
                try {
                    if (sepIndex == -1) throw new IllegalArgumentException();
                    int priorityValueBeginIndex = sepIndex + PRIORITY_SEPARATOR.length();
                    if (priorityValueBeginIndex >= videoKey.length()) throw new IllegalArgumentException();
                    int priority = Integer.parseInt(videoKey.substring(priorityValueBeginIndex));
                    if (priority < MIN_PRIORITY_VALUE) throw new IllegalArgumentException();
                    this.videoId = new AdUnitId(videoId, videoKey.substring(0, sepIndex));
                    this.priority = priority;
                } catch (IllegalArgumentException ignored) {
                    // No valid priority in the key
                    this.videoId = new AdUnitId(videoId, videoKey);
                    this.priority = DEFAULT_PRIORITY;
                }
            }

            public AdUnitId GetVideoId() {
                return videoId;
            }

            public int GetVideoIdPriority() {
                return priority;
            }
        }
    }

    @NonNull
    private final AdSystem.IAdSystemNotification adsystemService = new AdSystem.IAdSystemNotification() {
        @Override
        public void OnPlayerIdSet(String playerId) {
            Log.d(ADSYSTEM, "OnPlayerIdSet: Received new player ID: \"" + playerId + "\".");

            if (!usePlayerIdForRewards) {
                Log.d(ADSYSTEM, "OnPlayerIdSet: usePlayerIdForRewards = false. Player ID is ignored.");
                return;
            }

            synchronized (pendingLoadLock) {
                // A null ID counts as a real value once set. The first call with null still marks
                // the ID as set and releases pending loads; later identical calls are ignored.
                if (playerIdWasSet && (playerId != null ? playerId.equals(Video.this.playerId) : Video.this.playerId == null)) {
                    // Same ID
                    Log.d(ADSYSTEM, "OnPlayerIdSet: Player ID hasn't changed. Ignoring new player ID.");
                    return;
                }

                playerIdWasSet = true;
                Video.this.playerId = playerId;
                Log.d(ADSYSTEM, "OnPlayerIdSet: Updated player ID.");
                // Services get the new ID before LoadPendingVideos runs, so the released loads are
                // made after every service has seen it.
                for (IVideoService service : videoServices) {
                    service.VideoOnPlayerIdChanged(playerId);
                }
                // Runs while pendingLoadLock is held; LoadPendingVideos locks the same monitor
                // again, which is allowed from this thread.
                LoadPendingVideos();
            }
        }

        @Override
        public void OnAdvertisingIdReceived() {
            // Ignored
        }

        @Override
        public void OnCreate() {
            // Ignored
        }

        @Override
        public void OnStart() {
            // Ignored
        }

        @Override
        public void OnResume() {
            // Ignored
        }

        @Override
        public void OnPause() {
            // Ignored
        }

        @Override
        public void OnStop() {
            // Ignored
        }

        @Override
        public void OnDestroy() {
            // Ignored
        }

        @Override
        public void OnActivityResult(int requestCode, int resultCode, Intent data) {
            // Ignored
        }

        @Override
        public void OnRemotePushNotificationsTokenSet(String token) {
            // Ignored
        }
    };

    @NonNull
    private final IVideo serviceListener = new IVideo() {
        @Override
        public void OnVideoLoad(@NonNull final Parameters.EProviders provider, final AdUnitId videoId, @NonNull final Map<String, String> additionalParams) {
            Log.d(ADSYSTEM, String.format("Loaded video %s, provider: %s.", videoId, provider.GetName()));
            listeners.ForEach(new Delegates.Action<IVideo>() {
                @Override
                public void perform(@NonNull IVideo listener) {
                    listener.OnVideoLoad(provider, videoId, additionalParams);
                }
            });
        }

        @Override
        public void OnVideoLoadFailed(@NonNull final Parameters.EProviders provider, final AdUnitId videoId, @NonNull final Map<String, String> additionalParams) {
            Log.d(ADSYSTEM, String.format("Failed to load video %s, provider: %s.", videoId, provider.GetName()));

            IVideoService providerService = null;
            // The service is found by comparing its service name with the provider name. No match
            // means the failure is dropped without any notification.
            for (IVideoService s : videoServices) {
                if (s.GetServiceName().equals(provider.GetName())) {
                    providerService = s;
                    break;
                }
            }

            if (providerService == null) return;

            boolean containsProvider = false;
            synchronized (videoCategoriesByProviders) {
                containsProvider = videoCategoriesByProviders.containsKey(providerService);
            }

            if (!containsProvider) {
                listeners.ForEach(new Delegates.Action<IVideo>() {
                    @Override
                    public void perform(@NonNull IVideo listener) {
                        listener.OnVideoLoadFailed(provider, videoId, additionalParams);
                    }
                });
            }
        }

        @Override
        public void OnVideoOpen(@NonNull final Parameters.EProviders provider, final AdUnitId videoId, @NonNull final Map<String, String> additionalParams) {
            Log.d(ADSYSTEM, String.format("Opening video %s, provider: %s.", videoId, provider.GetName()));
            listeners.ForEach(new Delegates.Action<IVideo>() {
                @Override
                public void perform(@NonNull IVideo listener) {
                    listener.OnVideoOpen(provider, videoId, additionalParams);
                }
            });
        }

        @Override
        public void OnVideoOpenFailed(@NonNull final Parameters.EProviders provider, final AdUnitId videoId, @NonNull final Map<String, String> additionalParams) {
            Log.d(ADSYSTEM, String.format("Failed to open video %s, provider: %s.", videoId, provider.GetName()));
            listeners.ForEach(new Delegates.Action<IVideo>() {
                @Override
                public void perform(@NonNull IVideo listener) {
                    listener.OnVideoOpenFailed(provider, videoId, additionalParams);
                }
            });
        }

        @Override
        public void OnVideoClose(@NonNull final Parameters.EProviders provider, final AdUnitId videoId, @NonNull final Map<String, String> additionalParams) {
            Log.d(ADSYSTEM, String.format("Closed video %s, provider: %s.", videoId, provider.GetName()));
            // With automatic loading on, new loads for every provider start before the listeners
            // hear of the close.
            if (automaticVideoLoading) {
                LoadAll();
            }
            listeners.ForEach(new Delegates.Action<IVideo>() {
                @Override
                public void perform(@NonNull IVideo listener) {
                    listener.OnVideoClose(provider, videoId, additionalParams);
                }
            });
        }

        @Override
        public void OnVideoReward(@NonNull final Parameters.EProviders provider, final String rewardCurrency, final int rewardAmount, final AdUnitId videoId, @NonNull final Map<String, String> additionalParams) {
            Log.d(ADSYSTEM, String.format("Received reward for video %s. Reward name: %s, amount: %d, provider: %s.", videoId, rewardCurrency, rewardAmount, provider.GetName()));

            // The Events module is looked up on each reward, so a missing module only skips the
            // event; the listeners are still called.
            Events eventsModule = (Events) AdSystem.GetInstance().GetCommunicator().GetModule(Parameters.EModule.GetName(Parameters.EModule.EVENTS));
            if (eventsModule != null) {
                Map<String, String> custom = new HashMap<>();
                custom.put("provider", provider.GetName());
                custom.put("adUnitId", videoId.GetStringId() != null ? videoId.GetStringId() : "");
                custom.put("rewardType", rewardCurrency != null ? rewardCurrency : "");
                custom.put("rewardAmount", Integer.toString(rewardAmount));
                // additionalParams are added last, so any of their keys overwrite the four fields
                // set above.
                custom.putAll(additionalParams);
                eventsModule.SendEvent(Parameters.EProviders.ADJUST.asInt(), "AdReward", custom, null);
            }

            listeners.ForEach(new Delegates.Action<IVideo>() {
                @Override
                public void perform(@NonNull IVideo listener) {
                    listener.OnVideoReward(provider, rewardCurrency, rewardAmount, videoId, additionalParams);
                }
            });
        }

        @Override
        public void OnVideoProviderInitialized(@NonNull final Parameters.EProviders provider, @NonNull final Map<String, String> additionalParams) {
            Log.d(ADSYSTEM, String.format("Initialized provider %s.", provider.GetName()));
            listeners.ForEach(new Delegates.Action<IVideo>() {
                @Override
                public void perform(@NonNull IVideo listener) {
                    listener.OnVideoProviderInitialized(provider, additionalParams);
                }
            });
        }

        @Override
        public void OnVideoImpressionSuccess(@NonNull final Parameters.EProviders provider, final AdUnitId videoId, @NonNull final Map<String, String> impressionParams) {
            // The mediated provider name is used only in the log line; "none" stands in when the
            // parameters lack it.
            final String mediatedProvider = impressionParams.get("mediatedProvider");
            final String mediatedProviderEventParam = mediatedProvider != null ? mediatedProvider : "none";
            final String adUnitId = videoId.GetStringId() != null ? videoId.GetStringId() : "";

            Log.d(ADSYSTEM, String.format("Successful video impression. Video: %s, provider: %s, mediated provider: %s.",
                    videoId, provider.GetName(), mediatedProviderEventParam));

            Events eventsModule = (Events) AdSystem.GetInstance().GetCommunicator().GetModule(Parameters.EModule.GetName(Parameters.EModule.EVENTS));

            if (eventsModule != null) {
                Map<String, String> eventParameters = new HashMap<>();

                eventParameters.put("provider", provider.GetName());
                eventParameters.put("adUnitId", adUnitId);
                // impressionParams are added after provider and adUnitId, so an entry with either
                // key overrides them in the event.
                eventParameters.putAll(impressionParams);

                // Send impression event to Adjust.
                eventsModule.SendEvent(Parameters.EProviders.ADJUST.asInt(), "AdImpression", eventParameters, null);
            }

            // A copy is used, so the caller's map is not modified, and the adUnitId set here wins
            // over any value that was passed in.
            final Map<String, String> paramsWithAdUnitId = new HashMap<>(impressionParams);
            paramsWithAdUnitId.put("adUnitId", adUnitId);

            listeners.ForEach(new Delegates.Action<IVideo>() {
                @Override
                public void perform(@NonNull IVideo listener) {
                    listener.OnVideoImpressionSuccess(provider, videoId, paramsWithAdUnitId);
                }
            });
        }
    };

    @NonNull
    private Delegates<IVideo> listeners = new Delegates<>();
    @NonNull
    private List<IVideoService> priorities = new LinkedList<>();
    @NonNull
    private final Map<IVideoService, VideoCategories> videoCategoriesByProviders = new HashMap<>();
    /**
     * Categories whose load is waiting for a player ID; LinkedHashSet keeps request order and
     * drops repeats.
     */
    private Set<String> categoriesPendingLoad = new LinkedHashSet<>();
    /**
     * When true, every category is waiting, and the per-category set is not used.
     */
    private boolean allCategoriesPendingLoad = false;
    /**
     * Guards the pending set and flag together with playerId and playerIdWasSet.
     */
    private final Object pendingLoadLock = new Object();
    private final boolean automaticVideoLoading;
    @Nullable
    private String playerId = null;
    /**
     * Kept apart from playerId because null is an accepted ID once it has been set.
     */
    private boolean playerIdWasSet = false;

    private boolean usePlayerIdForRewards = true;

    @NonNull
    private IVideoService[] videoServices = new IVideoService[0];

    @Keep
    public Video(@NonNull Communicator p_Communicator, @Nullable IVideo p_Listener, @NonNull Map<Integer, Object> p_Options) {
        super(p_Communicator, "Video");

        if (p_Listener != null) {
            this.listeners.AddThreadSafe(p_Listener);
        }

        try {
            // VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS equal to 1 turns off the wait for a player ID.
            // A missing option unboxes null and throws, which is caught, keeping the default true.
            this.usePlayerIdForRewards = (int) p_Options.get(Parameters.EKey.VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS) != 1;
        } catch (Exception ignored) {
        }

        AdSystem.GetInstance().AddListener(adsystemService);

        List<IVideoService> services = Provider.BuildAll(Parameters.EModule.VIDEO, p_Options, IVideoService.class);
        videoServices = services.toArray(new IVideoService[services.size()]);
        for (IVideoService service : videoServices) {
            // Only the shared serviceListener is attached here; Category listeners are attached
            // later when Refresh builds categories.
            service.VideoAddListener(serviceListener);
        }

        // Without VIDEO_AUTOMATIC_LOADING, automatic loading stays off.
        this.automaticVideoLoading = p_Options.containsKey(Parameters.EKey.VIDEO_AUTOMATIC_LOADING)
                && (int) p_Options.get(Parameters.EKey.VIDEO_AUTOMATIC_LOADING) == 1;

        // A player ID that the AdSystem already holds is replayed through the same path as a live
        // notification, so pending-load state starts out correct.
        String previousId = AdSystem.GetInstance().GetPlayerId();
        if (previousId != null) {
            adsystemService.OnPlayerIdSet(previousId);
        }

        this.PostInit();
    }

    @Override
    @Keep
    public void Release() {
        // Detaches from the services and from AdSystem before the collections are reset, so no
        // callbacks reach the discarded state.
        for (IVideoService service : videoServices) {
            service.VideoRemoveListener(serviceListener);
        }

        AdSystem.GetInstance().RemoveListener(adsystemService);
        this.listeners = new Delegates<>();
        this.videoServices = new IVideoService[0];
        this.priorities = new LinkedList<>();
        // Each category is unregistered from its service before the map is cleared.
        for (VideoCategories categories : this.videoCategoriesByProviders.values())
            categories.RemoveAllCategories();
        this.videoCategoriesByProviders.clear();
        super.Release();

    }

    @Keep
    public boolean IsAvailable(@Nullable String category) {
        for (final IVideoService provider : priorities) {
            if (category != null) {
                Category videoCategory = GetVideoCategory(category, provider);
                if (videoCategory != null && videoCategory.VideoAvailable()) return true;
            } else {
                if (provider.VideoAvailable(null)) return true;
            }
        }
        return false;
    }

    @Keep
    public void Show(@Nullable String category) {
        boolean wasShown = false;
        for (final IVideoService provider : priorities) {
            if (category != null) {
                Category videoCategory = GetVideoCategory(category, provider);
                if (videoCategory != null && videoCategory.VideoAvailable()) {
                    wasShown = videoCategory.VideoShow();
                    break;
                }
            } else {
                if (provider.VideoAvailable(null)) {
                    wasShown = provider.VideoShow(null);
                    break;
                }
            }
        }
        if (!wasShown) {
            // No suitable ad unit ID was found, pass the error on.
            Map<String, String> adParams = new HashMap<>();
            // Goes through serviceListener, so the failure is logged and delivered to the outer
            // listeners like a service report, with UNKNOWN as the provider.
            serviceListener.OnVideoOpenFailed(
                    Parameters.EProviders.UNKNOWN,
                    new AdUnitId("", category == null ? "" : category),
                    adParams);
        }
    }

    @Keep
    public void Load(@Nullable String category) {
        if (DelayVideoLoadIfPlayerIdNotSet(category)) {
            Log.d(ADSYSTEM, "Player ID not set - delaying video load for category '" + category + "'.");
            return;
        }

        boolean foundCategory = category == null;

        if (category == null) {
            LoadAll();
        } else {
            for (final IVideoService provider : priorities) {
                Category videoCategory = GetVideoCategory(category, provider);
                if (!provider.IsInitializedForVideos()) {
                    Log.d(ADSYSTEM, "Tried to request video load from not initialized provider (" + provider.GetServiceName() + ") – ignoring");
                    continue;
                }
                if (videoCategory != null) {
                    videoCategory.VideoLoad();
                    foundCategory = true;
                }
            }
        }

        if (!foundCategory) {
            Log.e(ADSYSTEM, "Received video load request for non-existent category '" + category + "'! Ignoring.");
        }
    }

    @Keep
    @Nullable
    public String GetRewardCurrency(@Nullable String category) {
        // Returns the currency of the first available video by service order; null when none is
        // available.
        for (final IVideoService provider : priorities) {
            if (category != null) {
                Category videoCategory = GetVideoCategory(category, provider);
                if (videoCategory != null && videoCategory.VideoAvailable()) {
                    return videoCategory.GetRewardCurrency();
                }
            } else {
                if (provider.VideoAvailable(null)) {
                    return provider.GetRewardCurrency(null);
                }
            }
        }
        return null;
    }

    @Keep
    public float GetRewardAmount(@Nullable String category) {
        for (final IVideoService provider : priorities) {
            if (category != null) {
                Category videoCategory = GetVideoCategory(category, provider);
                if (videoCategory != null && videoCategory.VideoAvailable()) {
                    return videoCategory.GetRewardAmount();
                }
            } else {
                if (provider.VideoAvailable(null)) {
                    return provider.GetRewardAmount(null);
                }
            }
        }
        return 0.0F;
    }

    @Keep
    public void AddListener(@NonNull IVideo p_Listener, boolean p_ThreadSafe) {
        if (p_ThreadSafe) {
            this.listeners.AddThreadSafe(p_Listener);
        } else {
            this.listeners.Add(p_Listener);
        }
    }

    /**
     * Loads each category of each initialized service. A service without categories is asked to
     * load with a null ad unit instead, and uninitialized services are skipped.
     */
    private void LoadAll() {
        if (DelayVideoLoadIfPlayerIdNotSet(null)) {
            return;
        }

        for (final IVideoService provider : priorities) {
            VideoCategories categories;
            synchronized (videoCategoriesByProviders) {
                categories = videoCategoriesByProviders.get(provider);
            }
            if (!provider.IsInitializedForVideos()) {
                Log.d(ADSYSTEM, "Tried to request video from not initialized provider (" + provider.GetServiceName() + ") – ignoring");
                continue;
            }
            if (categories != null) {
                for (Category category : categories.GetAllCategories()) {
                    category.VideoLoad();
                }
            } else {
                provider.VideoLoad(null);
            }
        }
    }

    private void LoadPendingVideos() {
        // Each Load call reenters DelayVideoLoadIfPlayerIdNotSet, which now returns false because
        // the ID is set, so nothing is added to the set while it is being iterated.
        synchronized (pendingLoadLock) {
            if (allCategoriesPendingLoad) {
                this.LoadAll();
            } else {
                for (String category : this.categoriesPendingLoad) {
                    this.Load(category);
                }
            }
            // Both pending markers are cleared after replay, so the same requests are not replayed
            // on a later ID change.
            categoriesPendingLoad.clear();
            allCategoriesPendingLoad = false;
        }
    }

    @Nullable
    private Category GetVideoCategory(String category, IVideoService provider) {
        if (category == null) return null;
        Category videoCategory;
        synchronized (videoCategoriesByProviders) {
            if (!videoCategoriesByProviders.containsKey(provider)) {
                return null;
            }
            VideoCategories categoriesForProvider = videoCategoriesByProviders.get(provider);
            videoCategory = categoriesForProvider.GetCategory(category);
        }
        return videoCategory;
    }

    private void PassVideoUnitIdsToProviders() {
        // Every service in priorities gets the flattened ids of all its categories; those without
        // categories get an empty list, which replaces whatever they held before.
        synchronized (videoCategoriesByProviders) {
            for (IVideoService provider : priorities) {
                if (videoCategoriesByProviders.containsKey(provider)) {
                    VideoCategories categoriesForProvider = videoCategoriesByProviders.get(provider);
                    provider.SetVideoUnitIds(categoriesForProvider.GetAllVideoIds());
                } else {
                    provider.SetVideoUnitIds(new ArrayList<AdUnitId>());
                }
            }
        }
    }

    /**
     * Expects an "adkeys" object mapping provider aliases to objects of key to id. Only services
     * in the current priorities that are Provider instances can match an alias, so Refresh must
     * set priorities first.
     */
    private void ParseVideoUnitIdsFromJSON(@NonNull JSONObject suppliedVideoUnitIds) {
        synchronized (videoCategoriesByProviders) {
            List<IVideoService> usedProviders = new ArrayList<>();

            JSONObject providerIdsList = suppliedVideoUnitIds.optJSONObject("adkeys");
            if (providerIdsList != null) {
                Iterator<String> iteratorProviderAlias = providerIdsList.keys();
                while (iteratorProviderAlias.hasNext()) {
                    String providerAlias = iteratorProviderAlias.next();
                    IVideoService usedProvider = null;
                    for (IVideoService aPriority : priorities) {
                        if (aPriority instanceof Provider && ((Provider) aPriority).RespondsTo(providerAlias)) {
                            usedProvider = aPriority;
                            break;
                        }
                    }
                    final IVideoService finalProvider = usedProvider;
                    if (finalProvider != null) {
                        usedProviders.add(finalProvider);

                        JSONObject videoIdsList = providerIdsList.optJSONObject(providerAlias);

                        // Updating in place keeps the existing Category objects, including their
                        // fallback state, for categories that still exist.
                        if (videoCategoriesByProviders.containsKey(finalProvider)) {
                            videoCategoriesByProviders.get(finalProvider).UpdateCategories(videoIdsList);
                        } else {
                            VideoCategories categoriesObj = new VideoCategories(videoIdsList, finalProvider, listeners);
                            videoCategoriesByProviders.put(finalProvider, categoriesObj);
                        }
                    }
                }
            }

            // Services not named under "adkeys" lose all their categories, and when "adkeys" is
            // missing, every service does.
            Iterator<Map.Entry<IVideoService, VideoCategories>> videoCategoriesIterator = videoCategoriesByProviders.entrySet().iterator();
            while (videoCategoriesIterator.hasNext()) {
                Map.Entry<IVideoService, VideoCategories> videoCategories = videoCategoriesIterator.next();
                IVideoService currentProvider = videoCategories.getKey();
                VideoCategories currentCategoriesObj = videoCategories.getValue();

                if (!usedProviders.contains(currentProvider)) {
                    currentCategoriesObj.RemoveAllCategories();
                    videoCategoriesIterator.remove();
                }
            }
        }
    }

    /**
     * Returns true when the load was held back. Example: Load("a") and Load("b") store {a, b}; a
     * following LoadAll sets the all flag and clears the set; a later Load("c") then adds nothing,
     * since everything is already pending.
     */
    private boolean DelayVideoLoadIfPlayerIdNotSet(String category) {
        synchronized (pendingLoadLock) {
            if (!usePlayerIdForRewards || playerIdWasSet) {
                return false;
            }

            if (!allCategoriesPendingLoad) {
                if (category != null) {
                    categoriesPendingLoad.add(category);
                } else {
                    allCategoriesPendingLoad = true;
                    categoriesPendingLoad.clear();
                }
            }
        }
        return true;
    }

    ///////////////////
    // Communicator
    ///////////////////

    @Override
    public void Refresh(int requestId, @NonNull JSONObject refreshData) {
        // optString yields an empty string when "Video" is missing, which leaves priorities empty.
        String providerSection = refreshData.optString("Video");
        List<IVideoService> usedProviders = new LinkedList<IVideoService>();
        if (!providerSection.isEmpty()) {
            // Aliases may be separated by commas or pipes, so "a,b|c" gives three aliases, tried
            // in that order.
            String[] providerAliasesList = providerSection.split("[,|]");

            for (final String providerAlias : providerAliasesList) {
                IVideoService usedProvider = null;
                for (final IVideoService v : videoServices) {
                    // Each alias takes the first service that responds to it, in the order the
                    // services were built.
                    if (((Provider) v).RespondsTo(providerAlias)) {
                        usedProvider = v;
                        break;
                    }
                }
                if (usedProvider != null) {
                    usedProviders.add(usedProvider);
                } else {
                    if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                        Log.e(ADSYSTEM, "System received request for video from unknown provider: " + providerAlias);
                    }
                }
            }
        }
        // Priorities must be set before the next two calls: parsing matches aliases only against
        // priorities, and passing ids visits only priorities.
        this.priorities = usedProviders;

        ParseVideoUnitIdsFromJSON(refreshData);
        // Runs after parsing, so services receive the ids of the categories just built rather than
        // stale ones.
        PassVideoUnitIdsToProviders();

        // With automatic loading on, every refresh starts loads at once, subject to the player ID
        // gate.
        if (automaticVideoLoading) {
            LoadAll();
        }
    }

    /**
     * Cached data goes through the same path as a refresh with request id 0; the save times are
     * not used here.
     */
    @Override
    public void RefreshFromCache(@NonNull JSONObject refreshData, long savedOn, long savedUptime) {
        Refresh(0, refreshData);
    }

    /**
     * Returns the passed object itself; only in test mode is it handed to
     * Utils.JSONExtendParams first.
     */
    @Override
    @NonNull
    public JSONObject BuildRefreshQuery(int requestId, @NonNull JSONObject refreshData, boolean testMode) {
        if (testMode)
        {
            Utils.JSONExtendParams(refreshData, videoServices);
        }

        return refreshData;
    }
}

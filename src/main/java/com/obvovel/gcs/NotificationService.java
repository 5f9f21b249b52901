/*
 * Turns an incoming push-message Bundle into either a posted Android notification or, when title
 * or body is missing, a JSON entry queued in shared preferences. onMessageReceived reads the app's
 * manifest meta-data for the target activity, channel id and icons, and builds the open intent. It
 * then adds one action for each entry of the "btns" JSON array, loads an optional image from a
 * drawable resource, a local file or an HTTP(S) URL, and lets LayoutType pick the style. Remote
 * images are cached on disk under a hash of their URL by getBitmapFromUrl and downloadImage. The
 * static context stored on each message is the data-directory fallback in getDownloadDirectory, so
 * that fallback only works after onMessageReceived has run at least once.
 */
package com.obvovel.gcs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.icu.text.BreakIterator;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationService {

    /**
     * Last Context handed to onMessageReceived and null before the first message; only
     * getDownloadDirectory reads it, to find the app data directory.
     */
    private static Context currentContext = null;

    /**
     * Actions set on broadcasts to NotificationCloseReceiver; "snooze" is also the button id that
     * selects the snooze branch and the bundle key holding its delay.
     */
    public static final String ACTION_CLOSE = "close";
    public static final String ACTION_SNOOZE = "snooze";
    /**
     * Action given to the content intent when the message carries no "action" key.
     */
    private static final String DEFAULT_INTENT_OPEN_ACTION_NAME = "default";
    public static final String JSON_KEY_TITLE = "title";
    public static final String JSON_KEY_BODY = "body";
    public static final String JSON_KEY_LOCAL = "local";
    public static final String JSON_KEY_URL = "url";
    /**
     * The value is a string holding a JSON array of objects with a required "title", an optional
     * "id" and an optional snooze "delay".
     */
    public static final String JSON_KEY_BUTTONS = "btns";
    public static final String JSON_KEY_BUTTON_ID = "id";
    public static final String JSON_KEY_BUTTON_TITLE = "title";
    public static final String JSON_KEY_SNOOZE_DELAY = "delay";
    /**
     * Only the exact string "true" has an effect, and only when the chosen style is
     * BigPictureStyle; it then keeps the image out of the large-icon slot.
     */
    public static final String JSON_KEY_HIDE_CONTENT_ICON = "hide_content_icon";
    /**
     * Parsed case-insensitively by LayoutType.parse; a missing or unknown value ends up as TEXT.
     */
    public static final String JSON_KEY_LAYOUT_PRIORITY = "layout_priority";

    public static final String JSON_KEY_MESSAGE = "message";

    public static final String JSON_KEY_ACTION = "action";

    /**
     * Extra key for the per-notification Bundle carrying id, message and, where set, local, snooze
     * delay and the original data.
     */
    public static final String INTENT_NOTIFICATION = "notification";

    public static final String INTENT_NOTIFICATION_ID = "id";
    public static final String INTENT_NOTIFICATION_MESSAGE = "message";
    public static final String INTENT_BUNDLE = "bundle";

    /**
     * Queued messages live here as one JSON array string of {message, action} objects.
     */
    public static final String PREFERENCES_NAME = "GCS::SHARED";
    public static final String PREFERENCES_NOTIFICATION_KEY = "NOTIFICATIONS";

    private static final String TAG = "NotificationService";

    /**
     * Base for button request codes: button j gets 1 + j + 2, so the first button uses 3 and the
     * second uses 4.
     */
    private static final int DEFAULT_INTENT_RESPONSE_CODE = 1;

    /**
     * Matched by suffix on the lower-cased URL, so "a.PNG" passes but "x/y.png?w=2" fails and, as
     * it contains a dot, loads no image at all.
     */
    private static final String[] AVAILABLE_ATTACHMENT_EXTENSIONS = new String[] {
            "jpg", "png", "gif", "jpeg"
    };

    /**
     * The outer catch prints any failure and ends the call. A malformed "btns" array or a button
     * without a title therefore means nothing is posted and nothing is queued.
     */
    public static void onMessageReceived(@NonNull Bundle data, Context context) {
        try {

            currentContext = context;
            PackageManager pm = context.getPackageManager();
            // metaData is null when the application declares no meta-data; the getString calls
            // below then throw, and the outer catch swallows the message.
            Bundle bundle = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;

            // A message at 14:05:09 on day 7 gets id 7140509; two messages in the same second
            // share an id, and the second notify replaces the first.
            int notificationId = createIdentifier();

            Intent intent = new Intent();

            Bundle notificationBundle = new Bundle();
            notificationBundle.putInt(INTENT_NOTIFICATION_ID, notificationId);
            // The message may be null here when the data has no "message" key.
            notificationBundle.putString(INTENT_NOTIFICATION_MESSAGE, data.getString("message"));
            if (data.containsKey(JSON_KEY_LOCAL)) {
                notificationBundle.putBoolean(JSON_KEY_LOCAL, data.getBoolean(JSON_KEY_LOCAL));
            }

            // Falls back to an empty class name when the meta-data key is absent.
            String activity_name = bundle.getString("com.obvovel.gcs.notification_activity", "");
            intent.setClassName(context.getApplicationContext().getPackageName(), activity_name);
            intent.putExtra(INTENT_NOTIFICATION, notificationBundle);
            // CLEAR_TOP with SINGLE_TOP hands the intent to an already running instance of the
            // activity instead of stacking a new one on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            if (data.containsKey(JSON_KEY_ACTION)) {
                intent.setAction(data.getString(JSON_KEY_ACTION));
            } else {
                intent.setAction(DEFAULT_INTENT_OPEN_ACTION_NAME);
            }

            String channelId = bundle.getString("com.obvovel.gcs.notification_channel_id", "");
            // Both keys must be present to post; a message with either one missing goes down the
            // queueing path.
            if (!data.containsKey(JSON_KEY_TITLE) || !data.containsKey(JSON_KEY_BODY)) {
                // Without title and body nothing is shown; the message is queued in the shared preferences instead
                String action = intent.getAction();
                String message = notificationBundle.getString("message");
                // A message with no "message" value is dropped entirely rather than queued.
                if (action != null && message != null) {
                    SharedPreferences sp = context.getApplicationContext()
                            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                    String notifications = sp.getString(PREFERENCES_NOTIFICATION_KEY, "[]");
                    JSONArray jsonArray;
                    try {
                        // A stored value that fails to parse is replaced by an empty array, so
                        // earlier queued entries are lost on this write.
                        jsonArray = new JSONArray(notifications);
                    } catch (Exception e) {
                        jsonArray = new JSONArray();
                    }
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put(JSON_KEY_MESSAGE, message);
                        jsonObject.put(JSON_KEY_ACTION, action);
                        jsonArray.put(jsonObject);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString(PREFERENCES_NOTIFICATION_KEY, jsonArray.toString());
                        // apply commits the change to memory at once and writes to disk in the
                        // background.
                        editor.apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), channelId);

                if (data.containsKey(JSON_KEY_BUTTONS)) {

                    // Each button shares the message id and message text through its own Bundle,
                    // and each one gets its own PendingIntent.
                    JSONArray array = new JSONArray(data.getString(JSON_KEY_BUTTONS));
                    for (int j = 0; j < array.length(); j++) {
                        JSONObject obj = array.getJSONObject(j);
                        String title = obj.getString(JSON_KEY_BUTTON_TITLE);

                        Bundle buttonBundle = new Bundle();
                        buttonBundle.putInt(INTENT_NOTIFICATION_ID, notificationId);
                        buttonBundle.putString(INTENT_NOTIFICATION_MESSAGE, data.getString("message"));

                        // Every button uses the same icon; getInt yields 0 when the meta-data key
                        // is missing.
                        int resourceId = bundle.getInt("com.obvovel.gcs.notification_action_icon");

                        // Three cases follow: an id other than "snooze" opens a URL or the app
                        // activity, "snooze" sends a snooze broadcast, and a missing id sends a
                        // close broadcast.
                        if (obj.has(JSON_KEY_BUTTON_ID) && !obj.getString(JSON_KEY_BUTTON_ID).equals(ACTION_SNOOZE)) {

                            String id = obj.getString(JSON_KEY_BUTTON_ID);
                            Intent intentClick = null;
                            // A valid URL id opens an ACTION_VIEW intent for that address; any
                            // other id becomes the action delivered to the app's notification
                            // activity.
                            if (URLUtil.isValidUrl(id)) {
                                intentClick = new Intent(Intent.ACTION_VIEW, Uri.parse(id));
                            } else {
                                intentClick = new Intent();
                                intentClick.setClassName(context.getApplicationContext().getPackageName(), activity_name);
                                intentClick.setAction(id);
                                intentClick.putExtra(INTENT_NOTIFICATION, buttonBundle);
                                intentClick.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            }
                            // Button request codes start at 3
                            PendingIntent piClick = PendingIntent.getActivity(context.getApplicationContext(), DEFAULT_INTENT_RESPONSE_CODE + j + 2, intentClick, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            builder.addAction(resourceId, title, piClick);

                        } else {

                            // False when the button has no id, so an id-less button becomes a
                            // plain close action.
                            boolean isSnoozeAction = obj.has(JSON_KEY_BUTTON_ID) && obj.getString(JSON_KEY_BUTTON_ID).equals(ACTION_SNOOZE);

                            Intent intentClose = new Intent(context.getApplicationContext(), com.obvovel.gcs.NotificationCloseReceiver.class);
                            intentClose.setAction(isSnoozeAction ? ACTION_SNOOZE : ACTION_CLOSE);
                            intentClose.putExtra(INTENT_NOTIFICATION, buttonBundle);
                            intentClose.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            int sCount = 0;
                            if (isSnoozeAction) {
                                // The delay defaults to 0 when absent, and the full incoming data
                                // Bundle rides along under "bundle".
                                buttonBundle.putLong(ACTION_SNOOZE, obj.has(JSON_KEY_SNOOZE_DELAY) ? obj.getLong(JSON_KEY_SNOOZE_DELAY) : 0);
                                buttonBundle.putBundle(INTENT_BUNDLE, data);
                                // The static counter rises with every snooze button built in this
                                // process, shifting its request code. The first snooze at j=1 gets
                                // 1+1+2+1=5, and the next one, at j=1 in a later message, gets 6.
                                sCount = ++snoozeCounter;
                            }

                            // FLAG_CANCEL_CURRENT drops any matching earlier PendingIntent, so the
                            // new extras are the ones delivered.
                            PendingIntent piClose = PendingIntent.getBroadcast(context.getApplicationContext(), DEFAULT_INTENT_RESPONSE_CODE + j + 2 + sCount, intentClose, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            builder.addAction(resourceId, title, piClose);
                        }
                    }
                }

                if (data.containsKey(JSON_KEY_TITLE)) {
                    builder.setContentTitle(data.getString(JSON_KEY_TITLE));
                }

                // A missing key, or a value that parse cannot match, leaves layoutType null and it
                // becomes TEXT.
                LayoutType layoutType = null;
                if (data.containsKey(JSON_KEY_LAYOUT_PRIORITY)) {
                    layoutType = LayoutType.parse(data.getString(JSON_KEY_LAYOUT_PRIORITY));
                }
                if (layoutType == null) {
                    layoutType = LayoutType.TEXT;
                }

                String text = data.getString(JSON_KEY_BODY);

                Bitmap bm = null;
                // A URL qualifies if it ends in an allowed extension or has no dot at all, the
                // latter letting drawable names like "promo_banner" through. Sources are tried in
                // order (resource, local file, HTTP(S) download), stopping at the first bitmap
                // that decodes.
                if (data.containsKey(JSON_KEY_URL) && (checkAttachmentExtension(data.getString(JSON_KEY_URL)) || data.getString(JSON_KEY_URL).indexOf(".") == -1)) {
                    String url = data.getString(JSON_KEY_URL);
                    // getIdentifier returns 0 when no drawable of that name exists, which is the
                    // case for any path or full URL.
                    int identifier = context.getResources().getIdentifier(url, "drawable", context.getPackageName());
                    if (identifier != 0) {
                        bm = BitmapFactory.decodeResource(context.getResources(), identifier, new BitmapFactory.Options());
                        if (bm != null) {
                            Log.d(TAG, "onMessageReceived with image from resources: " + url);
                        } else {
                            Log.d(TAG, "onMessageReceived image from resources is invalid: " + url);
                        }
                    }
                    // Any non-HTTP string is treated as a filesystem path; decodeFile gives null
                    // for a missing or undecodable file.
                    if (bm == null && !(url.startsWith("http://") || url.startsWith("https://"))) {
                        try {
                            bm = BitmapFactory.decodeFile(url, new BitmapFactory.Options());
                        } catch (Exception e) {
                            Log.e(TAG, "onMessageReceived image from local path error: " + url, e);
                        }
                        if (bm != null) {
                            Log.d(TAG, "onMessageReceived with image from local path: " + url);
                        } else {
                            Log.d(TAG, "onMessageReceived image from local path is invalid: " + url);
                        }
                    }
                    // The download runs on the calling thread and blocks it until the image is
                    // fetched or fails.
                    if (bm == null && (url.startsWith("http://") || url.startsWith("https://"))) {
                        bm = getBitmapFromUrl(url);
                    }
                }

                builder.setContentText(text);
                // PICTURE and AUTO fall back to BigTextStyle when bm is null, so the style never
                // depends on an image that failed to load.
                NotificationCompat.Style style = layoutType.getStyle(text, bm);
                builder.setStyle(style);
                // With an image, AUTO and body "Sale!" (5 characters) give BigPictureStyle;
                // hide_content_icon "true" then skips the large icon, while any other combination
                // sets it.
                if (bm != null && (!(style instanceof NotificationCompat.BigPictureStyle) || !data.containsKey(JSON_KEY_HIDE_CONTENT_ICON) || !"true".equals(data.getString(JSON_KEY_HIDE_CONTENT_ICON)))) {
                    builder.setLargeIcon(bm);
                }
                // The small icon comes from meta-data and is 0 if the key is missing.
                builder.setSmallIcon(bundle.getInt("com.obvovel.gcs.notification_icon"));
                // Priority and defaults govern alerting before Android 8; from then on the
                // channel's importance decides.
                builder.setPriority(Notification.PRIORITY_MAX);
                builder.setDefaults(Notification.DEFAULT_ALL);
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                builder.setSound(defaultSoundUri);
                // The content intent carries the notification Bundle built above, with the action
                // chosen from the data or the default.
                builder.setContentIntent(PendingIntent.getActivity(context.getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                builder.setOngoing(false);
                // The delete intent fires when the user dismisses the notification and sends
                // ACTION_CLOSE with the id and message, but no snooze data.
                Intent intentClose = new Intent(context.getApplicationContext(), NotificationCloseReceiver.class);
                Bundle closeBundle = new Bundle();
                closeBundle.putInt(INTENT_NOTIFICATION_ID, notificationId);
                closeBundle.putString(INTENT_NOTIFICATION_MESSAGE, data.getString("message"));
                intentClose.setAction(ACTION_CLOSE);
                intentClose.putExtra(INTENT_NOTIFICATION, closeBundle);
                intentClose.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The content and delete intents take the notification's id (ddHHmmss, at least
                // 1000000) as request code, so each notification keeps its own. Button codes are
                // counted from 3 so they never take these.
                builder.setDeleteIntent(PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, intentClose, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // A second notify with the same id replaces the notification already shown.
                mNotificationManager.notify(notificationId, builder.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lower-cases with the default locale and compares suffixes only, so the dot before the
     * extension is not checked.
     */
    private static boolean checkAttachmentExtension(@NonNull String path) {
        for (String ext : AVAILABLE_ATTACHMENT_EXTENSIONS) {
            if (path.toLowerCase().endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shared by all messages in the process and never reset while the process lives.
     */
    private static int snoozeCounter = 0;

    /**
     * Ranges from 1000000 (day 01, 00:00:00 parses as "01000000") to 31235959, which fits in an
     * int.
     */
    private static int createIdentifier() {
        SimpleDateFormat formatter = new SimpleDateFormat("ddHHmmss", Locale.US);
        return Integer.parseInt(formatter.format(new Date()));
    }

    /**
     * Prefers the path from Utils. With an empty path and no stored context it returns "", so
     * callers get a bare hash as a relative file name.
     */
    private static String getDownloadDirectory() {
        String downloadPath = Utils.GetPathToRootFolder();
        if (downloadPath.length() == 0) {
            if (NotificationService.currentContext == null) {
                Log.w(TAG, "getDownloadDirectory currentContext is null.");
                return "";
            }

            downloadPath = NotificationService.currentContext.getApplicationInfo().dataDir + File.separator;
            Log.d(TAG, "getDownloadDirectory could not get path to root folder. Use data directory instead: " + downloadPath);
        }

        return downloadPath;
    }

    @Nullable
    public static String downloadImage(@NonNull String url) {

        // The file name is a hash of the URL bytes, the same formula getBitmapFromUrl uses, so one
        // URL always maps to one cache file.
        String localPath = getDownloadDirectory() + Utils.GetDataHash(url.getBytes());
        InputStream is = null;
        OutputStream os = null;

        try {
            URL imageUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
            conn.setDoInput(true);
            // For HTTP error statuses, getInputStream throws an IOException; the catch below turns
            // that into a null result.
            conn.connect();
            is = conn.getInputStream();

            // false truncates any existing file at this path instead of appending to it.
            os = new FileOutputStream(localPath, false);

            // Copies in 64 KiB chunks, flushing after each write.
            byte[] buffer = new byte[65536];
            int bytesRead = 0;
            while ((bytesRead = is.read(buffer)) != -1) {
                try {
                    os.write(buffer, 0, bytesRead);
                    os.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    os.close();
                    is.close();
                    return null;
                }
            }

            os.flush();
            os.close();

            is.close();
        }
        catch (Exception e) {
            Log.e(TAG, "downloadImage failed: local=" + localPath +
                       "; url=" + url);
            e.printStackTrace();
            try {
                if (os != null)
                    os.close();
                if (is != null)
                    is.close();
            } catch (IOException ignored) {
            }
            return null;
        }

        // The path is returned only once the whole body has been copied and the stream closed.
        return localPath;
    }

    @Nullable
    private static Bitmap getBitmapFromUrl(@NonNull String url) {

        // A cache hit skips the network; the file is reused as long as it still decodes.
        String localPath = getDownloadDirectory() + Utils.GetDataHash(url.getBytes());

        Log.d(TAG, "getBitmapFromUrl local file " + localPath + " for url: " + url);
        try {
            if (new File(localPath).exists()) {
                Log.d(TAG, "getBitmapFromUrl get bitmap from local file");
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(localPath);
                    // A partial file decodes to null and is fetched again like a broken one
                    if (bitmap == null)
                        throw new IOException("Undecodable image");
                    return bitmap;
                }
                catch (Exception e) {
                    Log.d(TAG, "getBitmapFromUrl broken bitmap");
                    // A file that will not decode is deleted so the download below starts fresh.
                    new File(localPath).delete();
                }
            }

            Log.d(TAG, "getBitmapFromUrl download file");
            // downloadImage returns null when the fetch or write fails.
            localPath = downloadImage(url);

            return BitmapFactory.decodeFile(localPath);

        } catch (Exception e) {
            Log.e(TAG, "getBitmapFromUrl failed: local=" + localPath +
                       "; url=" + url);
            new File(localPath).delete();
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Maps body text and an optional bitmap to a notification style; AUTO picks between TEXT and
     * PICTURE at run time.
     */
    public enum LayoutType {
        TEXT {
            @Override
            public NotificationCompat.Style getStyle(@Nullable String text, @Nullable Bitmap bitmap) {
                // Ignores the bitmap; the body becomes the expanded big text.
                return new NotificationCompat.BigTextStyle().bigText(text);
            }
        },
        AUTO {
            @Override
            public NotificationCompat.Style getStyle(@Nullable String text, @Nullable Bitmap bitmap) {
                // Delegates to pickType with the 13-character threshold, then asks the chosen type
                // for its style.
                LayoutType layoutType = pickType(text, bitmap, DEFAULT_BODY_LENGTH_THRESHOLD);
                return layoutType.getStyle(text, bitmap);
            }
        },
        PICTURE {
            @Override
            public NotificationCompat.Style getStyle(@Nullable String text, @Nullable Bitmap bitmap) {
                if (bitmap == null) {
                    return TEXT.getStyle(text, null);
                }
                // The body shows as the summary line under the picture.
                return new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(text);
            }
        };

        /**
         * Counted in user-perceived characters: "Flash sale!" (11) fits, "Flash sale now" (14)
         * does not.
         */
        public static final int DEFAULT_BODY_LENGTH_THRESHOLD = 13;

        public abstract NotificationCompat.Style getStyle(@Nullable String text, @Nullable Bitmap bitmap);

        /**
         * Returns PICTURE only when a bitmap exists and the text is non-null and at most the
         * threshold long. An empty string counts 0 and so picks PICTURE, while null text picks
         * TEXT.
         */
        public static LayoutType pickType(@Nullable String text, @Nullable Bitmap bitmap, int bodyLengthThreshold) {
            if (bitmap == null) {
                return LayoutType.TEXT;
            }
            // Body length is counted in user-perceived characters
            int bodyLength = 0;
            if (text != null) {
                // android.icu.text.BreakIterator exists only from API 24; older devices use
                // java.text's version, which counts the same boundaries for most text.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    BreakIterator breakIterator = BreakIterator.getCharacterInstance();
                    breakIterator.setText(text);
                    while (breakIterator.next() != BreakIterator.DONE) {
                        bodyLength++;
                    }
                } else {
                    java.text.BreakIterator breakIterator = java.text.BreakIterator.getCharacterInstance();
                    breakIterator.setText(text);
                    while (breakIterator.next() != java.text.BreakIterator.DONE) {
                        bodyLength++;
                    }
                }
            }
            return (text != null && bodyLength <= bodyLengthThreshold) ? LayoutType.PICTURE : LayoutType.TEXT;
        }

        @Nullable
        public static LayoutType parse(String value) {
            try {
                return LayoutType.valueOf(value.toUpperCase(Locale.ENGLISH));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }
}

/*
 * Schedules local notifications as AlarmManager broadcasts and shows them when they fire. Either
 * ScheduleLocalNotification overload packs its data into Intent extras. It takes the next value of
 * a shared counter as the alarm's request code and notification id, and records that id in the
 * "alerts" preferences under "alertid<n>". When an alarm fires, AlarmReceiver builds a tap intent
 * for the launcher activity and picks a path by the "header" extra: header-style alarms are posted
 * here with an optional picture, and the others are passed to NotificationService.
 * DismissAllLocalNotifications walks the stored keys to cancel pending alarms, clears posted
 * notifications and resets the counter.
 */
package com.obvovel.gcs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import org.json.JSONObject;

public class LocalNotifications
{
    static private LocalNotifications inst = null;
    static private final String TAG = "AlarmHelper";

    /**
     * Number of the most recently scheduled alarm. Each schedule call increments it before use,
     * and DismissAllLocalNotifications sets it to -1.
     */
    private int localNotificationCount = 0;
    private final Activity activity;

    private LocalNotifications(Activity activity) {
        this.activity = activity;
        // Alarms stored by an earlier process keep their keys; new ones are numbered after them.
        localNotificationCount = activity.getSharedPreferences("alerts", Context.MODE_PRIVATE).getAll().size();
    }

    /**
     * Only the first call creates the instance, so the Activity passed then is kept for all later
     * scheduling and any later argument is ignored.
     */
    public static LocalNotifications GetInstance(Activity activity) {
        if (inst == null) {
            inst = new LocalNotifications(activity);
        }
        return inst;
    }

    /**
     * Takes a JSON object string in which title, body, action, message, btns (an array), url,
     * layout_priority and hide_content_icon are all required. Any missing key makes getString or
     * getJSONArray throw, the catch below logs it, and no alarm is set. Because the counter is
     * incremented at the "id" extra before those reads, a failure after it leaves that number
     * unused.
     */
    public void ScheduleLocalNotification(@NonNull String localNotificationBundle, long inSeconds) {
        try
        {
            JSONObject data = new JSONObject(localNotificationBundle);

            Intent intent = new Intent(activity, LocalNotifications.AlarmReceiver.class);

            intent.putExtra("id", ++localNotificationCount);
            intent.putExtra("title", data.getString("title"));
            intent.putExtra("body", data.getString("body"));
            intent.putExtra("action", data.getString("action"));
            intent.putExtra("local", true);
            intent.putExtra("message", data.getString("message"));
            intent.putExtra("btns", data.getJSONArray("btns").toString());
            intent.putExtra("url", data.getString("url"));
            intent.putExtra("layout_priority", data.getString("layout_priority"));
            intent.putExtra("hide_content_icon", data.getString("hide_content_icon"));

            // The alarm is set before the image preload starts, so a slow or failed download
            // cannot delay or prevent it.
            DoScheduleLocalNotification(intent, inSeconds);

            String imageUrl = data.getString("url");
            // Only http and https URLs are preloaded, and the download runs on a new thread so the
            // network work stays off the calling thread.
            if (imageUrl != null && (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")))
            {
                Log.d(TAG, "ScheduleLocalNotification try preloading imageUrl: " + imageUrl);
                new Thread(){
                    public void run(){
                        NotificationService.downloadImage(imageUrl);
                    }
                }.start();
            }

            Log.d(TAG, "ScheduleLocalNotification from request: localNotificationBundle=" + localNotificationBundle + ", inSeconds=" + inSeconds);
        }
        catch (Exception ex)
        {
            Log.e(TAG, "ScheduleLocalNotification from request ERROR for: " + localNotificationBundle, ex);
        }
    }

    /**
     * The "header" extra set here is what sends this alarm down AlarmReceiver's image path. The
     * receiver reads the optional extras with getStringExtra, so any extra left out arrives there
     * as null.
     */
    public void ScheduleLocalNotification(@NonNull String header, @NonNull String body, @NonNull String imageDescriptor, long inSeconds, @NonNull String userInfo) {
        Intent intent = new Intent(activity, LocalNotifications.AlarmReceiver.class);

        intent.putExtra("header", header);
        intent.putExtra("body", body);
        intent.putExtra("local", true);
        intent.putExtra("id", ++localNotificationCount);
        // An empty descriptor is left out, so AlarmReceiver shows the notification without a
        // picture.
        if (!imageDescriptor.isEmpty()) {
            intent.putExtra("imageDescriptor", imageDescriptor);
        }
        if (!userInfo.isEmpty()) {
            intent.putExtra("userInfo", userInfo);
        }

        DoScheduleLocalNotification(intent, inSeconds);

        Log.d(TAG, "ScheduleLocalNotification input: " + header + ", " + body + ", imageDescriptor=" + imageDescriptor + ", inSeconds=" + inSeconds + ", userInfo=" + userInfo);
    }

    /**
     * The request code is the alarm's index, so each alarm gets its own PendingIntent, even two
     * scheduled in the same millisecond.
     */
    private void DoScheduleLocalNotification(Intent intent, long inSeconds) {
        // The request code and the stored value are both the current counter. For example, with
        // three keys found at startup, the first call raises the counter to 4, so the
        // PendingIntent uses request code 4 and "alertid4" holds 4.
        int id = localNotificationCount;
        // Android 12 and later require an explicit mutability flag, hence FLAG_IMMUTABLE.
        // FLAG_UPDATE_CURRENT replaces the extras if a PendingIntent with the same request code
        // still exists.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP counts wall-clock time and wakes the device; an inSeconds of 60 gives a
        // trigger 60000 ms from now. set() lets the system batch delivery, so the alarm may arrive
        // somewhat late.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (inSeconds * 1000), pendingIntent);

        SharedPreferences pInfo = activity.getSharedPreferences("alerts", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pInfo.edit();
        // The caller has already incremented localNotificationCount, so after a fresh instance the
        // first key follows the stored ones; after DismissAllLocalNotifications it is "alertid0".
        // The dismiss loop reads from "alertid0" through one past the number of keys.
        editor.putInt("alertid" + localNotificationCount, id);
        // commit writes synchronously, so the key is stored before the method returns.
        editor.commit();
    }


    public void DismissAllLocalNotifications() {
        SharedPreferences pInfo = activity.getSharedPreferences("alerts", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pInfo.edit();

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(activity, LocalNotifications.AlarmReceiver.class);

        NotificationManager mNotifyMgr =  (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, including ones already shown
        // from earlier alarms.
        mNotifyMgr.cancelAll();

        // The bound is read from pInfo on each pass, but removals are only staged on the editor
        // until the commit below, so the size stays fixed during the loop.
        for (int i = 0; i <= pInfo.getAll().size(); i++) {
            int id = pInfo.getInt("alertid" + i, -1);
            if (id != -1) {
                // This intent carries no extras, but PendingIntent matching ignores extras, so the
                // receiver class plus the stored request code identifies the alarm's
                // PendingIntent. Both the alarm and the PendingIntent are then cancelled.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, id, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
                editor.remove("alertid" + i);
                Log.d(TAG, "DismissAllLocalNotifications: Removed intent with id " + id);
            }
        }

        localNotificationCount = -1;
        editor.commit();
    }

    /**
     * Works only from the Context and the alarm Intent's extras and never uses the
     * LocalNotifications instance.
     */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "LocalNotifications.AlarmReceiver onReceive");

            PendingIntent pendingIntent;
            int smallIconId;
            String channelId;

            try
            {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                String packageName = context.getPackageName();
                // The tap target is the package's launcher activity. If there is none,
                // getLaunchIntentForPackage returns null, and the resulting exception ends
                // onReceive in the catch, so nothing is shown.
                String activityName = context.getPackageManager().getLaunchIntentForPackage(packageName).getComponent().getClassName();
                @SuppressWarnings("JavaReflectionMemberAccess")
                Class<?> clazz = context.getClassLoader().loadClass(activityName);
                Log.d(TAG, "LocalNotification activity resolved: " + clazz.getName());

                Intent notifyIntent = new Intent(context, clazz);

                // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward
                // and delivers the intent to it instead of stacking a new copy.
                notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                int currentapiVersion = Build.VERSION.SDK_INT;
                // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
                // content PendingIntent. Because notifyIntent carries no extras, each of them
                // simply opens the activity.
                pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = app.metaData;
                // Requires a "com.obvovel.gcs.notification_icon" meta-data entry in the
                // manifest; without metadata, bundle is null and the exception is caught above.
                smallIconId = bundle.getInt("com.obvovel.gcs.notification_icon");
                Log.d(TAG, "LocalNotification icon resolved: " + smallIconId);

                // The channel id embeds the package name. Creating a channel that already exists
                // has no effect, so repeating this on every alarm is harmless, and it runs only on
                // API 26 and later, where channels exist.
                channelId = "gcs_local_notifications_channel_" + context.getApplicationInfo().packageName;
                if (currentapiVersion >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel(channelId, context.getApplicationInfo().packageName, NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(channel);
                }

                // Only the header overload sets "header", so its alarms are posted here, while
                // JSON-based alarms go to NotificationService.
                if (intent.hasExtra("header")) {
                    PresentLocalNotificationWithImageDescriptor(context, intent, channelId, pendingIntent, smallIconId);
                }
                else
                {
                    PresentLocalNotification(context, intent);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        /**
         * Copies the JSON overload's extras back into a Bundle under the same keys and hands it to
         * NotificationService.onMessageReceived on a new thread, off the receiver's main thread.
         */
        private void PresentLocalNotification(final Context context, Intent intent) {
            final Bundle bundle = new Bundle();
            bundle.putString("title", intent.getStringExtra("title"));
            bundle.putString("body", intent.getStringExtra("body"));
            bundle.putString("action", intent.getStringExtra("action"));
            bundle.putBoolean("local", true);
            bundle.putString("message", intent.getStringExtra("message"));
            bundle.putString("btns", intent.getStringExtra("btns"));
            bundle.putString("url", intent.getStringExtra("url"));
            bundle.putString("layout_priority", intent.getStringExtra("layout_priority"));
            bundle.putString("hide_content_icon", intent.getStringExtra("hide_content_icon"));

            new Thread(){
                public void run(){
                    NotificationService.onMessageReceived(bundle, context);
                }
            }.start();
        }

        private void PresentLocalNotificationWithImageDescriptor(Context context, Intent intent, String channelId, PendingIntent pendingIntent, int smallIconId) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification;

            Bitmap bitmap = null;
            BitmapFactory.Options options = null;
            String imageDescriptor = intent.getStringExtra("imageDescriptor");

            if (imageDescriptor != null && imageDescriptor.length() > 0) {
                // The descriptor is first treated as a drawable name. getIdentifier returns 0 when
                // no drawable matches, decoding then yields no bitmap, and the file-path fallback
                // below is tried.
                int imageResId = context.getResources().getIdentifier(imageDescriptor, "drawable", context.getPackageName());

                options = new BitmapFactory.Options();
                bitmap = BitmapFactory.decodeResource(context.getResources(), imageResId, options);
                if (bitmap != null) {
                    Log.d(TAG, "LocalNotification with image from resources: " + imageDescriptor);
                }
                else {
                    Log.d(TAG, "LocalNotification image from resources is invalid: " + imageDescriptor);
                }

                // Fall back to treating the descriptor as a local file path
                if (bitmap == null) {
                    try {
                        bitmap = BitmapFactory.decodeFile(imageDescriptor, new BitmapFactory.Options());
                    } catch (Exception ex) {
                        Log.e(TAG, "LocalNotification image from local path error: " + imageDescriptor, ex);
                    }

                    if (bitmap != null) {
                        Log.d(TAG, "LocalNotification with image from local path: " + imageDescriptor);
                    }
                    else {
                        Log.d(TAG, "LocalNotification image from local path is invalid: " + imageDescriptor);
                    }
                }
            }

            // With a picture, the bitmap serves as the collapsed large icon and the expanded big
            // picture. bigLargeIcon(null) hides the large icon while expanded so the image is not
            // shown twice.
            if (bitmap != null) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                        .setAutoCancel(true)
                        .setContentTitle(intent.getCharSequenceExtra("header"))
                        .setContentText(intent.getCharSequenceExtra("body"))
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setSmallIcon(smallIconId)
                        .setContentIntent(pendingIntent)
                        .setLargeIcon(bitmap)
                        .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(null));
                notification = builder.build();
            }
            else {
                notification = new NotificationCompat.Builder(context, channelId)
                        .setAutoCancel(true)
                        .setContentTitle(intent.getCharSequenceExtra("header"))
                        .setContentText(intent.getCharSequenceExtra("body"))
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setSmallIcon(smallIconId)
                        .setContentIntent(pendingIntent)
                        .build();
            }

            // Passes the userInfo extra and the current Unix time in seconds to
            // NotificationCloseReceiver before the notification is posted.
            NotificationCloseReceiver.handleNotificationContent(context, "default", intent.getStringExtra("userInfo"), System.currentTimeMillis() / 1000, true);

            try {
                // The notification id is the alarm's counter value, so separate alarms stack
                // instead of replacing each other; 1 is only the default for a missing extra. A
                // SecurityException from posting is printed, and the notification is not shown.
                notificationManager.notify(intent.getIntExtra("id", 1), notification);
            } catch (SecurityException ex) {
                ex.printStackTrace();
            }
        }
    }
}

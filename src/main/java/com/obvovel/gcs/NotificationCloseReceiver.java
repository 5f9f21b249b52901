package com.obvovel.gcs;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the "close" (swiped away, or a button without an id) and "snooze" broadcasts that
 * NotificationService builds. Both remove the notification and store the action for
 * Utils.CheckPushNotificationActions; a snooze shows the notification again after its delay in
 * seconds, through an alarm that comes back here with the delay spent.
 */
public class NotificationCloseReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle notification = intent.getBundleExtra(NotificationService.INTENT_NOTIFICATION);
        if (notification == null) {
            return;
        }
        String action = intent.getAction();
        Bundle data = notification.getBundle(NotificationService.INTENT_BUNDLE);
        if (NotificationService.ACTION_SNOOZE.equals(action) && data != null && intent.getBooleanExtra("snoozed", false)) {
            NotificationService.onMessageReceived(data, context);
            return;
        }

        int id = notification.getInt(NotificationService.INTENT_NOTIFICATION_ID, -1);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (id >= 0 && notificationManager != null) {
            notificationManager.cancel(id);
        }

        if (NotificationService.ACTION_SNOOZE.equals(action) && data != null) {
            long delay = notification.getLong(NotificationService.ACTION_SNOOZE, 0);
            notification.putLong(NotificationService.ACTION_SNOOZE, 0);
            Intent again = new Intent(context, NotificationCloseReceiver.class)
                    .setAction(NotificationService.ACTION_SNOOZE)
                    .putExtra(NotificationService.INTENT_NOTIFICATION, notification)
                    .putExtra("snoozed", true);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, again, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay * 1000, pendingIntent);
        }

        handleNotificationContent(context, action, notification.getString(NotificationService.INTENT_NOTIFICATION_MESSAGE),
                System.currentTimeMillis() / 1000, notification.getBoolean(NotificationService.JSON_KEY_LOCAL, false));
    }

    /**
     * Stores the action taken on a notification, with its message, origin and time in seconds,
     * where Utils.CheckPushNotificationActions hands it to the game. Without an action or a
     * message nothing is stored.
     */
    public static void handleNotificationContent(Context context, String action, String message, long timeSec, boolean local) {
        if (action == null || message == null) {
            return;
        }
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(NotificationService.PREFERENCES_NAME, Context.MODE_PRIVATE);
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(sp.getString(NotificationService.PREFERENCES_NOTIFICATION_KEY, "[]"));
        } catch (Exception e) {
            jsonArray = new JSONArray();
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(NotificationService.JSON_KEY_MESSAGE, message);
            jsonObject.put(NotificationService.JSON_KEY_ACTION, action);
            jsonObject.put(NotificationService.JSON_KEY_LOCAL, local);
            jsonObject.put("timestamp", timeSec);
            jsonArray.put(jsonObject);
            sp.edit().putString(NotificationService.PREFERENCES_NOTIFICATION_KEY, jsonArray.toString()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

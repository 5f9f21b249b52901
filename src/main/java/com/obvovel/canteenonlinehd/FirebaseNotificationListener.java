/*
 * Receives Firebase Cloud Messaging callbacks through the Firebase C++ listener service. A new
 * token goes to native code once the game activity exists, and each message's data map is copied
 * into a Bundle for NotificationService.
 */
package com.obvovel.canteenonlinehd;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.cpp.ListenerService;
import com.seldera.gear.GearActivity;
import com.obvovel.gcs.NotificationService;

import java.util.Map;

public class FirebaseNotificationListener extends ListenerService {
    
    private boolean isAppInitialized() {
        return GearActivity.getInstance() != null;
    }
    
    
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        
        // Before the activity exists, only the base service handles the token.
        if (isAppInitialized()) {
            nativeOnNewToken(token);
        }
    }
    
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> item : message.getData().entrySet()) {
            bundle.putString(item.getKey(), item.getValue());
        }
        
        try {
            NotificationService.onMessageReceived(bundle, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    public native void nativeOnNewToken(String token);
    
}

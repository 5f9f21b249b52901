/*
 * Manages Google Play Games sign-in for the activity and reports each result both to registered
 * Java listeners and to native code. Sign-in starts the first time onNativeReady runs: an account
 * that already holds the games scopes is used directly, otherwise a silent sign-in is tried.
 * forceLogin opens the interactive screen, whose result returns through onActivityResult. Every
 * successful path ends in onLoggedIn, which resolves the player id before the user counts as
 * logged in. A lifecycle callback repeats the initial login after each resume while logged in, and
 * clears mNativeReady whenever an activity is destroyed.
 */
package com.obvovel.canteenonlinehd;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.PlayersClient;
import com.seldera.gear.GameLoop;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class GooglePlay {
    
    /**
     * Receives the player id on success, or a null id and a message that may be null on failure.
     */
    public interface LoginListener {
        void onLoginStatusChanged(String id, String error);
    }
    
    
    /**
     * Preference key set to false after an interactive sign-in is cancelled or succeeds; it reads
     * as true when absent.
     */
    private final static String GOOGLE_PLAY_AUTO_LOGIN = "google_play_auto_login";
    
    /**
     * Request code that ties the sign-in screen opened by forceLogin to onActivityResult.
     */
    private final static int GOOGLE_PLAY_LOGIN_ACTIVITY = 700098;
    
    
    private final MainActivity mActivity;
    private final GoogleSignInClient mSignInClient;
    /**
     * Called in registration order from postLoginResult, before native code hears of the result.
     */
    private final ArrayList<LoginListener> mLoginListeners = new ArrayList<>();
    
    
    private GoogleSignInAccount mAccount;
    private String mPlayerId;
    /**
     * Set by onNativeReady and cleared when any activity is destroyed; it gates the automatic
     * logins.
     */
    private boolean mNativeReady = false;
    /**
     * Prevents overlapping login threads started by resumes.
     */
    private final AtomicBoolean mLoginTaskLaunched = new AtomicBoolean(false);
    
    
    public GooglePlay(MainActivity activity) {
        
        mActivity = activity;
        
        mSignInClient
                = GoogleSignIn
                .getClient(mActivity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        
        nativeSetupJNI();
        
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            
            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                // Only re-checks a user who is already logged in. The delay runs on a separate
                // thread, which checks mNativeReady again in case the activity was destroyed
                // meanwhile.
                if (mLoginTaskLaunched.get() || !mNativeReady) {
                    return;
                }
                if (!isLoggedIn()) {
                    return;
                }
                
                mLoginTaskLaunched.set(true);
                
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                            if (mNativeReady) {
                                tryInitialLogin();
                            }
                        } catch (Exception ignore) {
                        }
                        // Reset even if the sleep is interrupted, so the next resume can start
                        // another check.
                        mLoginTaskLaunched.set(false);
                    }
                }.start();
            }
            
            
            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                mNativeReady = false;
            }
            
            
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            }
            
            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }
            
            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }
            
            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }
            
            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }
        });
    }
    
    public void addListener(LoginListener listener) {
        mLoginListeners.add(listener);
    }
    
    
    private void onNativeReady() {
        // Only the change from not ready starts a login, so repeated calls do nothing until
        // mNativeReady is cleared.
        if (!mNativeReady) {
            tryInitialLogin();
        }
        mNativeReady = true;
    }
    
    
    private void tryInitialLogin() {
        GoogleSignInOptions gso = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
        
        GoogleSignInAccount lastAccount = GoogleSignIn.getLastSignedInAccount(mActivity);
        // Reuses the cached account when it already holds the games scopes. Otherwise it tries
        // silent sign-in, whose failure reports nothing.
        if (GoogleSignIn.hasPermissions(lastAccount, gso.getScopeArray())) {
            onLoggedIn(lastAccount);
        } else {
            mSignInClient.silentSignIn().addOnCompleteListener(mActivity,
                    task -> {
                        if (task.isSuccessful()) {
                            onLoggedIn(task.getResult());
                        }
                    }
            );
        }
    }
    
    /**
     * Skips the screen when already logged in, while forceLogin opens it on every call.
     */
    public void login() {
        if (isLoggedIn()) {
            return;
        }
        
        forceLogin();
    }
    
    public void forceLogin() {
        Intent signInIntent = mSignInClient.getSignInIntent();
        mActivity.startActivityForResult(signInIntent, GOOGLE_PLAY_LOGIN_ACTIVITY);
    }
    
    /**
     * Clears local state immediately, without waiting for signOut and without notifying any
     * listener.
     */
    public void logout() {
        if (!isLoggedIn()) {
            return;
        }
        
        mAccount = null;
        mPlayerId = null;
        mSignInClient.signOut();
    }
    
    
    /**
     * Both fields are set together only after onLoggedIn has resolved the player id.
     */
    public boolean isLoggedIn() {
        return mAccount != null && mPlayerId != null;
    }
    
    public String getUserId() {
        return mPlayerId;
    }
    
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != GOOGLE_PLAY_LOGIN_ACTIVITY) {
            return;
        }
        
        // A cancel disables auto-login and reports nothing. Any other failure posts a null id with
        // the status message, or an empty message when no result can be parsed.
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        if (result == null || !result.isSuccess()) {
            if (resultCode == Activity.RESULT_CANCELED) {
                disableAutoLogin();
            } else {
                String message = "";
                if (result != null) {
                    message = result.getStatus().getStatusMessage();
                }
                postLoginResult(null, message);
            }
        } else {
            disableAutoLogin();
            onLoggedIn(result.getSignInAccount());
        }
    }
    
    private void onLoggedIn(GoogleSignInAccount account) {
        // On failure both fields are cleared and a null id with a null message is posted. On
        // success both are stored before listeners run, so isLoggedIn is already true inside them.
        PlayersClient client = Games.getPlayersClient(mActivity, account);
        client
                .getCurrentPlayer()
                .addOnCompleteListener(
                        mActivity,
                        task -> {
                            if (!task.isSuccessful() || task.getResult() == null) {
                                mAccount = null;
                                mPlayerId = null;
                                postLoginResult(null, null);
                                return;
                            }
                            
                            mPlayerId = task.getResult().getPlayerId();
                            mAccount = account;
                            postLoginResult(getUserId(), null);
                        }
                );
    }
    
    private void postLoginResult(String id, String message) {
        for (LoginListener listener : mLoginListeners) {
            listener.onLoginStatusChanged(id, message);
        }
        
        // Native code hears on the next game tick, after Java listeners such as the billing
        // reconnect in CustomStore have run.
        GameLoop.RunOnNextTick(() -> nativeOnLoginResult(id, message));
    }
    
    
    /**
     * Written asynchronously with apply().
     */
    private void disableAutoLogin() {
        PreferenceManager
                .getDefaultSharedPreferences(mActivity)
                .edit()
                .putBoolean(GOOGLE_PLAY_AUTO_LOGIN, false)
                .apply();
    }
    
    private boolean isAutoLoginEnabled() {
        return PreferenceManager
                .getDefaultSharedPreferences(mActivity)
                .getBoolean(GOOGLE_PLAY_AUTO_LOGIN, true);
    }
    
    
    public native void nativeOnLoginResult(String id, String message);
    
    public native void nativeSetupJNI();
}

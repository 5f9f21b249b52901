/*
 * Bridges Facebook login to native code: the constructor registers a login callback on the shared
 * LoginManager and then calls nativeSetupJNI, and each login outcome the callback receives is
 * reported through nativeOnLoginResult. The owning activity must pass its activity results to
 * onActivityResult, because the callback manager fires the callback from there. The other methods
 * read the current access token, start or end a login, and turn on SDK initialization and
 * advertiser ID collection after consent.
 */
package com.obvovel.canteenonlinehd;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public class Facebook
{
    private final Activity mActivity;
    private final CallbackManager mCallbackManager;

    public Facebook(Activity activity)
    {
        mActivity = activity;

        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>()
                {
                    @Override
                    public void onSuccess(LoginResult loginResult)
                    {
                        // Success passes the token's user id with a null error.
                        nativeOnLoginResult(loginResult.getAccessToken().getUserId(), null);
                    }

                    @Override
                    public void onCancel()
                    {
                        // Cancel reports both arguments as null, so native code sees neither a
                        // user nor an error.
                        nativeOnLoginResult(null, null);
                    }

                    @Override
                    public void onError(FacebookException exception)
                    {
                        // Failure passes a null user id plus the exception message.
                        nativeOnLoginResult(null, exception.getMessage());
                    }
                });

        nativeSetupJNI();
    }

    public void login()
    {
        LoginManager.getInstance().logInWithReadPermissions(mActivity,
            Arrays.asList("public_profile"));
    }

    public void logout()
    {
        LoginManager.getInstance().logOut();
    }

    public void onGDPRGranted()
    {
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.fullyInitialize();
        FacebookSdk.setAdvertiserIDCollectionEnabled(true);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public boolean isLoggedIn()
    {
        final AccessToken token = AccessToken.getCurrentAccessToken();

        // A token counts only when it is present, unexpired and carries a non-empty user id.
        return token != null && !token.isExpired() && !token.getUserId().isEmpty();
    }

    public String getUserId()
    {
        final AccessToken token = AccessToken.getCurrentAccessToken();

        return token == null ? null : token.getUserId();
    }

    public String getVersion()
    {
        return FacebookSdk.getSdkVersion();
    }

    public native void nativeSetupJNI();
    public native void nativeOnLoginResult(String userId, String error);
}

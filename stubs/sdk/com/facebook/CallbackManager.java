package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

/** Facebook login stand-in (stubs/sdk), for a device with no Facebook account: login ends cancelled or in error: hands the login screen's result to the registered callback. */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> LoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }
}

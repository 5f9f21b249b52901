package com.facebook;

/** Facebook login stand-in (stubs/sdk), for a device with no Facebook account: login ends cancelled or in error. */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}

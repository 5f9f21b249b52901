package com.adjust.sdk.sig;

/** Adjust (attribution) stand-in (stubs/sdk): the optional signature library, present without a version. */
public final class Signer {
    private Signer() {
    }
}

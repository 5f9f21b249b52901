/*
 * Immutable value used as a key. equals compares the nullable string id with Objects.equals and
 * the category exactly, and hashCode hashes the same two fields, so equal ids land in the same
 * hash-map bucket.
 */
package com.obvovel.adsystem.adunits;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * An ad unit: the network's id (may be null) and the category it serves. Equal by value.
 */
@Keep
public class AdUnitId {
    @Nullable
    private final String stringId;
    @NonNull
    private final String category;

    @Keep
    public AdUnitId(@Nullable String stringId, @NonNull String category) {
        this.stringId = stringId;
        this.category = category;
    }

    @Keep
    @Nullable
    public String GetStringId() {
        return stringId;
    }

    @Keep
    @NonNull
    public String GetCategory() {
        return category;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AdUnitId)) {
            return false;
        }
        AdUnitId id = (AdUnitId) other;
        return Objects.equals(stringId, id.stringId) && category.equals(id.category);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stringId, category);
    }

    @NonNull
    @Override
    public String toString() {
        // A null id prints as the text "null"; category "rewarded" with no id gives
        // "rewarded:null".
        return category + ":" + stringId;
    }
}

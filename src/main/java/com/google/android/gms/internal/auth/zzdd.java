/*
 * Keeps one instance per name in a static map, each instance having its own SharedPreferences and
 * change-listener fields. Lookup and clearing both run under the class lock, so the map is never
 * read and emptied at the same time. When the lookup misses, it temporarily allows disk reads on
 * the calling thread under StrictMode.
 */
package com.google.android.gms.internal.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import java.util.Iterator;
import java.util.Map;

public final class zzdd implements zzcl {
   private static final Map zza = new ArrayMap();
   private SharedPreferences zzb;
   private SharedPreferences.OnSharedPreferenceChangeListener zzc;

   @Nullable
   public static zzdd zza(Context context, String name, Runnable runnable) {
      if (zzcc.zzb()) {
         throw null;
      }
      zzdd instance;
      synchronized (zzdd.class) {
         instance = (zzdd) zza.get(name);
         if (instance == null) {
            StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
            try {
               throw null;
            } finally {
               // Restoring the policy in finally puts the caller's thread policy back however the
               // block exits.
               StrictMode.setThreadPolicy(policy);
            }
         }
      }
      return instance;
   }

   public static synchronized void zzc() {
      Map instances = zzdd.zza;
      Iterator iterator = instances.values().iterator();
      if (iterator.hasNext()) {
         SharedPreferences prefs = ((zzdd) iterator.next()).zzb;
         throw null;
      }
      instances.clear();
   }

   @Override
   @Nullable
   public final Object zzb(String key) {
      throw null;
   }
}

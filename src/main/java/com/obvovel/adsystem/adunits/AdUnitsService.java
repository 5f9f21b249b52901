/*
 * Keeps a registry of ad units keyed by id, built by a subclass through CreateAdUnit, and passes
 * load, show, availability and reward queries on to those units. SetAdUnitIds fills the map. While
 * it is empty, Load does nothing, Show and IsAvailable return false, and reward queries return
 * null or 0. The map is guarded by locking on the map itself. Load and show also take a lock on
 * the unit, and they take it only after the map lock is released. A null id in Show and
 * IsAvailable selects the first loaded unit in the map's iteration order.
 */
package com.obvovel.adsystem.adunits;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public abstract class AdUnitsService
{
    /**
     * Shared between threads, and every access inside this class synchronizes on this map object.
     */
    protected final @NonNull Map<AdUnitId, AdUnit>  adUnits = new HashMap<>();
    
    /**
     * An id that is not in the map is ignored. The state checks and Load run under the unit's
     * lock, so concurrent calls cannot start a second load while one is in progress.
     */
    public void Load(@Nullable AdUnitId adUnitId)
    {
        AdUnit  adUnit;
        
        synchronized (adUnits)
        {
            adUnit = adUnits.get(adUnitId);
        }
        
        if (adUnit != null)
        {
            synchronized (adUnit)
            {
                // This runs before the state checks so that they see the unit as it is after any
                // reset.
                adUnit.ResetIfObsolete();
                
                if (!adUnit.IsLoaded() && !adUnit.IsLoading())
                    adUnit.Load();
            }
        }
    }
    
    public boolean Show(@Nullable AdUnitId adUnitId)
    {
        Map<AdUnitId, AdUnit>   adUnits;
        AdUnit                  adUnit;
        
        synchronized (this.adUnits)
        {
            // Working on a copy lets the search and the show run without holding the map lock, and
            // a concurrent SetAdUnitIds cannot disturb the iteration.
            adUnits = new HashMap<>(this.adUnits);
        }
        
        if (adUnitId == null)
        {
            // Take the first loaded unit, if any
            adUnit = null;
            // HashMap iteration order is unspecified, so when several units are loaded, which one
            // gets chosen is not fixed.
            for (AdUnit it : adUnits.values())
            {
                if (it.IsLoaded())
                {
                    adUnit = it;
                    break;
                }
            }
        }
        else
            adUnit = adUnits.get(adUnitId);
        
        boolean res = false;
        if (adUnit != null)
        {
            synchronized (adUnit)
            {
                adUnit.ResetIfObsolete();
                
                // Returns false for a unit that is not loaded or already showing, and also when no
                // unit matched.
                if (adUnit.IsLoaded() && !adUnit.IsShowing())
                    res = adUnit.Show();
            }
        }
        
        return  res;
    }
    
    public boolean IsAvailable(@Nullable AdUnitId adUnitId)
    {
        Map<AdUnitId, AdUnit>   adUnits;
        AdUnit                  adUnit;
        
        synchronized (this.adUnits)
        {
            adUnits = new HashMap<>(this.adUnits);
        }
        
        if (adUnitId == null)
        {
            // Take the first loaded unit, if any
            adUnit = null;
            for (AdUnit it : adUnits.values())
            {
                if (it.IsLoaded())
                {
                    adUnit = it;
                    break;
                }
            }
        }
        else
            adUnit = adUnits.get(adUnitId);
        
        // Unlike Show, this does not lock the unit, so the answer may already be out of date when
        // the caller acts on it.
        if (adUnit != null)
            adUnit.ResetIfObsolete();
        
        return  adUnit != null && adUnit.IsLoaded();
    }
    
    public void OnPlayerIdChanged(@Nullable String playerId)
    {
        synchronized (adUnits)
        {
            // Only units already in the map receive this id. Units that SetAdUnitIds adds later
            // are not reached by this call.
            for (AdUnit it : adUnits.values())
                it.SetPlayerId(playerId);
        }
    }
    
    /**
     * Makes the map match the list and keeps the existing unit objects for ids that remain. For
     * example, with map {A,B} and list [B,C], A is removed, B is kept as is, and C is created. An
     * id listed twice creates only one unit.
     */
    public void SetAdUnitIds(@NonNull List<AdUnitId> adUnitIds)
    {
        synchronized (adUnits)
        {
            for (Iterator<Map.Entry<AdUnitId, AdUnit>> it = adUnits.entrySet().iterator(); it.hasNext(); )
            {
                if (!adUnitIds.contains(it.next().getKey()))
                    it.remove();
            }
            
            for (AdUnitId it : adUnitIds)
            {
                // CreateAdUnit is called while the map lock is held.
                if (!adUnits.containsKey(it))
                    adUnits.put(it, CreateAdUnit(it));
            }
        }
    }
    
    public @Nullable String GetRewardCurrency(@Nullable AdUnitId id)
    {
        AdUnit adUnit;
        
        synchronized (adUnits)
        {
            adUnit = adUnits.get(id);
        }
        
        return  adUnit != null ? adUnit.GetRewardCurrency() : null;
    }
    
    public float GetRewardAmount(@Nullable AdUnitId id)
    {
        AdUnit  adUnit;
        
        synchronized (adUnits)
        {
            adUnit = adUnits.get(id);
        }
        
        // Returns 0 when the id has no unit.
        return adUnit != null ? adUnit.GetRewardAmount() : 0.0f;
    }
    
    public @NonNull Map<AdUnitId, AdUnit> GetAdUnits()
    {
        synchronized (adUnits)
        {
            // The caller gets the same unit objects, but adding or removing entries in the
            // returned map does not change the registry.
            return new HashMap<>(adUnits);
        }
    }
    
    public @NonNull ArrayList<AdUnitId> GetAllAdUnitIds()
    {
        ArrayList<AdUnitId> res = new ArrayList<>();
        synchronized (adUnits)
        {
            res.addAll(adUnits.keySet());
        }
        return  res;
    }
    
    public @NonNull JSONArray GetAllAdUnitIdsJson()
    {
        JSONArray   res = new JSONArray();
        
        synchronized (adUnits)
        {
            // Order follows HashMap iteration, and each id is written through its toString.
            for (AdUnitId it : adUnits.keySet())
                res.put(it.toString());
        }
        
        return  res;
    }
    
    /**
     * The contract each unit implements. The service calls ResetIfObsolete, Load and Show while
     * synchronized on the unit object.
     */
    public interface AdUnit
    {
        AdUnitId GetId();
        
        void ResetIfObsolete();
        
        void Load();
        boolean IsLoaded();
        boolean IsLoading();
        
        boolean Show();
        boolean IsShowing();
        
        void SetPlayerId(@Nullable String playerId);
        
        @Nullable String GetRewardCurrency();
        float GetRewardAmount();
    }
    
    /**
     * Called from SetAdUnitIds, under the map lock, once for each id that is newly added.
     */
    abstract public AdUnit   CreateAdUnit(@NonNull AdUnitId adUnitId);
}

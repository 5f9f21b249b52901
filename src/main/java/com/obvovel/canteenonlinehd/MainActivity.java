/*
 * Forwards the game activity's lifecycle events to AdSystem and the store, Facebook and gcs
 * helpers. onCreate creates the AdSystem instance for the Google market with all callbacks
 * executed, then gives it the root view and a banner layout before AdSystem.OnCreate.
 */
package com.obvovel.canteenonlinehd;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.obvovel.adsystem.AdSystem;
import com.seldera.gear.GearActivity;

public class MainActivity extends GearActivity
{
	CustomStore	m_store;
	Facebook	m_facebook;

	@Override public void onCreate(Bundle bundle){
		super.onCreate(bundle);
		AdSystem adSystem = AdSystem.CreateAdSystemInstance(this, AdSystem.EMarket.GOOGLE, AdSystem.EXECUTE_CALLBACK_ALL);
		adSystem.SetRootView(getRoot());
		// getRoot may be null; no banner layout is set then.
		if (getRoot() != null){
			LinearLayout banners = new LinearLayout(this);
			getRoot().addView(banners);
			adSystem.SetBannersLayout(banners);
		}
		AdSystem.OnCreate(this, bundle);
		Crashlytics.init();
		m_store = new CustomStore(this);
		m_facebook = new Facebook(this);
		com.obvovel.gcs.Utils.OnCreate(this);
	}

	@Override protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		com.obvovel.gcs.Utils.OnNewIntent(intent);
		AdSystem.OnNewIntent(this, intent);
	}

	@Override public void onDestroy(){
		// Teardown runs before super.onDestroy, while the activity is still whole.
		com.obvovel.gcs.Utils.OnDestroy();
		AdSystem.OnDestroy(this);
		super.onDestroy();
	}

	@Override protected void onStart(){
		super.onStart();
		AdSystem.OnStart(this);
	}

	@Override public void onResume(){
		super.onResume();
		AdSystem.OnResume(this);
	}

	@Override public void onPause(){
		super.onPause();
		AdSystem.OnPause(this);
	}

	@Override protected void onStop(){
		super.onStop();
		AdSystem.OnStop(this);
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		AdSystem.OnActivityResult(this, requestCode, resultCode, data);
		// AdSystem, the store and Facebook all get every activity result; none is filtered by
		// request code here.
		m_store.onActivityResult(requestCode, resultCode, data);
		m_facebook.onActivityResult(requestCode, resultCode, data);
	}
}

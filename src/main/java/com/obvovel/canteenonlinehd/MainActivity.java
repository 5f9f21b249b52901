package com.obvovel.canteenonlinehd;

import android.content.Intent;
import android.os.Bundle;

import com.seldera.gear.GearActivity;

public class MainActivity extends GearActivity
{
	CustomStore	m_store;
	Facebook	m_facebook;

	@Override public void onCreate(Bundle bundle){
		super.onCreate(bundle);
		Crashlytics.init();
		m_store = new CustomStore(this);
		m_facebook = new Facebook(this);
		com.obvovel.gcs.Utils.OnCreate(this);
	}

	@Override protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		com.obvovel.gcs.Utils.OnNewIntent(intent);
	}

	@Override public void onDestroy(){
		com.obvovel.gcs.Utils.OnDestroy();
		super.onDestroy();
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		m_store.onActivityResult(requestCode, resultCode, data);
		m_facebook.onActivityResult(requestCode, resultCode, data);
	}
}

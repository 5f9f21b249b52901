package com.obvovel.canteenonlinehd;

import android.os.Bundle;

import com.seldera.gear.GearActivity;

public class MainActivity extends GearActivity
{
	@Override public void onCreate(Bundle bundle){
		super.onCreate(bundle);
	}
}

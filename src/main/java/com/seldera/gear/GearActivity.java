/*
 * Hosts the game's full-screen view and forwards lifecycle and key events to GameLoop. onCreate
 * records the instance in s_me, measures the screen diagonal, applies the chosen orientation,
 * checks for OpenGL ES 2.0, and only then builds a RelativeLayout holding a GearView. The static
 * accessors read through s_me, so other classes reach the view, root and lifecycle flags without
 * holding a reference; once s_me is null they return null or false. dispatchKeyEvent sends back,
 * power, delete and enter keys to the running loop and its on-screen keyboard.
 */
package com.seldera.gear;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class GearActivity extends Activity
{
	GearView		m_view = null;
	RelativeLayout	m_root = null;
	/**
	 * Starts true and is cleared only in onDestroy; processError reads it through isCreated and
	 * skips its dialog once the activity is gone.
	 */
	boolean			m_created = true;
	/**
	 * Set in onResume and cleared in onPause; GearAudio's focus thread checks it before restarting
	 * music.
	 */
	protected boolean	isInForeground = true;
	/**
	 * Stays 10 until onCreate measures the real screen.
	 */
	static float s_diagonal = 10;

	public static GearActivity getInstance(){
		return s_me;
	};
	public GearActivity(boolean bPortrait){
		m_bPortrait = bPortrait;
	}
	public GearActivity(){
		m_bPortrait = false;
	}

	public static GearView getView(){
		if (s_me == null)
			return null;
		return s_me.m_view;
	};
	public static RelativeLayout getRoot(){
		if (s_me == null)
			return null;
		return s_me.m_root;
	};
	public static boolean isCreated(){
		if (s_me == null)
			return false;
		return s_me.m_created;
	};
	public static boolean isInForeground(){
		if (s_me == null)
			return false;
		return s_me.isInForeground;
	};

	/** Called when the activity is first created. */
	@Override public void onCreate(Bundle bundle){
		super.onCreate(bundle);
		GameLoop loop = GameLoop.s_theLoop;

		// Set first, so getInstance already works inside the error dialog posted below.
		s_me = this;

		// Remove the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Remove the title/statusbar (and anything else Android feels like putting in here)
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			WindowManager.LayoutParams.FLAG_FULLSCREEN);

		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Two estimates are taken, one from the per-axis physical dpi and one from the density
		// bucket, and the smaller is kept. Example: 1080x1920 at xdpi=ydpi=440 gives 2.45 x 4.36
		// in, about 5.0; with densityDpi 480 it gives 2.25 x 4.0, about 4.59; s_diagonal becomes
		// 4.59.
		float inchesX = metrics.widthPixels / metrics.xdpi;
		float inchesY = metrics.heightPixels / metrics.ydpi;
		float diagonal1 = (float)Math.sqrt(inchesX*inchesX + inchesY*inchesY);

		inchesX = (float)metrics.widthPixels / metrics.densityDpi;
		inchesY = (float)metrics.heightPixels / metrics.densityDpi;
		float diagonal2 = (float)Math.sqrt(inchesX*inchesX + inchesY*inchesY);

		s_diagonal = Math.min(diagonal1, diagonal2);

		SetPortrait(m_bPortrait);

		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		// reqGlEsVersion holds the major version in its upper 16 bits, so 2<<16 means 2.0. Below
		// that, onCreate returns before any content view exists, so no GearView is created and no
		// surface ever starts a GameLoop. The Exit button sets result 0 and finishes.
		if (info.reqGlEsVersion < (2 << 16)){
			runOnUiThread(() -> new AlertDialog.Builder(getInstance())
				.setTitle( "Fatal error")
				.setMessage( "This device has no support for OpenGL ES 2.0" )
				.setNeutralButton("Exit", (dialog, which) -> {getInstance().setResult(0); getInstance().finish();} )
				.show());
			return;
		};

		// The view and root are built only once per activity instance.
		if (m_view == null){
			m_root = new RelativeLayout(this);
			m_view = new GearView(this);
			m_root.addView(m_view);
		}
        
		setContentView(m_root);
	}

	boolean m_bPortrait = false;

	public void SetPortrait(boolean bPortrait){
		synchronized(this){
			m_bPortrait = bPortrait;
			// The sensor variants let the device flip between both portrait sides or both
			// landscape sides.
			setRequestedOrientation(bPortrait
				? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
				: ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}
	public boolean IsPortrait(){
		return m_bPortrait;
	}

	@Override public void onResume(){
		super.onResume();
		// A locked loop may push the whole task to the back, but the foreground flag and
		// GameLoop.Resume still run afterwards.
		if (GameLoop.IsLocked()){
			System.out.println("locked");
			if (GameLoop.ShouldForceMinimizeOnResume())
				getInstance().moveTaskToBack(true);
		}
		isInForeground = true;
		GameLoop.Resume();
	}
	@Override public void onPause(){
		GameLoop.Pause();
		super.onPause();
		isInForeground = false;
	}
	@Override public void onDestroy(){
		// Cleared before GameLoop.Exit, so any error dialog that is posted later is skipped.
		m_created = false;
		GameLoop.Exit();
		super.onDestroy();
	}
	public void onNativeExit(){
		// After this, every static accessor returns null or false.
		s_me = null;
	}
	public native static void setKillAppOnExit(boolean val);

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override public boolean dispatchKeyEvent(KeyEvent event){
		// While no loop exists, back is swallowed and all other keys get default handling.
		if (GameLoop.s_theLoop == null)
			return KeyEvent.KEYCODE_BACK == event.getKeyCode() ?
				true :
				super.dispatchKeyEvent(event);
		if (event.getAction() == KeyEvent.ACTION_DOWN){
			switch (event.getKeyCode()){
			case KeyEvent.KEYCODE_BACK:
				// Key repeats are consumed. If native code handles back, the event stops there;
				// otherwise the loop is asked to pause and default dispatch still runs.
				if (event.getRepeatCount() > 0)
					return true;
				if (GameLoop.s_theLoop.nativeProcessBack())
					return true;
				GameLoop.s_theLoop.nativeShouldPause();
				break;
			case KeyEvent.KEYCODE_POWER:
				GameLoop.s_theLoop.nativeShouldPause();
				break;
			// Delete is always consumed, and it removes a character only while the on-screen
			// keyboard is visible.
			case KeyEvent.KEYCODE_DEL:
				if (GameLoop.s_theLoop.IsOSKVisible()){
					GameLoop.s_theLoop.RemoveLastOskChar();
				}
				return true;
			case KeyEvent.KEYCODE_ENTER:
				// Enter adds a newline to the on-screen keyboard text but still falls through to
				// default dispatch.
				if (GameLoop.s_theLoop.IsOSKVisible()){
					GameLoop.s_theLoop.AppendOskChar('\n');
				}
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	public void processError(final String err){
		// The dialog is shown on the UI thread, so any thread may call this method.
		runOnUiThread(() -> {
			if (!isCreated())
				return;
			new AlertDialog.Builder(getInstance())
				.setTitle("Fatal error")
				.setMessage(err)
				.setNeutralButton(":(", null)
				.show();
		});
	}
	
	public static float diagonalInInches(){
		return s_diagonal;
	}

	static GearActivity s_me = null;

};

/*
 * Links the surface to the shared GameLoop and passes input to it. Creating the surface starts a
 * loop if none is registered and turns rendering on, size changes are forwarded, and destroying
 * the surface turns rendering off and waits for the frame in progress. Touches are packed into a
 * static float array for native code, and back closes the on-screen keyboard before the IME sees
 * it.
 */
package com.seldera.gear;

import android.content.Context;
import android.graphics.PixelFormat;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class GearView extends SurfaceView implements SurfaceHolder.Callback
{
	/**
	 * Ten floats hold five x,y pairs; the array is static, so all instances share it.
	 */
	private static float[] s_touchData = new float[10];
	private static final int s_maxTouches = 5;
	private SpannableStringBuilder _editable;

	public GearView(Context context) {
		super(context);
		getHolder().addCallback(this); 
		getHolder().setFormat(PixelFormat.RGBX_8888);
       
		setId(1337);
	}

	@Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){
		GameLoop g = getGameLoop();
		if (g != null)
			g.SetSize(width, height);
	}

	private GameLoop getGameLoop(){
		return GameLoop.s_theLoop;
	}

	@Override public void surfaceCreated(SurfaceHolder holder){
		if (getGameLoop() == null){
			// A loop is started only when none is registered, so later surface recreations reuse
			// the existing loop.
			new GameLoop(holder).start();
		}
		getGameLoop().CanRender(true);
	}

	@Override public void surfaceDestroyed(SurfaceHolder holder){
		if (getGameLoop() == null)
			return;
		// Disables rendering so no new frame starts, then waits up to 5000 ms for m_InsideRender
		// to clear, because the surface goes away after this returns.
		getGameLoop().CanRender(false);
		GameLoop.waitFor(getGameLoop().m_InsideRender, false, 5000);
	}

	@Override public boolean onTouchEvent(MotionEvent event){
		if (getGameLoop() == null){
			return super.onTouchEvent(event);
		}

		switch (event.getActionMasked()){
			default:
				break;
			// Lifting the last finger sends a count of 0 with no array. Pointer up, pointer down
			// and cancel are ignored, but the event is still consumed.
			case MotionEvent.ACTION_UP:
				getGameLoop().nativeUpdateTouchData(0, null);
				break;
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				{
					// Pack up to s_maxTouches pointers as x, y pairs
					int sz = Math.min(event.getPointerCount(), s_maxTouches);
					for (int i = 0; i < sz; i++){
						// Example: with two fingers, sz is 2 and slots 0 to 3 hold x0, y0, x1, y1.
						// Later slots keep values from earlier events, so the count tells native
						// code how many pairs are valid.
						s_touchData[i+i+0] = event.getX(i);
						s_touchData[i+i+1] = event.getY(i);
					}
					getGameLoop().nativeUpdateTouchData(sz, s_touchData);
				}
		}

		return true;
	}//onTouchEvent

	@Override public boolean onKeyPreIme(int keyCode, KeyEvent event){
		if (GameLoop.s_theLoop != null){
			// Back is taken here only while the loop is not paused and the keyboard is showing;
			// otherwise normal handling applies.
			if (!GameLoop.s_theLoop.m_abPaused.get()){
				if (GameLoop.s_theLoop.IsOSKVisible()){
					if (event.getAction() == KeyEvent.ACTION_DOWN){
						if (keyCode == KeyEvent.KEYCODE_BACK){
							GameLoop.s_theLoop.HideOSK();
							return true;
						}
					}
				}
			}
		}
		return super.onKeyPreIme(keyCode, event);
	}//onKeyPreIme

}

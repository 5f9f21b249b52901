/*
 * Robolectric tests that launch MainActivity through stub.Device and check what the Java game
 * shell passes to native code, read back as call strings through stub.Engine. Each test starts
 * from an empty call log and ends with Device.end(), which resets the shell's static fields so the
 * next launch behaves like a fresh process. Most tests go through start(), which shows a 640x480
 * surface and waits until the game loop thread has entered nativeLoop. Lock, touch, key, keyboard,
 * dialog and device queries are then driven from the test thread while idleUntil keeps the main
 * looper running.
 */
package com.seldera.gear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.Device;
import stub.Engine;
import stub.Renderer;

@RunWith(RobolectricTestRunner.class)
public class GameShellTest {
    Device device;

    /**
     * Emptied before each test, so a call found by await comes from this test and not from an
     * earlier one.
     */
    @Before public void clear() { Engine.clear(); }

    @After public void end() throws InterruptedException {
        // A test may already have torn its device down and set this field to null; Device.end()
        // must still run to clear the static state.
        if (device != null)
            device.finish();
        Device.end();
    }

    @Test public void launchShowsTheGameViewFullScreen() {
        // true makes the device report OpenGL ES 2.0 (0x20000).
        device = Device.launch(true);
        GearView view = device.activity.findViewById(1337);
        assertNotNull(view);
        assertEquals(GearActivity.getRoot(), view.getParent());
        assertTrue((device.activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, device.activity.getRequestedOrientation());
        // Only a plausible range is checked here, not an exact diagonal.
        assertTrue(GearActivity.diagonalInInches() > 0 && GearActivity.diagonalInInches() < 10);
    }

    @Test public void deviceWithoutGles2GetsTheFatalErrorAndNoView() {
        // false reports OpenGL ES 1.1 (0x10001); the dialog can be posted later, so the main
        // looper runs for up to a second until it appears.
        device = Device.launch(false);
        Device.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 1000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Fatal error", org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
        assertNull(device.activity.findViewById(1337));
    }

    @Test public void surfaceStartsTheLoopThatHandsTheDeviceToNative() {
        device = Device.launch(true);
        // Every surface callback gets surfaceCreated, then the surface changes to 640x480; the
        // loop thread starts from these callbacks.
        device.showSurface(640, 480);
        assertNotNull(Device.await("GameLoop.nativeLoop("));
        assertNotNull(Device.await("GameLoop.nativeSetSize(640, 480)"));
        // await matches on the prefix only, so the full string is compared afterwards, renderer
        // name upper-cased.
        assertEquals("GameLoop.nativeSetAndroidSpecial(0, \"" + Renderer.RENDERER.toUpperCase() + "\")",
            Device.await("GameLoop.nativeSetAndroidSpecial"));
        assertNotNull(Device.await("GameLoop.nativeSetExtFiles("));
        assertTrue(new java.io.File(device.activity.getExternalFilesDir(null), "Saves").isDirectory());
    }

    /**
     * Returns the loop read from GameLoop.s_theLoop, after waiting up to five seconds for
     * nativeLoop to be called.
     */
    GameLoop start() {
        device = Device.launch(true);
        GameLoop loop = device.showSurface(640, 480);
        Device.await("GameLoop.nativeLoop(");
        return loop;
    }

    @Test public void pauseResumeAndExitReachNative() throws InterruptedException {
        GameLoop loop = start();
        device.controller.pause();
        assertNotNull(Device.await("GameLoop.nativeOnPause()"));
        device.controller.resume();
        assertNotNull(Device.await("GameLoop.nativeOnResume()"));
        // A full teardown must make native exit and let the loop thread end within five seconds,
        // after which the return from nativeLoop is also logged.
        device.controller.pause().stop().destroy();
        assertNotNull(Device.await("GameLoop.nativeExit()"));
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertNotNull(Engine.await("GameLoop.nativeLoop returned", 0));
        // Already finished here, so end() only runs Device.end() and does not finish twice.
        device = null;
    }

    @Test public void tickWaitsWhileTheScreenIsLocked() {
        start();
        android.app.KeyguardManager keyguard = (android.app.KeyguardManager) device.activity.getSystemService(android.content.Context.KEYGUARD_SERVICE);
        // Restricted input mode makes the KeyguardManager report the screen as locked.
        org.robolectric.Shadows.shadowOf(keyguard).setinRestrictedInputMode(true);
        java.util.concurrent.atomic.AtomicInteger ticks = new java.util.concurrent.atomic.AtomicInteger();
        // The condition never holds, so this only runs the main looper for 100 ms, giving the loop
        // time to reach its wait in Tick.
        Device.idleUntil(() -> false, 100);
        // The loop now waits in Tick: what is queued runs only after the unlock.
        GameLoop.RunOnNextTick(ticks::incrementAndGet);
        Device.idleUntil(() -> false, 300);
        assertEquals(0, ticks.get());
        org.robolectric.Shadows.shadowOf(keyguard).setinRestrictedInputMode(false);
        // After the unlock the queued action must run exactly once within a second.
        assertTrue(Device.idleUntil(() -> ticks.get() == 1, 1000));
    }

    @Test public void touchesReachNativeUpToFivePointers() {
        start();
        GearView view = GearActivity.getView();
        // Six pointers, one more than native accepts; pointer i sits at (10i, 10i+1).
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[6];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[6];
        for (int i = 0; i < 6; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 * i;
            coords[i].y = 10 * i + 1;
        }
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 6, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Only the first five pointers arrive: count 5 and their x,y pairs in order; the sixth
        // pointer at (50, 51) is dropped.
        assertEquals("GameLoop.nativeUpdateTouchData(5, [0, 1, 10, 11, 20, 21, 30, 31, 40, 41])", Engine.await("GameLoop.nativeUpdateTouchData", 0));
        Engine.clear();
        // A single pointer lifting at (1, 0) is reported as zero touches with no data.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals("GameLoop.nativeUpdateTouchData(0, null)", Engine.await("GameLoop.nativeUpdateTouchData", 0));
    }

    @Test public void keysGoToNativeAndTheKeyboardText() {
        GameLoop loop = start();
        device.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        device.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The back key, pressed and released, reaches native, asks it to pause and finishes the
        // activity.
        assertNotNull(Engine.await("GameLoop.nativeProcessBack()", 0));
        assertNotNull(Engine.await("GameLoop.nativeShouldPause()", 0));
        assertTrue(device.activity.isFinishing());
        Engine.clear();
        // The power key's down event alone is enough to ask native to pause.
        device.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER));
        assertNotNull(Engine.await("GameLoop.nativeShouldPause()", 0));

        loop.ShowOSK();
        Device.idleUntil(loop::IsOSKVisible, 1000);
        // The bytes end with a zero byte, yet the text read back is "ab": the zero is not kept.
        loop.SetOSKText("ab\0".getBytes());
        Device.idleUntil(() -> loop.GetOSKText().equals("ab"), 1000);
        // Enter appends a newline to the keyboard text and Del removes the last character.
        device.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Device.idleUntil(() -> loop.GetOSKText().equals("ab\n"), 1000);
        device.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        Device.idleUntil(() -> loop.GetOSKText().equals("ab"), 1000);
        // The idleUntil results above are not checked, so the final text is asserted here.
        assertEquals("ab", loop.GetOSKText());
    }

    /** The window system lays the window out again when the keyboard comes or goes. */
    void layout() {
        // Tests call this after showing or hiding the keyboard; the asserts that follow expect
        // native to hear of the visibility change only after this layout pass.
        device.activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
    }

    @Test public void onScreenKeyboardReportsTypingAndVisibility() throws InterruptedException {
        GameLoop loop = start();
        loop.ShowOSK();
        Device.idleUntil(loop::IsOSKVisible, 1000);
        layout();
        assertNotNull(Device.await("GameLoop.nativeOSKVisibilityChanged(true)"));
        // Typed on the game thread, faster than the main thread writes them.
        Thread game = new Thread(() -> {
            loop.AppendOskChar('h');
            loop.AppendOskChar('i');
        });
        game.start();
        game.join();
        // Matching on the prefix lets an earlier "h" report be skipped; the text found must then
        // be exactly "hi".
        assertEquals("GameLoop.nativeOSKTextChanged(\"hi\")", Device.await("GameLoop.nativeOSKTextChanged(\"hi"));
        loop.RemoveLastOskChar();
        assertNotNull(Device.await("GameLoop.nativeOSKTextChanged(\"h\")"));
        // Cleared so the visibility report found next comes from hiding, not from the earlier
        // show.
        Engine.clear();
        loop.HideOSK();
        Device.idleUntil(() -> !loop.IsOSKVisible(), 1000);
        layout();
        assertNotNull(Device.await("GameLoop.nativeOSKVisibilityChanged(false)"));
        assertTrue(loop.getOSKHeight() >= 0);
    }

    @Test public void dialogAnswersReachNativeUnderTheirId() {
        GameLoop loop = start();
        // Each pair is the button pressed and the result native should get; button 0 stands for
        // cancelling the dialog, which must report 255.
        int[][] answers = {{AlertDialog.BUTTON_POSITIVE, 0}, {AlertDialog.BUTTON_NEGATIVE, 1}, {0, 255}};
        for (int[] answer : answers) {
            // Reset so getLatestDialog returns this round's dialog rather than the previous one.
            ShadowDialog.reset();
            loop.ShowDialog(7, "Leave the canteen?", "Yes", "No");
            Device.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 1000);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (answer[0] == 0)
                dialog.cancel();
            else
                dialog.getButton(answer[0]).performClick();
            assertNotNull(Device.await("GameLoop.nativeDialogResult(7, " + answer[1] + ")"));
        }
        loop.MsgBox("Saved", "OK");
        loop.FatalError("Out of memory");
        // A fatal error shown after a message box must end up as the latest dialog.
        Device.idleUntil(() -> "Out of memory".equals(org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()), 1000);
    }

    @Test public void deviceQueriesAnswerFromTheDevice() {
        GameLoop loop = start();
        // Delta 0: the loop must answer with exactly the activity's value.
        assertEquals(GearActivity.diagonalInInches(), loop.GetDeviceScreenSizeInInches(), 0);
        long[] info = loop.GetFileInfo("Prices.json");
        assertNotNull(info);
        // An existing asset gives two values, both positive; a missing one gives null.
        assertTrue(info[0] > 0 && info[1] > 0);
        assertNull(loop.GetFileInfo("Missing.json"));
        loop.SetPortrait(true);
        assertTrue(loop.IsPortrait());
        // Asking for portrait switches the requested orientation to sensor portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, device.activity.getRequestedOrientation());
        assertFalse(GameLoop.IsLocked());
        assertEquals(Renderer.RENDERER.toUpperCase(), GameLoop.getOpenGLRenderer());
        assertEquals(Renderer.VENDOR, GameLoop.getOpenGLVendor());
    }
}

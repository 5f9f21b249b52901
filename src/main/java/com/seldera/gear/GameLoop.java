/*
 * Runs native game code on its own thread, with run ending in nativeLoop, and provides public
 * methods for the EGL surface and context, frame start and finish, the on-screen keyboard,
 * dialogs, pause and resume, and asset lookup. The constructor stores the instance in a static
 * field so that static helpers and callbacks on other threads can reach it. Other threads hand
 * work to the loop thread through a queue that Tick drains, and UI work is posted to the
 * activity's UI thread. A one-permit semaphore with a nesting count guards the EGL context, and
 * FrameStart and FrameFinish bracket each frame.
 */
package com.seldera.gear;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class GameLoop extends Thread {
   /**
    * These bit flags are combined into m_nAndroidSpecial and sent to native code. EnterContext
    * sets the minimize-on-resume and software-mipmap bits from the GL renderer string.
    */
   static final int ANDROID_SPECIAL_LOW_VIDEO_MEMORY = 4;
   static final int ANDROID_SPECIAL_MINIMIZE_ON_RESUME = 1;
   static final int ANDROID_SPECIAL_SINGLE_THREAD_RENDER = 2;
   static final int ANDROID_SPECIAL_SOFTWARE_MIPMAP = 8;
   /**
    * The single live loop, set by the constructor and cleared in OnAppExitFromNative. Most static
    * helpers check it and do nothing while it is null.
    */
   static GameLoop s_theLoop;
   /**
    * Both are empty until the first successful context bind fills them from GL. The renderer is
    * stored upper-cased.
    */
   static String s_strRenderer;
   static String s_strVendor;
   /**
    * True between a FrameStart that entered the context and the FrameFinish that follows it.
    */
   AtomicBoolean m_InsideRender;
   EGL10 m_egl;
   EGLConfig m_eglConfig;
   EGLContext m_eglCtx;
   EGLDisplay m_eglDisplay;
   EGLSurface m_eglSurface;
   /**
    * Wall-clock milliseconds of the last Pause. Tick measures its two-second grace window from
    * this value.
    */
   AtomicLong m_PauseTime;
   AtomicBoolean m_abCanRender;
   AtomicBoolean m_abPaused;
   AtomicBoolean m_abRunning;
   /**
    * Makes the GL vendor and renderer query, and the device-flag detection, run only on the first
    * bind.
    */
   boolean m_bShowGLInfo;
   int m_nAndroidSpecial;
   /**
    * Nesting depth of EnterContext calls: only the outermost call takes m_mutexCtx, and only the
    * LeaveContext that brings the depth to zero releases it.
    */
   int m_nContextEntries;
   /**
    * Holds work handed to the loop thread. Each Tick drains it and Exit clears it.
    */
   private final LinkedBlockingQueue<Runnable> m_queueRunOnNextTick;
   /**
    * Has one permit, and whoever holds it owns the EGL context and surface, so CanRender cannot
    * swap the surface in the middle of a frame.
    */
   Semaphore m_mutexCtx;
   Osk m_Osk;
   SurfaceHolder m_surfaceHolder;
   /**
    * The surface last made current, cached so that makeCurrent_Display skips repeated
    * eglMakeCurrent calls. makeCurrent_None resets it to null.
    */
   EGLSurface m_eglCurrent = null;
   /**
    * g_Wd and g_Ht hold the size applied to the surface. SetSize writes only m_reqWd and m_reqHt,
    * and FrameStart copies them over, so a resize takes effect at the next frame on the loop
    * thread.
    */
   int g_Wd = 0;
   int g_Ht = 0;
   int m_reqWd = 0;
   int m_reqHt = 0;

   static {
      // The library must be loaded before any native method runs, including nativeSetupJNI in the
      // constructor.
      System.loadLibrary("native");
      s_theLoop = null;
      s_strRenderer = "";
      s_strVendor = "";
   }

   /**
    * Publishes itself as s_theLoop before creating the keyboard, so the keyboard's callbacks can
    * find it. The thread itself is not started here.
    */
   public GameLoop(SurfaceHolder surfaceHolder) {
      this.m_queueRunOnNextTick = new LinkedBlockingQueue<>();
      this.m_bShowGLInfo = true;
      this.m_nAndroidSpecial = 0;
      this.m_abCanRender = new AtomicBoolean(false);
      this.m_abPaused = new AtomicBoolean(false);
      this.m_abRunning = new AtomicBoolean(true);
      this.m_InsideRender = new AtomicBoolean(false);
      this.m_PauseTime = new AtomicLong(0L);
      this.m_nContextEntries = 0;
      this.m_surfaceHolder = surfaceHolder;
      this.m_mutexCtx = new Semaphore(1);
      this.nativeSetupJNI();
      GearAudio.init();
      s_theLoop = this;
      this.m_Osk = new Osk(new Osk.Listener() {
         // Text reaches native code as UTF-8 right away on the calling thread, while visibility
         // changes are queued for the next tick.
         public void onTextChanged(String text) {
            GameLoop theLoop = GameLoop.s_theLoop;
            if (theLoop != null) {
               theLoop.nativeOSKTextChanged(text.getBytes(StandardCharsets.UTF_8));
            }
         }

         public void onVisibilityChanged(boolean visible) {
            GameLoop.RunOnNextTick(() -> {
               GameLoop.this.nativeOSKVisibilityChanged(visible);
            });
         }
      });
   }

   public static String getOpenGLRenderer() {
      return s_strRenderer;
   }

   public static String getOpenGLVendor() {
      return s_strVendor;
   }

   /**
    * Example: m_nAndroidSpecial = 9 (flags 1 and 8) gives 9 & 1 = 1, so this returns true.
    */
   public static boolean ShouldForceMinimizeOnResume() {
      if (s_theLoop == null) {
         return false;
      }
      return (s_theLoop.m_nAndroidSpecial & ANDROID_SPECIAL_MINIMIZE_ON_RESUME) != 0;
   }

   /**
    * Clears the running flag first so that Tick returns false and RunOnUIThread stops posting,
    * then drops queued work before notifying native code.
    */
   public static void Exit() {
      if (s_theLoop != null) {
         s_theLoop.m_abRunning.set(false);
         s_theLoop.m_queueRunOnNextTick.clear();
         s_theLoop.nativeExit();
      }

   }

   /**
    * Records the time that Tick's grace window starts from and suppresses keyboard events. If the
    * keyboard was open, a ShowOSK is queued so that the keyboard reopens when the loop next ticks.
    */
   public static void Pause() {
      if (s_theLoop != null) {
         s_theLoop.m_abPaused.set(true);
         s_theLoop.nativeOnPause();
         s_theLoop.m_PauseTime.set(System.currentTimeMillis());
         s_theLoop.m_Osk.setSuppressEvents(true);
         if (s_theLoop.IsOSKVisible()) {
            RunOnNextTick(() -> {
               s_theLoop.ShowOSK();
            });
         }

      }
   }

   /**
    * Resumes in the reverse order of Pause. Clearing the paused flag last is what releases a Tick
    * that is waiting in its pause loop.
    */
   public static void Resume() {
      if (s_theLoop != null) {
         s_theLoop.m_Osk.setSuppressEvents(false);
         s_theLoop.nativeOnResume();
         s_theLoop.m_abPaused.set(false);
      }
   }

   /**
    * Silently drops the runnable when no loop exists. The queue has no set capacity, so offer does
    * not reject.
    */
   public static void RunOnNextTick(Runnable runnable) {
      if (s_theLoop != null) {
         s_theLoop.m_queueRunOnNextTick.offer(runnable);
      }
   }

   /**
    * Posts only while an activity, a loop and the running flag are all present; otherwise the
    * runnable never runs.
    */
   public static void RunOnUIThread(Runnable runnable) {
      Activity activity = GearActivity.getInstance();
      if (activity != null && runnable != null && s_theLoop != null && s_theLoop.m_abRunning.get()) {
         activity.runOnUiThread(runnable);
      }
   }

   /**
    * Interruption is swallowed, so the sleep may end early and the thread's interrupt status ends
    * up cleared.
    */
   public static void Sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
      }

   }

   /**
    * Polls every 10 ms until the flag equals expected or the budget is used up, and returns
    * nothing either way. For example, a 25 ms timeout allows at most three sleeps (about 30 ms),
    * and a timeout of 0 returns at once.
    */
   public static void waitFor(AtomicBoolean flag, boolean expected, long timeoutMillis) {
      while(flag.get() != expected && timeoutMillis > 0L) {
         timeoutMillis -= 10L;

         try {
            Thread.sleep(10L);
         } catch (Exception e) {
         }
      }

   }

   public void AppendOskChar(char c) {
      this.m_Osk.appendChar(c);
   }

   public void CanRender(boolean canRender) {
      synchronized(this) {
         // Re-enabling rendering drops the old surface, so EnterContext builds a new one for the
         // current window. The context mutex keeps a frame in progress from using it meanwhile.
         if (this.m_eglSurface != null && canRender) {
            this.m_mutexCtx.acquireUninterruptibly();
            this.resetSurface();
            this.m_mutexCtx.release();
         }

         // Disabling rendering only clears the flag and keeps the surface. Enabling sets the flag
         // only after the old surface has been reset.
         this.m_abCanRender.set(canRender);
      }
   }

   /**
    * Binds the context to a window surface on the calling thread, creating the surface if needed.
    * It blocks, retrying every 100 ms, until a bind succeeds.
    */
   @SuppressLint({"DefaultLocale"})
   public boolean EnterContext() {
      // Nested calls only raise the count, because the outermost call already holds the mutex.
      if (++this.m_nContextEntries > 1) {
         return true;
      }

      while(true) {
         try {
            this.m_mutexCtx.acquire();
         } catch (Exception e) {
            // An interrupted acquire is retried after a 10 ms sleep instead of giving up.
            Sleep(10L);
            continue;
         }

         // Fast path: the existing surface is reused if it can be made current; otherwise it is
         // destroyed and rebuilt.
         if (this.m_eglSurface != null) {
            if (this.makeCurrent_Display()) {
               return true;
            }

            this.resetSurface();
         }

         // nativeTimePause and nativeTimeResume bracket the rebuild, which may run through several
         // 100 ms retries.
         nativeTimePause();

         while(this.m_eglSurface == null) {
            try {
               // Unbinding first releases any surface that is still current before a new one is
               // created for the holder.
               this.makeCurrent_None();
               this.m_eglSurface = this.m_egl.eglCreateWindowSurface(this.m_eglDisplay, this.m_eglConfig, this.m_surfaceHolder, null);
               int error = this.m_egl.eglGetError();
               // A surface that comes back together with an EGL error is discarded as well.
               if (this.m_eglSurface == null || error != EGL10.EGL_SUCCESS) {
                  this.resetSurface();
               }

               if (this.m_eglSurface != null) {
                  if (this.makeCurrent_Display()) {
                     if (this.m_bShowGLInfo) {
                        s_strVendor = GLES20.glGetString(GLES20.GL_VENDOR);
                        String renderer = s_strRenderer = GLES20.glGetString(GLES20.GL_RENDERER);
                        this.m_bShowGLInfo = false;
                        // The case-insensitive full match needs the string to end with 2 and two
                        // digits somewhere after Adreno. For example, 'Adreno (TM) 205' matches,
                        // but 'Adreno (TM) 320' and 'Adreno 205 rev' do not.
                        if (renderer.matches("(?i).*Adreno.*2\\d{2}")) {
                           this.m_nAndroidSpecial |= ANDROID_SPECIAL_MINIMIZE_ON_RESUME;
                        }

                        // Native code receives and keeps the upper-cased copy, which also makes
                        // the TEGRA check case-insensitive.
                        s_strRenderer = s_strRenderer.toUpperCase();
                        if (s_strRenderer.contains("TEGRA")) {
                           this.m_nAndroidSpecial |= ANDROID_SPECIAL_SOFTWARE_MIPMAP;
                        }

                        // The flags are sent even when none are set: for example 0, or 8 for a
                        // TEGRA renderer.
                        nativeSetAndroidSpecial(this.m_nAndroidSpecial, s_strRenderer);
                     }

                     nativeTimeResume();
                     return true;
                  }

                  this.resetSurface();
               }
            } catch (Throwable e) {
               this.resetSurface();
            }

            // Each failed attempt, including one that threw, waits 100 ms before the next try.
            Sleep(100L);
         }

         return true;
      }
   }

   public void FatalError(String message) {
      GearActivity.getInstance().processError(message);
   }

   /**
    * Swaps buffers only while rendering is enabled and a surface exists. The context is left
    * either way, and the render flag is cleared last.
    */
   public void FrameFinish() {
      if (this.SurfaceAvailable()) {
         this.m_egl.eglSwapBuffers(this.m_eglDisplay, this.m_eglSurface);
      }

      this.LeaveContext();
      this.m_InsideRender.set(false);
   }

   /**
    * Returns false without touching the context while rendering is disabled.
    */
   public boolean FrameStart() {
      if (!this.m_abCanRender.get()) {
         return false;
      }

      // A pending size, such as 1280x720 requested while 1920x1080 is applied, replaces the
      // applied size. The surface is dropped and native code is told before the context is
      // entered, so EnterContext creates a surface for the new size.
      if (this.g_Wd != this.m_reqWd || this.g_Ht != this.m_reqHt) {
         this.g_Wd = this.m_reqWd;
         this.g_Ht = this.m_reqHt;
         this.resetSurface();
         this.nativeSetSize(this.g_Wd, this.g_Ht);
      }

      boolean entered = this.EnterContext();
      this.m_InsideRender.set(entered);
      return entered;
   }

   public float GetDeviceScreenSizeInInches() {
      return GearActivity.diagonalInInches();
   }

   /**
    * Returns {start offset, length} of an asset within the package file, or null if openFd fails.
    * For example, an asset starting at byte 4096 with 200 bytes gives {4096, 200}.
    */
   public long[] GetFileInfo(String fileName) {
      try {
         AssetFileDescriptor descriptor = GearActivity.getInstance().getAssets().openFd(fileName);
         long[] info = new long[]{descriptor.getStartOffset(), descriptor.getLength()};
         descriptor.close();
         return info;
      } catch (IOException e) {
         return null;
      }
   }

   /**
    * Returns an empty string without asking the keyboard while no view exists.
    */
   public String GetOSKText() {
      return GearActivity.getView() != null ? this.m_Osk.getText() : "";
   }

   public int getOSKHeight() {
      return this.m_Osk.getHeight();
   }

   /**
    * Posted to the UI thread, and the view is checked again there because it may be gone by the
    * time the runnable runs.
    */
   public void ShowOSK() {
      RunOnUIThread(() -> {
         if (GearActivity.getView() != null) {
            this.m_Osk.show();
         }

      });
   }

   public void HideOSK() {
      RunOnUIThread(() -> {
         if (GearActivity.getView() != null) {
            this.m_Osk.hide();
         }

      });
   }

   /**
    * Gets the default display, takes the first config with 8-bit RGBA, a 16-bit depth buffer and
    * ES 2 rendering, and creates an ES 2 context.
    */
   public void InitGL() {
      this.m_egl = (EGL10)EGLContext.getEGL();
      this.m_eglDisplay = this.m_egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
      // eglInitialize writes the EGL major and minor version into this two-element array. The
      // values are not read afterwards.
      int[] attribs = new int[2];
      this.m_egl.eglInitialize(this.m_eglDisplay, attribs);
      attribs = new int[]{EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};
      int[] numConfigs = new int[1];
      EGLConfig[] configs = new EGLConfig[1];
      this.m_egl.eglChooseConfig(this.m_eglDisplay, attribs, configs, 1, numConfigs);
      this.m_eglConfig = configs[0];
      attribs = new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
      this.m_eglCtx = this.m_egl.eglCreateContext(this.m_eglDisplay, this.m_eglConfig, EGL10.EGL_NO_CONTEXT, attribs);

      // Spins until rendering is allowed and the context binds, then finishes that first frame to
      // release the context. This creates the first window surface and records the GL info.
      while(!this.FrameStart()) {
         Sleep(10L);
      }

      this.FrameFinish();
   }

   /**
    * True while the keyguard restricts input. Tick waits through this the same way it waits
    * through a pause.
    */
   public static boolean IsLocked() {
      Activity activity = GearActivity.getInstance();
      if (activity == null) {
         return false;
      } else {
         return ((KeyguardManager)activity.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
      }
   }

   public boolean IsOSKVisible() {
      return this.m_Osk.isVisible();
   }

   public boolean IsPortrait() {
      return GearActivity.getInstance().IsPortrait();
   }

   /**
    * For example, a depth of 2 drops to 1 and returns, while 1 drops to 0 and releases the mutex.
    * A count that goes below zero is forced back to 0.
    */
   public void LeaveContext() {
      if (--this.m_nContextEntries > 0) {
         return;
      }

      this.m_nContextEntries = 0;
      this.m_mutexCtx.release();
   }

   /**
    * Shows a one-button message on the UI thread. The button has no listener, so nothing is
    * reported back to native code.
    */
   public void MsgBox(String message, String buttonText) {
      Activity activity = GearActivity.getInstance();
      activity.runOnUiThread(() -> {
         (new AlertDialog.Builder(activity)).setMessage(message).setNeutralButton(buttonText, null).show();
      });
   }

   /**
    * Destroys the surface, detaches the view's surface callbacks, and clears s_theLoop so that
    * static helpers stop reaching this loop. It then notifies the activity and ends the process.
    */
   public void OnAppExitFromNative() {
      s_theLoop.resetSurface();
      GearView view = GearActivity.getView();
      if (view != null) {
         view.getHolder().removeCallback(view);
      }

      s_theLoop = null;
      GearActivity.getInstance().onNativeExit();

      try {
         System.exit(0);
      } catch (Exception e) {
      }

   }

   public void RemoveLastOskChar() {
      this.m_Osk.dropLastChar();
   }

   public void SetOSKText(byte[] text) {
      // The length is clamped at 0, so an empty array gives an empty string. For example, a 4-byte
      // array decodes its first 3 bytes.
      if (text != null) {
         if (GearActivity.getView() != null) {
            // drop the trailing terminator byte
            this.m_Osk.setText(new String(text, 0, Math.max(text.length - 1, 0), StandardCharsets.UTF_8));
         }

      }
   }

   public void SetPortrait(boolean portrait) {
      GearActivity.getInstance().SetPortrait(portrait);
   }

   /**
    * Only records the request; FrameStart applies it on the loop thread.
    */
   public void SetSize(int width, int height) {
      this.m_reqWd = width;
      this.m_reqHt = height;
   }

   /**
    * Builds the dialog on the UI thread. Result codes are 0 for the positive button, 1 for the
    * negative and 255 for cancel, each reported with the given id. A null yes label becomes OK,
    * and a null no label leaves out the negative button.
    */
   public void ShowDialog(int id, String message, String yesText, String noText) {
      class DialogRunnable implements Runnable {
         int m_id;
         String m_msg;
         String m_no;
         String m_yes;

         public DialogRunnable(int id, String msg, String yes, String no) {
            this.m_id = id;
            this.m_msg = msg;
            this.m_yes = yes;
            this.m_no = no;
         }

         public void run() {
            // The activity is checked again on the UI thread, because it may be gone by the time
            // this runs.
            if (GearActivity.getInstance() != null) {
               AlertDialog.Builder builder = new AlertDialog.Builder(GearActivity.getInstance());
               builder.setMessage(this.m_msg);
               String yes = this.m_yes;
               if (yes == null) {
                  yes = "OK";
               }

               builder.setPositiveButton(yes, new DialogListener(GameLoop.this, this.m_id, 0));
               String no = this.m_no;
               if (no != null) {
                  builder.setNegativeButton(no, new DialogListener(GameLoop.this, this.m_id, 1));
               }

               builder.setCancelable(true);
               builder.setOnCancelListener(new DialogListener(GameLoop.this, this.m_id, 255));
               builder.show();
            }
         }
      }

      Activity activity = GearActivity.getInstance();
      if (activity != null) {
         activity.runOnUiThread(new DialogRunnable(id, message, yesText, noText));
      }
   }

   public boolean SurfaceAvailable() {
      return this.m_abCanRender.get() && this.m_eglSurface != null;
   }

   /**
    * First runs every queued runnable, including ones queued while draining. It then returns
    * whether the loop is still running.
    */
   public boolean Tick() {
      while(true) {
         Runnable runnable = this.m_queueRunOnNextTick.poll();
         if (runnable == null) {
            break;
         }

         runnable.run();
      }

      // While paused or locked, it polls every 10 ms and returns false as soon as Exit clears the
      // running flag. For example, a Tick 500 ms after a pause sleeps once and returns, while one
      // 3 s after a pause keeps waiting until resume or unlock.
      while(this.m_abPaused.get() || IsLocked()) {
         if (!this.m_abRunning.get()) {
            return false;
         }

         Sleep(10L);
         // keep ticking during the first two seconds after a pause
         if (System.currentTimeMillis() - this.m_PauseTime.get() < 2000L) {
            break;
         }
      }

      return this.m_abRunning.get();
   }

   /**
    * Passes true when exactly one of the following holds: the rotation is 0 or 180, or the
    * configuration is landscape. For example, rotation 0 with portrait gives true, rotation 90
    * with landscape gives true, and rotation 0 with landscape gives false.
    */
   public void initOrientation() {
      boolean landscape = true;
      Context context = GearActivity.getInstance();
      int rotation = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
      boolean naturalRotation = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
      if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
         landscape = false;
      }

      this.nativeSetDefaultOrientation(naturalRotation ^ landscape);
   }

   /**
    * These are implemented in the library loaded by the static initializer.
    */
   public native void nativeDialogResult(int dialogId, int result);

   public native void nativeExit();

   public native void nativeInvalidate();

   public native void nativeLoop();

   public native byte[] nativeOSKDeleteLastChar(byte[] text);

   public native void nativeOSKTextChanged(byte[] text);

   public native void nativeOSKVisibilityChanged(boolean visible);

   public native void nativeOnPause();

   public native void nativeOnResume();

   public native boolean nativeProcessBack();

   public native void nativeSetAndroidSpecial(int flags, String renderer);

   public native void nativeSetDataFile(String path);

   public native void nativeSetDefaultOrientation(boolean landscape);

   public native void nativeSetExtFiles(String path);

   public native void nativeSetLanguage(String language);

   public native void nativeSetSize(int width, int height);

   public native void nativeSetupJNI();

   public native void nativeShouldPause();

   public native void nativeTimePause();

   public native void nativeTimeResume();

   public native void nativeUpdateTouchData(int count, float[] data);

   /**
    * Unbinds first, then destroys the surface only if EGL, the display and the surface all exist.
    * The field is set to null regardless, so the next EnterContext builds a new surface.
    */
   public void resetSurface() {
      this.makeCurrent_None();
      EGL10 egl = this.m_egl;
      if (egl != null) {
         EGLDisplay display = this.m_eglDisplay;
         if (display != null) {
            EGLSurface surface = this.m_eglSurface;
            if (surface != null) {
               egl.eglDestroySurface(display, surface);
            }
         }
      }

      this.m_eglSurface = null;
   }

   /**
    * Hands language, GL setup, orientation, the package file path and the external files path to
    * native code before nativeLoop takes over. Audio shuts down only after nativeLoop returns.
    */
   public void run() {
      this.nativeSetLanguage(Locale.getDefault().toString());
      this.InitGL();
      this.initOrientation();
      this.nativeSetDataFile(GearActivity.getInstance().getPackageResourcePath());
      File externalFilesDir = GearActivity.getInstance().getExternalFilesDir(null);
      String path;
      // When no external files directory exists, Saves is attempted with an empty parent and
      // native code receives an empty path.
      if (externalFilesDir == null) {
         path = "";
      } else {
         path = externalFilesDir.getAbsolutePath();
      }

      // The mkdir result is ignored, so an existing folder or one that cannot be created does not
      // stop startup.
      try {
         (new File(path, "Saves")).mkdir();
      } catch (Exception e) {
      }

      this.nativeSetExtFiles(path);
      this.nativeLoop();
      GearAudio.exit();
   }

   /**
    * Clearing the cache makes the next makeCurrent_Display actually rebind.
    */
   public void makeCurrent_None() {
      this.m_eglCurrent = null;
      this.m_egl.eglMakeCurrent(this.m_eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
   }

   /**
    * Returns true without calling EGL when the cached surface is the current one. Otherwise it
    * updates the cache before binding; callers reset the surface after a failed bind, which clears
    * the cache again.
    */
   public boolean makeCurrent_Display() {
      if (this.m_eglCurrent == this.m_eglSurface) {
         return true;
      } else {
         this.m_eglCurrent = this.m_eglSurface;
         return this.m_egl.eglMakeCurrent(this.m_eglDisplay, this.m_eglSurface, this.m_eglSurface, this.m_eglCtx);
      }
   }
}

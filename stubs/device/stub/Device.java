package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.obvovel.canteenonlinehd.MainActivity;
import com.seldera.gear.GameLoop;
import com.seldera.gear.GearActivity;
import com.seldera.gear.GearView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the device and its window system under Robolectric: the GPU's OpenGL ES version, the
 * launcher starting MainActivity through its life cycle, the surface callbacks that a window
 * system makes, the main looper kept running, and the process ending.
 */
public final class Device {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    private Device(boolean gles2) {
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = gles2 ? 0x20000 : 0x10001;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        controller.create().start().resume().visible();
    }

    /** Launches MainActivity on a device with OpenGL ES 2.0 or, when {@code gles2} is false, 1.1. */
    public static Device launch(boolean gles2) {
        return new Device(gles2);
    }

    /** The window system's part: the surface is created, then changed to a size; the loop starts. */
    public GameLoop showSurface(int width, int height) {
        GearView view = GearActivity.getView();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0]))
            callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(android.graphics.PixelFormat.RGBX_8888, width, height);
        return loop();
    }

    public void destroySurface() {
        GearView view = GearActivity.getView();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0]))
            callback.surfaceDestroyed(holder);
    }

    public static GameLoop loop() {
        return (GameLoop) read(GameLoop.class, "s_theLoop");
    }

    /**
     * Runs the main looper until {@code done} holds or {@code millis} pass; returns {@code done}.
     * The device's clock (SystemClock) moves on with the time that passes.
     */
    public static boolean idleUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last));
            last = now;
            if (done.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Waits, with the main looper running, for the engine to receive a call that starts with {@code prefix}. */
    public static String await(String prefix) {
        String[] found = new String[1];
        idleUntil(() -> (found[0] = Engine.await(prefix, 0)) != null, 5000);
        return found[0];
    }

    /**
     * The user answers the permission dialog that the app opened (a fragment's request goes out as
     * an activity for result): the permission is granted or denied and the result handed back.
     * Returns the permission asked for, or null if no dialog came.
     */
    public static String answerPermission(android.app.Activity activity, boolean grant) {
        org.robolectric.shadows.ShadowActivity.IntentForResult[] opened = new org.robolectric.shadows.ShadowActivity.IntentForResult[1];
        idleUntil(() -> (opened[0] = shadowOf(activity).getNextStartedActivityForResult()) != null, 3000);
        if (opened[0] == null)
            return null;
        android.content.Intent asked = opened[0].intent;
        String[] names = asked.getStringArrayExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            results[i] = grant ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED;
            if (grant)
                shadowOf(activity.getApplication()).grantPermissions(names[i]);
        }
        android.content.Intent result = new android.content.Intent()
            .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(asked, android.app.Activity.RESULT_OK, result);
        idleUntil(() -> true, 0);
        return names[0];
    }

    /** Pause and destroy, as when the user leaves the game; then the process ends (statics cleared). */
    public void finish() throws InterruptedException {
        GameLoop loop = loop();
        controller.pause().stop().destroy();
        if (loop != null)
            loop.join(5000);
        end();
    }

    /** The process ends: what a new process starts without. */
    public static void end() {
        write(GameLoop.class, "s_theLoop", null);
        write(GearActivity.class, "s_me", null);
        write(com.obvovel.gcs.LocalNotifications.class, "inst", null);
        write(com.obvovel.gcs.Utils.class, "downloadsCancelled", new java.util.concurrent.atomic.AtomicBoolean());
        com.obvovel.gcs.Utils.NetworkChangeReceiver.connected = true;
        try {
            write(Class.forName("com.obvovel.adsystem.AdSystem$PermissionRequest"), "reqInstance", null);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        write(com.obvovel.adsystem.AdSystem.PermissionRequestFragment.class, "fragment", null);
        write(com.obvovel.adsystem.AdSystem.PermissionRequestFragment.class, "handler", null);
        write(com.obvovel.adsystem.AdSystem.class, "instance", null);
        com.obvovel.adsystem.Provider.ClearInstances();
        write(com.obvovel.adsystem.Provider.class, "deviceIdGenerated", false);
        com.adjust.sdk.Adjust.config = null;
        com.adjust.sdk.Adjust.events.clear();
        com.adjust.sdk.Adjust.sessionCallbackParameters.clear();
        com.adjust.sdk.Adjust.thirdPartySharing.clear();
    }

    static Object read(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void write(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

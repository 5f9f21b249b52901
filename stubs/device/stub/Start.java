package stub;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the game under Robolectric the way a device does. A device with OpenGL ES 2.0
 * launches MainActivity, the window system creates the surface and gives it a size, the game loop
 * ticks for a while with the main looper running, then the user leaves (pause, destroy). What the
 * engine stand-in receives is printed. README: mvn -B -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        Device device = Device.launch(true);
        device.showSurface(1280, 720);
        if (Device.await("GameLoop.nativeLoop(") == null)
            throw new AssertionError("the game loop did not start");
        Device.idleUntil(() -> false, 1000);
        device.finish();
    }
}

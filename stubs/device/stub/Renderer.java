package stub;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Renderer stand-in, part 2: Robolectric has no GLES20.glGetString, so this shadow (registered for
 * every run in robolectric.properties) names a renderer and a vendor. Part 1, EGL, is
 * stubs/device/javax/microedition/khronos/egl/EGLContext.java.
 */
@Implements(GLES20.class)
public class Renderer {
    public static final String RENDERER = "Stand-in Renderer";
    public static final String VENDOR = "Stand-in Vendor";

    @Implementation
    protected static String glGetString(int name) {
        return name == GLES20.GL_VENDOR ? VENDOR : name == GLES20.GL_RENDERER ? RENDERER : null;
    }
}

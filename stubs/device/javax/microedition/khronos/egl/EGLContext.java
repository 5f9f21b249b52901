package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

/**
 * Renderer stand-in, part 1: Android's EGLContext, whose EGL is the native
 * com.google.android.gles_jni.EGLImpl that Robolectric lacks (and, being a javax class, won't
 * shadow). This copy comes first on the test class path: its EGL creates a display, config, context
 * and window surface, makes them current, reports success and swaps buffers. Part 2, the GL strings,
 * is stub.Renderer.
 */
public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = new StandIn();

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();

    static final class StandIn implements EGL10 {
        private EGLSurface current = EGL_NO_SURFACE;

        public EGLDisplay eglGetDisplay(Object nativeDisplay) { return new EGLDisplay() {}; }
        public boolean eglInitialize(EGLDisplay display, int[] version) { return true; }
        /**
         * Unlike real EGL, the attributes are ignored and exactly one config is always reported.
         */
        public boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] configs, int size, int[] num) {
            if (configs != null && size > 0)
                configs[0] = new EGLConfig() {};
            if (num != null)
                num[0] = 1;
            return true;
        }
        public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) { return new EGLContext() { public GL getGL() { return null; } }; }
        public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) { return new EGLSurface() {}; }
        public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
            current = draw;
            return true;
        }
        public int eglGetError() { return EGL_SUCCESS; }
        /**
         * Nothing is swapped; success is reported.
         */
        public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
                return true;
        }
        public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return true; }
        public EGLSurface eglGetCurrentSurface(int readdraw) { return current; }

        public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) { return false; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) { return new EGLSurface() {}; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attribs) { return new EGLSurface() {}; }
        public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return true; }
        public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) { return false; }
        public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] num) { return eglChooseConfig(display, null, configs, size, num); }
        /**
         * Always EGL_NO_CONTEXT, even after eglMakeCurrent, unlike real EGL, which returns the
         * context made current.
         */
        public EGLContext eglGetCurrentContext() { return EGL_NO_CONTEXT; }
        public EGLDisplay eglGetCurrentDisplay() { return EGL_NO_DISPLAY; }
        public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { return false; }
        public String eglQueryString(EGLDisplay display, int name) { return ""; }
        public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) { return false; }
        public boolean eglTerminate(EGLDisplay display) { return true; }
        public boolean eglWaitGL() { return true; }
        public boolean eglReleaseThread() { return true; }
        public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
    }
}

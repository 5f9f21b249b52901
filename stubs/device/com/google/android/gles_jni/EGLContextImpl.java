package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Renderer stand-in, part of EGL: the context class behind EGL10.EGL_NO_CONTEXT. Android's one
 * builds a native GLImpl, which Robolectric lacks; this one holds only its handle.
 */
public class EGLContextImpl extends EGLContext {
    final long mEGLContext;

    public EGLContextImpl(long context) {
        mEGLContext = context;
    }

    @Override
    public GL getGL() {
        return null;
    }
}

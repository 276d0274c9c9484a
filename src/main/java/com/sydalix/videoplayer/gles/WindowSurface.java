package com.sydalix.videoplayer.gles;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLSurface;

/**
 * An EGL window surface drawing into a TextureView's SurfaceTexture. The SurfaceTexture stays
 * owned by the caller; release destroys only the EGL surface.
 */
public class WindowSurface {

    private EglCore mEglCore;
    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;

    public WindowSurface(EglCore eglCore, SurfaceTexture surfaceTexture) {
        mEglCore = eglCore;
        mEGLSurface = eglCore.createWindowSurface(surfaceTexture);
    }

    public void makeCurrent() {
        mEglCore.makeCurrent(mEGLSurface);
    }

    /**
     * Posts the frame to the SurfaceTexture's consumer. False means EGL refused, e.g. the
     * surface has gone away.
     */
    public boolean swapBuffers() {
        return mEglCore.swapBuffers(mEGLSurface);
    }

    /**
     * Must run before EglCore.release.
     */
    public void release() {
        mEglCore.releaseSurface(mEGLSurface);
        mEGLSurface = EGL14.EGL_NO_SURFACE;
    }
}

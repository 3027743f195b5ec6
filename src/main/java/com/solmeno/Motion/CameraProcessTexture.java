/*
 * Gives the camera held in ms_cam a texture as its preview target whenever setPreviewMode runs,
 * and loads the native Motion library when the class is loaded.
 */
package com.solmeno.Motion;

import android.graphics.SurfaceTexture;
import android.util.Log;

import java.io.IOException;

/**
 * The camera process that Unity drives: previews into a texture, with the native side in libMotion.
 */
public class CameraProcessTexture extends CameraProcess {
    private static final String TAG = "Lib Android::CameraProcessTexture";

    static {
        System.loadLibrary("Motion");
    }

    /**
     * Preview target, kept as long as the preview lives: Android sends no preview frame without one.
     */
    private final SurfaceTexture m_surfaceTexture = new SurfaceTexture(0);

    @Override
    protected void setPreviewMode() {
        try {
            ms_cam.setPreviewTexture(m_surfaceTexture);
        } catch (IOException e) {
            // A failure is only logged; the caller is not told.
            Log.e(TAG, "failed to set the preview texture");
        }
    }
}

/*
 * Keeps a single shared CameraProcessTexture behind static calls, building it, then running init
 * and setupPreview on it; StopCameraProcess needs CreateSetupCameraProcess to have run first, or
 * the stored reference is null.
 */
package com.solmeno.Motion;

public class CameraProcessTextureStatic {
    static private CameraProcessTexture m_cameraProcess = null;

    public static void CreateSetupCameraProcess() {
        m_cameraProcess = new CameraProcessTexture();
        m_cameraProcess.init();
        m_cameraProcess.setupPreview();
    }

    public static void StopCameraProcess() {
        m_cameraProcess.stop();
    }

    public static CameraProcessTexture GetCameraProcessTexture() {
        return m_cameraProcess;
    }
}

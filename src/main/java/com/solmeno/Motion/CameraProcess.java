package com.solmeno.Motion;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

/**
 * Wraps a single shared camera, static across instances, whose preview frames are passed to native
 * code together with an int display buffer sized from the native work buffer.
 */
public class CameraProcess {
    protected static Camera ms_cam = null;
    public static ArrayList<Size> ms_cameraSizeList = new ArrayList<Size>();
    public static int ms_cameraSizeChoosenIndex;
    public static Activity ms_activity = null;
    public static long ms_fps = 0;
    private static final String TAG = "Lib Android::OverlayView";

    private Size m_previewSize = null;
    private boolean m_preview = false;

    private byte[] mBuffer;

    /**
     * The preview is twice the display size each way, as the native work buffer is half of it.
     */
    private int m_ratioPreviewToDisplay = 2;
    private Size m_displaySize;

    private int[] m_displayedFrame;

    public static void SetActivity(Activity a_activity) {
        ms_activity = a_activity;
    }

    /**
     * Initialize the camera
     */
    public void init() {
        CameraInfo info = new CameraInfo();

        // configure
        if (m_previewSize != null && m_previewSize.width > 0 && m_previewSize.height > 0) {
            setPreviewSize(m_previewSize);
        }

        // create cam
        if (ms_cam == null) {
            try {
                // open the camera with the last index
                ms_cam = Camera.open(Camera.getNumberOfCameras() - 1);
                Camera.getCameraInfo(Camera.getNumberOfCameras() - 1, info);
                // Clockwise degrees the sensor image must be rotated to stand upright: 0, 90, 180
                // or 270.
                m_cameraRotationCW = info.orientation;
            } catch (RuntimeException e) {
                Log.e(TAG, "failed to open camera with last index");
            }
        }
        if (ms_cam == null) {
            try {
                // fall back to the default camera
                ms_cam = Camera.open();
                Camera.getCameraInfo(0, info);
                m_cameraRotationCW = info.orientation;
            } catch (RuntimeException e) {
                Log.e(TAG, "failed to open camera with default open()");
            }
        }

        if (ms_cam != null) {
            setupCameraCallback();

            m_preview = false;

            // allow frame processing in the preview callback
            setRunning(true);
        }
    }

    private boolean m_camOrientationSet = false;
    int m_cameraRotationCW = 0;

    /**
     * Combine the screen orientation and camera orientation and apply the matching mirroring
     */
    private void HandleCamOrientation() {
        // refresh the activity from Unity
        ms_activity = UnityPlayer.currentActivity;

        // screen rotation (must have access to app activity for this one)
        int l_camScreenRotationCW = 0;
        // Needs a live activity, which is why this runs from the first preview frame rather than
        // from init.
        switch (ms_activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                l_camScreenRotationCW = 0;
                break;

            case Surface.ROTATION_90:
                l_camScreenRotationCW = 90;
                break;

            case Surface.ROTATION_180:
                l_camScreenRotationCW = 180;
                break;

            case Surface.ROTATION_270:
                l_camScreenRotationCW = 270;
                break;
        }

        // final rotation
        int l_camRotationCW = m_cameraRotationCW + l_camScreenRotationCW;
        l_camRotationCW %= 360;

        // apply to video
        if (l_camRotationCW == 0) {
            setMirrorHor();
        } else if (l_camRotationCW == 180) {
            setMirrorVert();
        }
    }

    /**
     * Set all the params relative to preview that will be applied after start.
     * Stop preview if needed.
     */
    public void setupPreview() {

        if (ms_cam != null) {
            if (m_preview) {
                // The preview size cannot change while the preview is running.
                ms_cam.stopPreview();
            }
            Camera.Parameters p = ms_cam.getParameters();
            // choose the preview size
            HandleCamParamsSize(p);
            ms_cam.setParameters(p);
            setPreviewMode();

            // start preview screen rendering with new params
            ms_cam.startPreview();
            // and resend params
            ms_cam.setParameters(p);
            m_preview = true;
        }
    }

    protected void HandleCamParamsSize(Camera.Parameters a_params) {
        // pick the 320x240 preview size among the supported ones
        Camera.Size s = null;
        int sizeIndex = 0;
        ms_cameraSizeList.clear();
        for (Camera.Size size : a_params.getSupportedPreviewSizes()) {
            ms_cameraSizeList.add(size);
            // ms_cameraSizeChoosenIndex is the position of the chosen size in the supported-size
            // list.
            if (size.width == 320 && size.height == 240) {
                s = size;
                ms_cameraSizeChoosenIndex = sizeIndex;
            }
            sizeIndex++;
        }
        if (s == null) {
            // no 320x240 preview: take the first supported size
            s = ms_cameraSizeList.get(0);
            ms_cameraSizeChoosenIndex = 0;
        }

        // init all buffers based on resolutions
        setupBuffers(s.width, s.height);
        // apply this size to the params
        a_params.setPreviewSize(s.width, s.height);
        setPreviewSize(s);

        int size = s.width * s.height;
        // NV21, the default preview format, is 12 bits per pixel, so 320x240 gives 76800 * 12 / 8
        // = 115200 bytes.
        mBuffer = new byte[size * ImageFormat.getBitsPerPixel(a_params.getPreviewFormat()) / 8];

        // this to ensure that it will be fed to the callback
        ms_cam.addCallbackBuffer(mBuffer);
    }

    protected void setPreviewMode() {
    }

    public void stop() {
        // Clear this first so no frame reaches native processing during teardown.
        setRunning(false);
        if (ms_cam == null) {
            return;
        }

        // stop and release the camera
        ms_cam.stopPreview();
        m_preview = false;
        ms_cam.setPreviewCallback(null);
        ms_cam.release();
        // Setting this to null lets a later init open the camera again.
        ms_cam = null;
    }

    private boolean m_running;
    private long m_timestampMs = 0;
    private long m_accuMs = 0;
    private long m_nbMsByStep = 1000;
    private int m_nbFramesByStep = 0;

    private void setupCameraCallback() {
        ms_cam.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {

                // make sure orientation is set on the first frame
                if (m_camOrientationSet == false) {
                    HandleCamOrientation();
                    m_camOrientationSet = true;
                }

                // fps
                computeFPS();

                // check size changed
                Camera.Parameters p = ms_cam.getParameters();
                Size fs = p.getPreviewSize();
                // Reallocates the display buffer when the preview size differs from the stored
                // one.
                if (fs.width != m_previewSize.width || fs.height != m_previewSize.height) {
                    setPreviewSize(fs);
                }

                // handle processing here in native side
                if (m_running) {
                    doNativeProcessing(data, m_displayedFrame);

                    // if requested hack in the displayed buffer
                    if (m_postProcessCallback != null) {
                        m_postProcessCallback.onCameraPostProcess(m_displaySize, m_displayedFrame);
                    }
                }

                // give back buffer
                ms_cam.addCallbackBuffer(mBuffer);
            }
        });
    }

    private void computeFPS() {
        // fps computation
        m_nbFramesByStep++;
        long currentDiffMs = m_timestampMs == 0 ? 0 : System.currentTimeMillis() - m_timestampMs;
        m_timestampMs = System.currentTimeMillis();
        // After at least 1000 ms accumulate, fps is 1000 divided by the average ms per frame. For
        // example, 31 frames in 1023 ms gives 1023 / 31 = 33, and 1000 / 33 = 30.
        m_accuMs += currentDiffMs;
        if (m_accuMs >= m_nbMsByStep) {
            ms_fps = 1000 / (m_accuMs / m_nbFramesByStep);
            // reset
            m_accuMs = 0;
            m_nbFramesByStep = 0;
        }
    }

    private void setRunning(boolean r) {
        m_running = r;
    }

    private void setPreviewSize(Size s) {
        m_previewSize = s;

        // allocate the working buffers
        if (m_displaySize == null) {
            // Size is an inner class of Camera, so an open camera instance is needed to create
            // one. The object is then reused and its fields overwritten.
            m_displaySize = ms_cam.new Size(0, 0);
        }
        // use the native work buffer size
        m_displaySize.width = getWorkBufferWidth();
        m_displaySize.height = getWorkBufferHeight();

        // re-alloc sizes it is important to it here after all resizes decided
        m_displayedFrame = new int[m_displaySize.width * m_displaySize.height];
    }

    public int getRatioPreviewToDisplay() {
        return m_ratioPreviewToDisplay;
    }

    public int getPreviewWidth() {
        return m_previewSize.width;
    }

    public int getPreviewHeight() {
        return m_previewSize.height;
    }

    public int getDisplayWidth() {
        return m_displaySize.width;
    }

    public int getDisplayHeight() {
        return m_displaySize.height;
    }

    /**
     * Implemented on the native side. The frame contains the setup picture format. It is given back in native frame.
     *
     * @param frame Frame image from the camera preview
     * @param displayedFrame buffer which is just supposed to be displayed
     */
    public native void doNativeProcessing(byte[] frame, int[] displayedFrame);

    public native int getWorkBufferWidth();

    public native int getWorkBufferHeight();

    public native void setupBuffers(int lPreviewWidth, int lPreviewHeight);

    public native void unsetupBuffers();

    public native void setMirrorHor();

    public native void setMirrorVert();

    CameraPostProcessCallback m_postProcessCallback = null;

    public void setPostProcessCallback(CameraPostProcessCallback a_cb) {
        m_postProcessCallback = a_cb;
    }

    public interface CameraPostProcessCallback {
        /**
         * In place modification of displayedFrame is done at the end of process
         */
        void onCameraPostProcess(Size cameraSize, int[] displayedFrame);
    }
}

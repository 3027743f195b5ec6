/*
 * Drives the plug-in as Unity would on Robolectric's shadow camera: start registers a camera and
 * activity, creates the process and captures its post-process output in two fields, and send
 * delivers built NV21 frames through the camera's preview callback. Camera and process are static,
 * so tearDown must undo each start.
 */
package com.solmeno.Motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class CameraProcessTextureStaticTest {
    /**
     * The preview size the plug-in picks when the camera offers it; the display is half of each.
     */
    private static final int W = 320;
    private static final int H = 240;

    private Camera.Size m_size;
    private int[] m_displayed;

    /**
     * litTopLeft calls this between starts, so after that test it runs twice, which the stop test
     * shows is harmless.
     */
    @After
    public void tearDown() {
        CameraProcessTextureStatic.StopCameraProcess();
        CameraProcessTextureStatic.GetCameraProcessTexture().unsetupBuffers();
        UnityPlayer.currentActivity = null;
    }

    /** Starts as Unity does, on a back camera of the given orientation and a screen so turned. */
    private CameraProcessTexture start(int cameraOrientation, int screenRotation) {
        CameraInfo l_info = new CameraInfo();
        l_info.orientation = cameraOrientation;
        ShadowCamera.addCameraInfo(0, l_info);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before the process is created; the orientation test shows the screen rotation
        // changes the displayed frame.
        shadowOf(UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay()).setRotation(screenRotation);
        CameraProcessTextureStatic.CreateSetupCameraProcess();
        CameraProcessTexture l_process = CameraProcessTextureStatic.GetCameraProcessTexture();
        l_process.setPostProcessCallback((size, displayedFrame) -> {
            m_size = size;
            m_displayed = displayedFrame;
        });
        return l_process;
    }

    /** Sends an NV21 frame of one luma value and one V,U pair throughout, after changing it. */
    private static void send(int luma, int v, int u, Consumer<byte[]> change) {
        // W * H * 12 / 8 = 115200 bytes: 76800 luma bytes, then 38400 bytes of interleaved pairs,
        // V first as NV21 wants.
        byte[] l_frame = new byte[W * H * 12 / 8];
        Arrays.fill(l_frame, 0, W * H, (byte) luma);
        for (int i = W * H; i < l_frame.length; i += 2) {
            l_frame[i] = (byte) v;
            l_frame[i + 1] = (byte) u;
        }
        // The change runs after the fill and before delivery, so it may overwrite any byte, luma
        // or chroma.
        change.accept(l_frame);
        shadowOf(CameraProcess.ms_cam).invokePreviewCallback(l_frame);
    }

    @Test
    public void startOpensLastCameraAndPreviews320x240() {
        ShadowCamera.addCameraInfo(1, new CameraInfo());
        CameraProcessTexture l_process = start(90, Surface.ROTATION_0);

        assertSame(l_process, CameraProcessTextureStatic.GetCameraProcessTexture());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(CameraProcess.ms_cam).isPreviewing());
        Camera.Size l_chosen = CameraProcess.ms_cameraSizeList.get(CameraProcess.ms_cameraSizeChoosenIndex);
        assertEquals(W, l_chosen.width);
        assertEquals(H, l_chosen.height);
        assertEquals(W, l_process.getPreviewWidth());
        assertEquals(H, l_process.getPreviewHeight());
        assertEquals(160, l_process.getDisplayWidth());
        assertEquals(120, l_process.getDisplayHeight());
        assertEquals(2, l_process.getRatioPreviewToDisplay());
        assertEquals(W * H * 12 / 8, shadowOf(CameraProcess.ms_cam).getAddedCallbackBuffers().get(0).length);
    }

    @Test
    public void framesArriveConvertedAtHalfSize() {
        CameraProcessTexture l_process = start(90, Surface.ROTATION_0);
        int l_buffers = shadowOf(CameraProcess.ms_cam).getAddedCallbackBuffers().size();
        // red whose R = 200 + 1.402 * 100 clamps, G = 200 - 0.714 * 100, B = 200; left half grey
        send(200, 228, 128, frame -> {
            // Stepping by W over the whole frame also covers the chroma rows, so the left half
            // gets neutral V,U of 128 along with luma 128, which is grey.
            for (int i = 0; i < frame.length; i += W) {
                Arrays.fill(frame, i, i + W / 2, (byte) 128);
            }
        });
        assertEquals(160, m_size.width);
        assertEquals(120, m_size.height);
        assertEquals(160 * 120, m_displayed.length);
        // 160 * 120 - 81 = 19119 is row 119, column 79, the last grey column; index 80 is the
        // first red one on row 0.
        assertEquals(0xFF808080, m_displayed[160 * 120 - 81]);
        assertEquals(0xFFFF81C8, m_displayed[80]);
        // One more buffer than before shows the frame's buffer is given back to the camera after
        // processing.
        assertEquals(l_buffers + 1, shadowOf(CameraProcess.ms_cam).getAddedCallbackBuffers().size());

        // with no callback set, frames are still processed: U at 228 gives G = 50 - 34, B = 50 + 177
        int[] l_displayed = m_displayed;
        l_process.setPostProcessCallback(null);
        send(50, 128, 228, frame -> { });
        // The old array reference now reads the new frame's colour, so the displayed frame is
        // written in place rather than replaced.
        assertEquals(0xFF3210E3, l_displayed[0]);
    }

    /** The displayed frame after a frame whose only lit pixel is the top-left one. */
    private int[] litTopLeft(int cameraOrientation, int screenRotation) {
        start(cameraOrientation, screenRotation);
        // Luma 0 with neutral chroma is black; only byte 0, the top-left luma, is 255 and shows as
        // white.
        send(0, 128, 128, frame -> frame[0] = (byte) 255);
        tearDown();
        return m_displayed;
    }

    @Test
    public void orientationMirrorsTheDisplayedFrame() {
        // 90 + 270 = 0 mirrors left-right, 90 + 90 = 180 top-bottom, 90 + 0 = 90 neither
        assertEquals(0xFFFFFFFF, litTopLeft(90, Surface.ROTATION_270)[159]);
        // 160 * 119 = 19040 is the first pixel of the bottom row.
        assertEquals(0xFFFFFFFF, litTopLeft(90, Surface.ROTATION_90)[160 * 119]);
        assertEquals(0xFFFFFFFF, litTopLeft(90, Surface.ROTATION_0)[0]);
    }

    @Test
    public void previewWithout320x240TakesTheFirstSupportedSize() {
        CameraProcessTexture l_process = start(90, Surface.ROTATION_0);
        ShadowCamera.ShadowParameters l_params = shadowOf(CameraProcess.ms_cam.getParameters());
        // The supported list is emptied and given only 640x480, so setupPreview, called again on
        // the running process, falls back to that size and the display height is 480 / 2 = 240.
        l_params.initSupportedPreviewSizes();
        l_params.addSupportedPreviewSize(640, 480);
        l_process.setupPreview();
        assertEquals(640, l_process.getPreviewWidth());
        assertEquals(240, l_process.getDisplayHeight());
    }

    @Test
    public void frameRateIsWorkedOutFromFrameTimes() throws InterruptedException {
        start(90, Surface.ROTATION_0);
        // Each frame comes at least 100 ms after the one before, which caps the rate at 10 fps;
        // the lower bound of 1 leaves room for slow runs.
        for (int n = 0; n < 13; n++) {
            send(0, 128, 128, frame -> { });
            Thread.sleep(100);
        }
        assertTrue("fps " + CameraProcess.ms_fps, CameraProcess.ms_fps >= 1 && CameraProcess.ms_fps <= 10);
    }

    @Test
    public void stopReleasesTheCameraAndStartOpensItAgain() {
        CameraProcessTexture l_process = start(90, Surface.ROTATION_0);
        l_process.setupPreview();
        assertEquals(W, CameraProcess.ms_cameraSizeList.get(CameraProcess.ms_cameraSizeChoosenIndex).width);
        Camera l_camera = CameraProcess.ms_cam;
        assertTrue(shadowOf(l_camera).isPreviewing());

        CameraProcessTextureStatic.StopCameraProcess();
        assertNull(CameraProcess.ms_cam);
        assertTrue(shadowOf(l_camera).isReleased());
        assertFalse(shadowOf(l_camera).isPreviewing());
        // stopping again, with no camera open, does nothing
        CameraProcessTextureStatic.StopCameraProcess();
        // Freeing buffers is separate from stopping, and leaves the work buffer at 0 by 0.
        l_process.unsetupBuffers();
        assertEquals(0, l_process.getWorkBufferWidth());
        assertEquals(0, l_process.getWorkBufferHeight());

        CameraProcessTextureStatic.CreateSetupCameraProcess();
        assertNotSame(l_camera, CameraProcess.ms_cam);
        assertTrue(shadowOf(CameraProcess.ms_cam).isPreviewing());
    }
}

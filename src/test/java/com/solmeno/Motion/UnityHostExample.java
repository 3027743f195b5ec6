/*
 * Runs the plug-in once as Unity would, on Robolectric's camera, and prints the sizes, chosen size
 * index, measured frame rate and four corner pixels it gives back, with no assertions. The
 * activity must be set before CreateSetupCameraProcess, and StopCameraProcess at the end releases
 * the camera.
 */
package com.solmeno.Motion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera.CameraInfo;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * Example start: does Unity's part on Robolectric's camera and prints what the plug-in gives back.
 * Run with {@code mvn -q test -Dtest=UnityHostExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws InterruptedException {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // a back camera, its sensor at 0 degrees
        ShadowCamera.addCameraInfo(0, new CameraInfo());
        CameraProcessTextureStatic.CreateSetupCameraProcess();
        CameraProcessTexture l_process = CameraProcessTextureStatic.GetCameraProcessTexture();
        int[][] l_shown = new int[1][];
        l_process.setPostProcessCallback((size, displayedFrame) -> l_shown[0] = displayedFrame);

        // 320x240 NV21: a luma ramp from left to right, reddish V,U pairs on top, bluish below
        byte[] l_frame = new byte[320 * 240 * 12 / 8];
        for (int i = 0; i < l_frame.length; i++) {
            // Luma runs from 0 at column 0 to 255 at column 319 (column 160 gives 160 * 255 / 319
            // = 127); chroma bytes below 320 * 300 = 96000 are the top 60 of 120 pair rows, where
            // even bytes (V) are 200 and odd ones (U) 100, swapped below.
            l_frame[i] = (byte) (i < 320 * 240 ? i % 320 * 255 / 319 : (i < 320 * 300) == (i % 2 == 0) ? 200 : 100);
        }
        // Twelve frames 100 ms apart give ms_fps frame times to work from.
        for (int n = 0; n < 12; n++) {
            shadowOf(CameraProcess.ms_cam).invokePreviewCallback(l_frame);
            Thread.sleep(100);
        }

        System.out.println("preview size: " + l_process.getPreviewWidth() + "x" + l_process.getPreviewHeight());
        System.out.println("display size: " + l_process.getDisplayWidth() + "x" + l_process.getDisplayHeight());
        System.out.println("chosen size index: " + CameraProcess.ms_cameraSizeChoosenIndex);
        System.out.println("fps: " + CameraProcess.ms_fps);
        System.out.printf("pixels: top-left %08X, top-right %08X, bottom-left %08X, bottom-right %08X%n",
                l_shown[0][0], l_shown[0][159], l_shown[0][160 * 119], l_shown[0][160 * 120 - 1]);
        CameraProcessTextureStatic.StopCameraProcess();
    }
}

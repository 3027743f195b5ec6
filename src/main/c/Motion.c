/*
 * Native side of com.solmeno.Motion.CameraProcess: turns NV21 preview frames into the int ARGB
 * displayed frame, at half the preview size, mirrored as asked. One set of globals, as the Java
 * side shares one camera across instances.
 */
#include <jni.h>

static int g_previewWidth = 0;
static int g_previewHeight = 0;
static int g_workWidth = 0;
static int g_workHeight = 0;
static int g_mirrorHor = 0;
static int g_mirrorVert = 0;

static int clamp255(int v) {
    return v < 0 ? 0 : (v > 255 ? 255 : v);
}

JNIEXPORT void JNICALL Java_com_solmeno_Motion_CameraProcess_doNativeProcessing(
        JNIEnv *env, jobject self, jbyteArray frame, jintArray displayedFrame) {
    jbyte *l_frame = (*env)->GetByteArrayElements(env, frame, NULL);
    jint *l_displayed = (*env)->GetIntArrayElements(env, displayedFrame, NULL);
    const unsigned char *l_luma = (const unsigned char *) l_frame;
    const unsigned char *l_chroma = l_luma + g_previewWidth * g_previewHeight;

    for (int y = 0; y < g_workHeight; y++) {
        int l_dstY = g_mirrorVert ? g_workHeight - 1 - y : y;
        for (int x = 0; x < g_workWidth; x++) {
            int l_dstX = g_mirrorHor ? g_workWidth - 1 - x : x;
            // each work pixel covers one 2x2 block of the preview, which shares one V,U pair
            int l_y = l_luma[2 * y * g_previewWidth + 2 * x];
            const unsigned char *l_vu = l_chroma + y * g_previewWidth + 2 * x;
            int l_v = l_vu[0] - 128;
            int l_u = l_vu[1] - 128;
            int l_r = clamp255(l_y + (int) (1.402f * l_v));
            int l_g = clamp255(l_y - (int) (0.344f * l_u + 0.714f * l_v));
            int l_b = clamp255(l_y + (int) (1.772f * l_u));
            l_displayed[l_dstY * g_workWidth + l_dstX] =
                    (jint) (0xFF000000u | (unsigned) (l_r << 16) | (unsigned) (l_g << 8) | (unsigned) l_b);
        }
    }

    (*env)->ReleaseIntArrayElements(env, displayedFrame, l_displayed, 0);
    (*env)->ReleaseByteArrayElements(env, frame, l_frame, JNI_ABORT);
}

JNIEXPORT jint JNICALL Java_com_solmeno_Motion_CameraProcess_getWorkBufferWidth(JNIEnv *env, jobject self) {
    return g_workWidth;
}

JNIEXPORT jint JNICALL Java_com_solmeno_Motion_CameraProcess_getWorkBufferHeight(JNIEnv *env, jobject self) {
    return g_workHeight;
}

JNIEXPORT void JNICALL Java_com_solmeno_Motion_CameraProcess_setupBuffers(
        JNIEnv *env, jobject self, jint lPreviewWidth, jint lPreviewHeight) {
    g_previewWidth = lPreviewWidth;
    g_previewHeight = lPreviewHeight;
    g_workWidth = lPreviewWidth / 2;
    g_workHeight = lPreviewHeight / 2;
}

JNIEXPORT void JNICALL Java_com_solmeno_Motion_CameraProcess_unsetupBuffers(JNIEnv *env, jobject self) {
    g_previewWidth = 0;
    g_previewHeight = 0;
    g_workWidth = 0;
    g_workHeight = 0;
    g_mirrorHor = 0;
    g_mirrorVert = 0;
}

JNIEXPORT void JNICALL Java_com_solmeno_Motion_CameraProcess_setMirrorHor(JNIEnv *env, jobject self) {
    g_mirrorHor = 1;
}

JNIEXPORT void JNICALL Java_com_solmeno_Motion_CameraProcess_setMirrorVert(JNIEnv *env, jobject self) {
    g_mirrorVert = 1;
}

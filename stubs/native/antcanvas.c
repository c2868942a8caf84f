/*
 * Stand-in for the native canvas engine's JNI side (libantcanvas). It implements the library's
 * native methods that the example and the tests reach, and does nothing in them: there is no
 * native renderer here, so the Java side just goes on.
 */
#include <jni.h>

/* com.alipay.mobile.tinycanvas.TinyCanvasElement */
JNIEXPORT void JNICALL Java_com_alipay_mobile_tinycanvas_TinyCanvasElement_nTinyDestroyNativeHandle(
        JNIEnv *env, jclass clazz, jlong native_handle, jstring isolate_id) {
}

JNIEXPORT void JNICALL Java_com_alipay_mobile_tinycanvas_TinyCanvasElement_nOnCanvasCreated(
        JNIEnv *env, jclass clazz, jlong native_handle, jstring isolate_id, jboolean multi_thread) {
}

JNIEXPORT void JNICALL Java_com_alipay_mobile_tinycanvas_TinyCanvasElement_nOnCanvasRecycled(
        JNIEnv *env, jclass clazz, jlong native_handle, jstring isolate_id) {
}

/* com.alipay.mobile.tinycanvas.util.TinyCanvasUtil */
JNIEXPORT void JNICALL Java_com_alipay_mobile_tinycanvas_util_TinyCanvasUtil_nCheckCanvasImageData(
        JNIEnv *env, jclass clazz, jstring app_id, jstring dom_id, jobject monitor) {
}

JNIEXPORT void JNICALL Java_com_alipay_mobile_tinycanvas_util_TinyCanvasUtil_nOnAnimationFrame(
        JNIEnv *env, jclass clazz, jlong handler) {
}

JNIEXPORT void JNICALL Java_com_alipay_mobile_tinycanvas_util_TinyCanvasUtil_nToTempFilePath(
        JNIEnv *env, jclass clazz, jlong native_ptr, jboolean success, jstring ap_file_path,
        jstring temp_file_path, jstring error) {
}

JNIEXPORT void JNICALL Java_com_alipay_mobile_tinycanvas_util_TinyCanvasUtil_nOnLoadImageResult(
        JNIEnv *env, jclass clazz, jlong native_ptr, jobject load_result) {
}

/* com.alipay.mobile.canvas.media.CanvasVideoRecorderProxy */
JNIEXPORT void JNICALL Java_com_alipay_mobile_canvas_media_CanvasVideoRecorderProxy_nOnNeedFrame(
        JNIEnv *env, jobject thiz, jlong handle, jlong frame, jlong pts) {
}

JNIEXPORT void JNICALL Java_com_alipay_mobile_canvas_media_CanvasVideoRecorderProxy_nOnStartRecord(
        JNIEnv *env, jobject thiz, jlong handle, jobject surface) {
}

JNIEXPORT void JNICALL Java_com_alipay_mobile_canvas_media_CanvasVideoRecorderProxy_nOnStopRecord(
        JNIEnv *env, jobject thiz, jlong handle, jstring path) {
}

JNIEXPORT void JNICALL Java_com_alipay_mobile_canvas_media_CanvasVideoRecorderProxy_nOnRecordError(
        JNIEnv *env, jobject thiz, jlong handle, jint err_type, jstring err_msg) {
}

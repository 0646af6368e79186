/* RGNativeHelper's native side: keeps a global reference to the app's AssetManager. */
#include <jni.h>

static jobject g_asset_manager = NULL;

JNIEXPORT void JNICALL
Java_com_velvatro_util_RGNativeHelper_SetAssetManager(JNIEnv *env, jclass clazz, jobject context, jobject asset_manager) {
    if (g_asset_manager != NULL) {
        (*env)->DeleteGlobalRef(env, g_asset_manager);
        g_asset_manager = NULL;
    }
    if (asset_manager != NULL) {
        g_asset_manager = (*env)->NewGlobalRef(env, asset_manager);
    }
}

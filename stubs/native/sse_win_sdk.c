/*
 * Stand-in for the native library sse_win_sdk.dll: an ELF shared object that only forwards the two
 * native methods of com.cytavio.sdk.ApiNative to the Java class standin.SseWinSdk, which does the work.
 */
#include <jni.h>

static jclass sdk(JNIEnv *env)
{
	return (*env)->FindClass(env, "standin/SseWinSdk");
}

JNIEXPORT jint JNICALL Java_com_cytavio_sdk_ApiNative_nativeInit(JNIEnv *env, jclass cls)
{
	jclass c = sdk(env);
	if (c == NULL)
		return -1;
	return (*env)->CallStaticIntMethod(env, c, (*env)->GetStaticMethodID(env, c, "nativeInit", "()I"));
}

JNIEXPORT jobject JNICALL Java_com_cytavio_sdk_ApiNative_processCmd(JNIEnv *env, jclass cls, jint funcid, jobject reserved1, jobjectArray args)
{
	jclass c = sdk(env);
	if (c == NULL)
		return NULL;
	jmethodID m = (*env)->GetStaticMethodID(env, c, "processCmd", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
	return (*env)->CallStaticObjectMethod(env, c, m, funcid, reserved1, args);
}

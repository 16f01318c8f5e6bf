/*
 * Stand-in for libUtil, the licence-checked native photo decoder behind
 * com.renrazo.android.IDCReader.IDCReaderSDK; the real one can't be had. Only the members the
 * library calls are here, and nothing is decoded: every licence is refused.
 *   wltInit:    0 when its folder exists, -4 otherwise
 *   wltGetBMP: -3 licence refused
 */
#include <jni.h>
#include <sys/stat.h>

JNIEXPORT jint JNICALL Java_com_renrazo_android_IDCReader_IDCReaderSDK_wltInit(JNIEnv *env,
		jclass cls, jstring path)
{
	struct stat st;
	const char *dir = (*env)->GetStringUTFChars(env, path, NULL);
	int found = stat(dir, &st) == 0 && S_ISDIR(st.st_mode);
	(*env)->ReleaseStringUTFChars(env, path, dir);
	return found ? 0 : -4;
}

JNIEXPORT jint JNICALL Java_com_renrazo_android_IDCReader_IDCReaderSDK_wltGetBMP(JNIEnv *env,
		jclass cls, jbyteArray wltdata, jbyteArray licdata)
{
	return -3;
}

/*
 * Stand-in for libWlt, the licence-checked native photo decoder that Shell loads; the real one
 * can't be had. Only ToBmp.Wlt.GetBmp, the member the library calls, is here, and it decodes
 * nothing: every licence is refused.
 *   -2  the photo file (WltFileName) can't be read
 *   -3  licence refused
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jint JNICALL Java_ToBmp_Wlt_GetBmp(JNIEnv *env, jobject self, jstring wltFileName,
		jstring bmpFileName, jstring photoPath)
{
	const char *name = (*env)->GetStringUTFChars(env, wltFileName, NULL);
	FILE *f = fopen(name, "rb");
	(*env)->ReleaseStringUTFChars(env, wltFileName, name);
	if (f == NULL)
		return -2;
	fclose(f);
	return -3;
}

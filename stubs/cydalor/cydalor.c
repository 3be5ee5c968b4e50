/*
 * Stand-in for the target's native library "cydalor", which is linked into the Kaffe/eCos
 * system. It lets the launcher run on the machine's JDK: print writes to standard output,
 * breakPoint only notes the break on standard error (no debugger is here), and addClasspath0
 * adds the entry to the running VM's system class loader.
 */
#include <jni.h>
#include <stdio.h>
#include <sys/stat.h>

JNIEXPORT void JNICALL Java_com_cydalor_kaffe_1ecos_BreakPoint_breakPoint(JNIEnv *env, jclass cls)
{
	fputs("breakpoint reached (no debugger here)\n", stderr);
	fflush(stderr);
}

JNIEXPORT void JNICALL Java_com_cydalor_kaffe_1ecos_BreakPoint_print(JNIEnv *env, jclass cls, jstring msg)
{
	const char *text = (*env)->GetStringUTFChars(env, msg, NULL);
	if (text == NULL)
		return;
	fputs(text, stdout);
	fflush(stdout);
	(*env)->ReleaseStringUTFChars(env, msg, text);
}

JNIEXPORT jboolean JNICALL Java_com_cydalor_kaffe_1ecos_SystemResources_addClasspath0(JNIEnv *env, jclass cls, jstring classpath)
{
	struct stat st;
	const char *path = (*env)->GetStringUTFChars(env, classpath, NULL);
	int exists;
	jclass loaderClass;
	jobject loader;
	jmethodID append;

	if (path == NULL)
		return JNI_FALSE;
	exists = stat(path, &st) == 0;
	(*env)->ReleaseStringUTFChars(env, classpath, path);
	if (!exists)
		return JNI_FALSE;

	// the system class loader takes jar files and directories alike
	loaderClass = (*env)->FindClass(env, "java/lang/ClassLoader");
	loader = (*env)->CallStaticObjectMethod(env, loaderClass,
		(*env)->GetStaticMethodID(env, loaderClass, "getSystemClassLoader", "()Ljava/lang/ClassLoader;"));
	append = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, loader),
		"appendToClassPathForInstrumentation", "(Ljava/lang/String;)V");
	// a missing method leaves NoSuchMethodError pending, which the check below clears
	if (append != NULL)
		(*env)->CallVoidMethod(env, loader, append, classpath);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return JNI_FALSE;
	}
	return JNI_TRUE;
}

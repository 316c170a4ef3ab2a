/* Stand-in for the native flashing engine "eros" (the phone in download mode can't be had here):
 * it reports the options, reads each file descriptor it is given and reports its size. */
#include <jni.h>
#include <stdio.h>
#include <unistd.h>

static void report(JNIEnv *env, const char *method, const char *text) {
    jclass cls = (*env)->FindClass(env, "com/oops/eros/DataHelper");
    if (cls == NULL) return;
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, method, "(Ljava/lang/String;)V");
    jstring str = (*env)->NewStringUTF(env, text);
    if (mid != NULL && str != NULL) (*env)->CallStaticVoidMethod(env, cls, mid, str);
    (*env)->DeleteLocalRef(env, str);
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT jboolean JNICALL Java_com_oops_eros_ErosBridge_jniFlash(JNIEnv *env, jobject thiz,
        jboolean dryRun, jboolean slotB, jboolean nandErase, jboolean dvif, jboolean tFlash,
        jboolean autoReboot, jint flashMode, jlongArray fds, jobjectArray uris, jboolean md5Sums) {
    char line[512];
    snprintf(line, sizeof line, "Options: dryRun=%d slotB=%d nandErase=%d dvif=%d tFlash=%d autoReboot=%d mode=%d md5=%d",
             dryRun, slotB, nandErase, dvif, tFlash, autoReboot, (int) flashMode, md5Sums);
    report(env, "updateConsoleText", line);

    jsize count = (*env)->GetArrayLength(env, fds);
    jlong *values = (*env)->GetLongArrayElements(env, fds, NULL);
    jboolean ok = JNI_TRUE;
    for (jsize i = 0; i < count && ok; i++) {
        jstring juri = uris != NULL && i < (*env)->GetArrayLength(env, uris)
                ? (jstring) (*env)->GetObjectArrayElement(env, uris, i) : NULL;
        const char *cname = juri != NULL ? (*env)->GetStringUTFChars(env, juri, NULL) : NULL;
        char name[256];
        snprintf(name, sizeof name, "%s", cname != NULL ? cname : "file");
        if (cname != NULL) (*env)->ReleaseStringUTFChars(env, juri, cname);

        snprintf(line, sizeof line, "Reading %s", name);
        report(env, "updateConsoleText", line);
        int fd = dup((int) values[i]);
        long long total = 0;
        if (fd < 0 || lseek(fd, 0, SEEK_SET) < 0) {
            ok = JNI_FALSE;
        } else {
            char buf[65536];
            ssize_t n;
            while ((n = read(fd, buf, sizeof buf)) > 0) total += n;
            if (n < 0) ok = JNI_FALSE;
        }
        if (fd >= 0) close(fd);
        if (ok) snprintf(line, sizeof line, "%s: %lld bytes", name, total);
        else snprintf(line, sizeof line, "%s: can't be read", name);
        report(env, "updateConsoleText", line);
        snprintf(line, sizeof line, "%d%%", (int) ((i + 1) * 100 / count));
        if (ok) report(env, "updateProgressPercentage", line);
    }
    (*env)->ReleaseLongArrayElements(env, fds, values, JNI_ABORT);
    return ok;
}

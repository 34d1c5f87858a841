/*
 * Stands in for the maker's libJniExec.so (not in the project, served by no registry): the native
 * methods of com.jaltatia.asm.jni.JniExec, MLockAll and OperatingSystemMXBean, on Linux.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/mman.h>
#include <sys/sysinfo.h>
#include <sys/wait.h>
#include "com_jaltatia_asm_jni_JniExec.h"
#include "com_jaltatia_asm_jni_MLockAll.h"
#include "com_jaltatia_asm_jni_OperatingSystemMXBean.h"

extern char **environ;

static void throwMsg(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL)
        (*env)->ThrowNew(env, c, msg);
}

/* Java String[] to a NULL-terminated char* array (NULL for a null array). */
static char **toArgv(JNIEnv *env, jobjectArray arr)
{
    if (arr == NULL)
        return NULL;
    jsize n = (*env)->GetArrayLength(env, arr);
    char **v = calloc(n + 1, sizeof(char *));
    for (jsize i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, arr, i);
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        v[i] = strdup(c);
        (*env)->ReleaseStringUTFChars(env, s, c);
        (*env)->DeleteLocalRef(env, s);
    }
    return v;
}

static void freeArgv(char **v)
{
    if (v == NULL)
        return;
    for (char **p = v; *p != NULL; p++)
        free(*p);
    free(v);
}

/* fork and exec argv[0] with envp (parent's environment when NULL); child fd stdio is dup2'ed. */
static pid_t startChild(char **argv, char **envp, int childFd, int stdioFd, int parentFd)
{
    pid_t pid = fork();
    if (pid == 0) {
        if (childFd >= 0) {
            dup2(childFd, stdioFd);
            close(childFd);
            close(parentFd);
        }
        execve(argv[0], argv, envp != NULL ? envp : environ);
        _exit(127);
    }
    return pid;
}

/* Returns the child's wait status. */
JNIEXPORT jint JNICALL Java_com_jaltatia_asm_jni_JniExec_jnispawn
  (JNIEnv *env, jobject self, jobjectArray exe, jobjectArray envp)
{
    if (exe == NULL || (*env)->GetArrayLength(env, exe) == 0) {
        throwMsg(env, "com/jaltatia/asm/jni/JniExecException", "empty command");
        return -1;
    }
    char **argv = toArgv(env, exe), **ev = toArgv(env, envp);
    int status = -1;
    pid_t pid = startChild(argv, ev, -1, -1, -1);
    if (pid < 0 || waitpid(pid, &status, 0) < 0)
        throwMsg(env, "com/jaltatia/asm/jni/JniExecException", strerror(errno));
    freeArgv(argv);
    freeArgv(ev);
    return status;
}

/* popen: "r" gives the child's stdout, "w" its stdin, as a JniExecFilePointer(FileDescriptor, pid). */
JNIEXPORT jobject JNICALL Java_com_jaltatia_asm_jni_JniExec_jniOpenProcess
  (JNIEnv *env, jobject self, jobjectArray command, jobjectArray envp, jstring inoutmode)
{
    const char *m = inoutmode == NULL ? NULL : (*env)->GetStringUTFChars(env, inoutmode, NULL);
    int read = m != NULL && strcmp(m, "r") == 0, write = m != NULL && strcmp(m, "w") == 0;
    if (m != NULL)
        (*env)->ReleaseStringUTFChars(env, inoutmode, m);
    if (!read && !write) {
        throwMsg(env, "com/jaltatia/asm/jni/JniExecException", "mode must be \"r\" or \"w\"");
        return NULL;
    }
    if (command == NULL || (*env)->GetArrayLength(env, command) == 0) {
        throwMsg(env, "com/jaltatia/asm/jni/JniExecException", "empty command");
        return NULL;
    }
    int fds[2];
    if (pipe2(fds, O_CLOEXEC) < 0) {
        throwMsg(env, "com/jaltatia/asm/jni/JniExecException", strerror(errno));
        return NULL;
    }
    int parentFd = read ? fds[0] : fds[1], childFd = read ? fds[1] : fds[0];
    char **argv = toArgv(env, command), **ev = toArgv(env, envp);
    pid_t pid = startChild(argv, ev, childFd, read ? STDOUT_FILENO : STDIN_FILENO, parentFd);
    freeArgv(argv);
    freeArgv(ev);
    close(childFd);
    if (pid < 0) {
        close(parentFd);
        throwMsg(env, "com/jaltatia/asm/jni/JniExecException", strerror(errno));
        return NULL;
    }
    jclass fdCls = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject fd = (*env)->NewObject(env, fdCls, (*env)->GetMethodID(env, fdCls, "<init>", "()V"));
    (*env)->SetIntField(env, fd, (*env)->GetFieldID(env, fdCls, "fd", "I"), parentFd);
    jclass fpCls = (*env)->FindClass(env, "com/jaltatia/asm/jni/JniExecFilePointer");
    jmethodID ctor = (*env)->GetMethodID(env, fpCls, "<init>", "(Ljava/io/FileDescriptor;I)V");
    return (*env)->NewObject(env, fpCls, ctor, fd, (jint) pid);
}

/* Waits for the child of fp (its stream is closed by the caller) and returns its wait status. */
JNIEXPORT jint JNICALL Java_com_jaltatia_asm_jni_JniExec_jniCloseProcess
  (JNIEnv *env, jobject self, jobject fp)
{
    if (fp == NULL) {
        throwMsg(env, "com/jaltatia/asm/jni/JniExecException", "null file pointer");
        return -1;
    }
    jclass fpCls = (*env)->GetObjectClass(env, fp);
    pid_t pid = (*env)->GetIntField(env, fp, (*env)->GetFieldID(env, fpCls, "pid", "I"));
    int status;
    if (waitpid(pid, &status, 0) < 0) {
        throwMsg(env, "com/jaltatia/asm/jni/JniExecException", strerror(errno));
        return -1;
    }
    return status;
}

JNIEXPORT void JNICALL Java_com_jaltatia_asm_jni_MLockAll_mlock
  (JNIEnv *env, jobject self, jlong address, jlong size)
{
    if (mlock((void *) (intptr_t) address, (size_t) size) != 0)
        throwMsg(env, "com/jaltatia/asm/jni/MLockAllException", strerror(errno));
}

JNIEXPORT void JNICALL Java_com_jaltatia_asm_jni_MLockAll_mlockall
  (JNIEnv *env, jobject self, jint flags)
{
    if (mlockall(flags) != 0)
        throwMsg(env, "com/jaltatia/asm/jni/MLockAllException", strerror(errno));
}

/* Locks numBytes of native heap, allocated and kept for the life of the process. */
JNIEXPORT void JNICALL Java_com_jaltatia_asm_jni_MLockAll_mlocksegment
  (JNIEnv *env, jobject self, jlong numBytes)
{
    void *p = numBytes > 0 ? calloc(1, (size_t) numBytes) : NULL;
    if (p == NULL) {
        throwMsg(env, "com/jaltatia/asm/jni/MLockAllException", numBytes > 0 ? strerror(errno) : "size must be > 0");
        return;
    }
    if (mlock(p, (size_t) numBytes) != 0) {
        int e = errno;
        free(p);
        throwMsg(env, "com/jaltatia/asm/jni/MLockAllException", strerror(e));
    }
}

JNIEXPORT jint JNICALL Java_com_jaltatia_asm_jni_MLockAll_getMclCurrentValue(JNIEnv *env, jclass cls)
{
    return MCL_CURRENT;
}

JNIEXPORT jint JNICALL Java_com_jaltatia_asm_jni_MLockAll_getMcsFutureValue(JNIEnv *env, jclass cls)
{
    return MCL_FUTURE;
}

/* Throws OperatingSystemMXBean.ErrnoException (an inner class: self is its outer instance). */
static void throwErrno(JNIEnv *env, jobject self, int err, const char *what)
{
    jclass c = (*env)->FindClass(env, "com/jaltatia/asm/jni/OperatingSystemMXBean$ErrnoException");
    jmethodID ctor = (*env)->GetMethodID(env, c, "<init>",
        "(Lcom/jaltatia/asm/jni/OperatingSystemMXBean;ILjava/lang/String;)V");
    jobject ex = (*env)->NewObject(env, c, ctor, self, err, (*env)->NewStringUTF(env, what));
    (*env)->Throw(env, (jthrowable) ex);
}

/* Fills SysInfo; sizes in bytes (mem_unit applied), loads as the kernel gives them. */
JNIEXPORT void JNICALL Java_com_jaltatia_asm_jni_OperatingSystemMXBean_sysinfo
  (JNIEnv *env, jobject self, jobject si)
{
    struct sysinfo s;
    if (sysinfo(&s) != 0) {
        throwErrno(env, self, errno, strerror(errno));
        return;
    }
    jclass c = (*env)->GetObjectClass(env, si);
    jlong u = s.mem_unit;
    (*env)->SetLongField(env, si, (*env)->GetFieldID(env, c, "uptime", "J"), s.uptime);
    (*env)->SetLongField(env, si, (*env)->GetFieldID(env, c, "totalram", "J"), s.totalram * u);
    (*env)->SetLongField(env, si, (*env)->GetFieldID(env, c, "freeram", "J"), s.freeram * u);
    (*env)->SetLongField(env, si, (*env)->GetFieldID(env, c, "sharedram", "J"), s.sharedram * u);
    (*env)->SetLongField(env, si, (*env)->GetFieldID(env, c, "bufferram", "J"), s.bufferram * u);
    (*env)->SetLongField(env, si, (*env)->GetFieldID(env, c, "totalswap", "J"), s.totalswap * u);
    (*env)->SetLongField(env, si, (*env)->GetFieldID(env, c, "freeswap", "J"), s.freeswap * u);
    (*env)->SetShortField(env, si, (*env)->GetFieldID(env, c, "procs", "S"), (jshort) s.procs);
    jlong loads[3] = { s.loads[0], s.loads[1], s.loads[2] };
    jlongArray a = (*env)->NewLongArray(env, 3);
    (*env)->SetLongArrayRegion(env, a, 0, 3, loads);
    (*env)->SetObjectField(env, si, (*env)->GetFieldID(env, c, "loads", "[J"), a);
}

JNIEXPORT jlong JNICALL Java_com_jaltatia_asm_jni_OperatingSystemMXBean_sysconf
  (JNIEnv *env, jobject self, jint name)
{
    errno = 0;
    long v = sysconf(name);
    if (v == -1 && errno != 0)
        throwErrno(env, self, errno, strerror(errno));
    return v;
}

JNIEXPORT jint JNICALL Java_com_jaltatia_asm_jni_OperatingSystemMXBean__1SC_1NPROCESSORS_1ONLN
  (JNIEnv *env, jclass cls)
{
    return _SC_NPROCESSORS_ONLN;
}

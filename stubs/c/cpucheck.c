/* Stand-in for the native library "cpucheck" (libcpucheck.so): com.brarotec.android.jni.cpucheck's
 * native method forwards to stubs/java/stubs/engine/OldApi. */
#include <jni.h>

/* Forwards the native method to the static Java method of the same name in the stand-in class,
 * with the Java object first, then the native's own arguments. The class is looked up with the
 * class loader of the class whose native method runs. A failed lookup leaves the pending Java
 * exception (NoClassDefFoundError, NoSuchMethodError) to be thrown on return. */
#define FWD(kind, cls, name, sig, ...) ({ \
    jclass c_ = (*env)->FindClass(env, cls); \
    jmethodID m_ = c_ ? (*env)->GetStaticMethodID(env, c_, name, sig) : NULL; \
    m_ ? (*env)->CallStatic##kind##Method(env, c_, m_, self, ##__VA_ARGS__) : DEFAULT_##kind; })
#define DEFAULT_Void (void) 0
#define DEFAULT_Object NULL
#define DEFAULT_Int 0
#define DEFAULT_Long 0
#define DEFAULT_Boolean JNI_FALSE

/* com.brarotec.android.jni.cpucheck */
JNIEXPORT jlong JNICALL Java_com_brarotec_android_jni_cpucheck_cpufeatures(JNIEnv *env, jobject self) { return FWD(Long, "stubs/engine/OldApi", "cpufeatures", "(Ljava/lang/Object;)J"); }

/*
 * Stand-in for the app's JNI glue (libbeltelix-node.so): NodeBridge.startNodeWithArguments hands
 * its arguments to node_start of the node runtime stand-in and returns node's exit code.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

int node_start(int argc, char **argv);

JNIEXPORT jint JNICALL
Java_com_beltelix_pos_node_NodeBridge_startNodeWithArguments(JNIEnv *env, jobject self, jobjectArray arguments) {
    (void)self;
    jsize count = (*env)->GetArrayLength(env, arguments);
    char **argv = calloc((size_t)count + 1, sizeof(char *));
    for (jsize i = 0; i < count; i++) {
        jstring value = (jstring)(*env)->GetObjectArrayElement(env, arguments, i);
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        argv[i] = chars ? strdup(chars) : strdup("");
        (*env)->ReleaseStringUTFChars(env, value, chars);
        (*env)->DeleteLocalRef(env, value);
    }
    int code = node_start((int)count, argv);
    for (jsize i = 0; i < count; i++) free(argv[i]);
    free(argv);
    return (jint)code;
}

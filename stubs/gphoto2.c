/*
 * Stand-in for the native gphoto2 library (libgphoto2 built for Android with its JNI glue), which
 * can't be had here. The build compiles it into libgphoto2.so. It keeps what Java hands it and
 * answers as the library's set-up calls do; it drives no camera.
 */
#include <jni.h>
#include <limits.h>
#include <string.h>
#include <sys/stat.h>

static char lib_gphoto_home[PATH_MAX];
static int usb_fd = -1;
static int bulk_in_addr = -1;
static int bulk_out_addr = -1;
static int product_id = -1;
/* The Java object whose bulkRead, bulkWrite and controlTransfer serve the library's transfers. */
static jobject usb_interface = NULL;

JNIEXPORT jint JNICALL
Java_com_example_GPhoto2UsbInterface_GPhoto2UsbInterface_gpSettingSetLibGphotoHome(JNIEnv *env, jobject self, jstring path) {
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    struct stat st;
    int is_dir = stat(chars, &st) == 0 && S_ISDIR(st.st_mode);
    if (is_dir) {
        strncpy(lib_gphoto_home, chars, sizeof lib_gphoto_home - 1);
    }
    (*env)->ReleaseStringUTFChars(env, path, chars);
    return is_dir ? 0 : -1;
}

JNIEXPORT jint JNICALL
Java_com_example_GPhoto2UsbInterface_GPhoto2UsbInterface_setLibUSBFd(JNIEnv *env, jobject self, jint fd) {
    if (fd < 0) return -1;
    usb_fd = fd;
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_example_GPhoto2UsbInterface_GPhoto2UsbInterface_initUsbWithId(JNIEnv *env, jobject self, jint fd,
                                                                        jint bulk_in, jint bulk_out) {
    if (fd < 0) return -1;
    usb_fd = fd;
    bulk_in_addr = bulk_in;
    bulk_out_addr = bulk_out;
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_example_GPhoto2UsbInterface_GPhoto2UsbInterface_initUsb(JNIEnv *env, jobject self, jobject usb, jint pid) {
    if (usb_interface != NULL) (*env)->DeleteGlobalRef(env, usb_interface);
    usb_interface = usb != NULL ? (*env)->NewGlobalRef(env, usb) : NULL;
    product_id = pid;
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_example_flutter_1gphoto_FileLogger_changeLogMessageFileOpenModeToAppend(JNIEnv *env, jclass cls) {
    return 0;
}

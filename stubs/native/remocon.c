/* Stand-in for the maker's native engine (not available). ClientComm gets one TCP link to the classroom PC
 * (or its stand-in, stubs/java/stubs/TeacherPc.java): the connects open it, the reads take one 4-byte
 * little-endian message code from it, nativeWrite sends its code the same way, the closes close it.
 * Screen frames: nativeMakeBitmapFromCapturedImage puts an RGBA frame into a Bitmap and nativeCompareBitmap
 * lists the tiles whose pixels differ from the frame it saw last (through Bitmap.setPixels / getPixels:
 * there is no libjnigraphics under Robolectric); nativeCaptureScreen has no screen of its own. Only the natives
 * that the app calls are here; those not named above return a neutral value. */
#include <jni.h>
#include <netdb.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define CC(type, name) JNIEXPORT type JNICALL Java_com_alledex_uclassremoconlogin_service_ClientComm_##name
#define CS(type, name) JNIEXPORT type JNICALL Java_com_alledex_uclassremoconlogin_service_CaptureScreen_##name

static jstring str(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s); }

static int link_fd = -1;
static jint last_code = -1, last_list_code = -1, last_type = -1;
static jboolean udp_initialized = JNI_FALSE;
static char callback_name[64];
static jint *last_frame, last_width, last_height;

/* Calls the Bitmap's getPixels or setPixels over the whole w x h bitmap. */
static void bitmap_pixels(JNIEnv *env, jobject bmp, const char *method, jintArray px, jint w, jint h) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bmp), method, "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bmp, m, px, 0, w, 0, 0, w, h);
}

static jint bitmap_int(JNIEnv *env, jobject bmp, const char *method) {
    return (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bmp), method, "()I"));
}

static void close_link(void) {
    int fd = link_fd;
    link_fd = -1;
    if (fd >= 0) {
        shutdown(fd, SHUT_RDWR); /* wakes a reader blocked on the link */
        close(fd);
    }
}

static jboolean open_link(JNIEnv *env, jstring host, jint port) {
    struct addrinfo hints, *res = NULL, *a;
    char service[16];
    int fd = -1;
    const char *h;
    close_link();
    if (host == NULL) return JNI_FALSE;
    h = (*env)->GetStringUTFChars(env, host, NULL);
    memset(&hints, 0, sizeof hints);
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", (int) port);
    if (getaddrinfo(h, service, &hints, &res) == 0) {
        for (a = res; a != NULL && fd < 0; a = a->ai_next) {
            fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
            if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen) != 0) {
                close(fd);
                fd = -1;
            }
        }
        freeaddrinfo(res);
    }
    (*env)->ReleaseStringUTFChars(env, host, h);
    link_fd = fd;
    return fd >= 0;
}

static int read_code(jint *code) {
    unsigned char b[4];
    size_t got = 0;
    int fd = link_fd;
    while (got < 4) {
        ssize_t n = recv(fd, b + got, 4 - got, 0);
        if (n <= 0) return 0;
        got += n;
    }
    *code = (jint) ((uint32_t) b[0] | (uint32_t) b[1] << 8 | (uint32_t) b[2] << 16 | (uint32_t) b[3] << 24);
    return 1;
}

/* ClientComm */
CC(jboolean, nativeSocketClose)(JNIEnv *env, jclass cls, jint runThreadCount) { close_link(); return JNI_TRUE; }
CC(jboolean, nativeClose)(JNIEnv *env, jclass cls) { close_link(); return JNI_TRUE; }
CC(void, nativeSetConnectionCallback)(JNIEnv *env, jclass cls, jstring callbackName) {
    const char *name = (*env)->GetStringUTFChars(env, callbackName, NULL);
    snprintf(callback_name, sizeof callback_name, "%s", name);
    (*env)->ReleaseStringUTFChars(env, callbackName, name);
}
/* "0" is the Java side's own "no version yet" value. */
CC(jstring, nativeGetServerVersion)(JNIEnv *env, jclass cls) { return str(env, "0"); }
CC(jboolean, nativeSetRemoconInfo)(JNIEnv *env, jclass cls, jint aParamType) { return JNI_FALSE; }
CC(jboolean, nativeSocketOpen)(JNIEnv *env, jclass cls, jint runThreadCount) { return JNI_FALSE; }
CC(jboolean, nativeOpen)(JNIEnv *env, jclass cls, jint aPlatformCode, jint aCommType, jint exitCode) { return JNI_FALSE; }
CC(jboolean, nativeConnect)(JNIEnv *env, jclass cls, jstring aIP, jint aPortNo) { return open_link(env, aIP, aPortNo); }
/* The UDP side counts as initialized once asked, so that UdpConnectionManager can connect. */
CC(jboolean, nativeInitialize)(JNIEnv *env, jclass cls) { return udp_initialized = JNI_TRUE; }
/* Reads: false / -1 mean the link failed; -1 as a message code or type (before any read) is MSG_NONE (skip). */
CC(jboolean, nativeRead)(JNIEnv *env, jclass cls) { return read_code(&last_code) ? JNI_TRUE : JNI_FALSE; }
CC(jint, nativeReadPacketList)(JNIEnv *env, jclass cls) { return read_code(&last_list_code) ? 1 : -1; }
CC(jboolean, nativeIsInitializeUDP)(JNIEnv *env, jclass cls) { return udp_initialized; }
/* UdpConnectThread passes the PC's host and port last. The outcome goes to the callback that
 * nativeSetConnectionCallback named (ClientComm.ConnectCallback: true connected, false failed). */
CC(jboolean, nativeConnectionUDP)(JNIEnv *env, jclass cls, jobject ips, jint localPort, jstring sessionId,
        jstring sessionKey, jstring host, jint port) {
    jboolean ok = open_link(env, host, port);
    jmethodID callback = callback_name[0] ? (*env)->GetStaticMethodID(env, cls, callback_name, "(Z)V") : NULL;
    if (callback != NULL) (*env)->CallStaticVoidMethod(env, cls, callback, ok);
    else (*env)->ExceptionClear(env);
    return JNI_TRUE;
}
/* Type 1 is a message; 3 is UdpReaderThread's disconnect event. */
CC(jint, nativeReceiveProcUDP)(JNIEnv *env, jclass cls) {
    if (read_code(&last_code)) return last_type = 1;
    last_type = 3;
    return -1;
}
CC(jboolean, nativeWrite)(JNIEnv *env, jclass cls, jint msgFlag, jint commType) {
    unsigned char b[4] = { msgFlag & 0xff, (msgFlag >> 8) & 0xff, (msgFlag >> 16) & 0xff, ((uint32_t) msgFlag >> 24) & 0xff };
    return send(link_fd, b, 4, MSG_NOSIGNAL) == 4 ? JNI_TRUE : JNI_FALSE;
}
CC(jint, nativeGetLastReadMsgCode)(JNIEnv *env, jclass cls) { return last_code; }
CC(jint, nativeGetLastReadType)(JNIEnv *env, jclass cls) { return last_type; }
CC(jint, nativeGetLastReadPacketListMsgCode)(JNIEnv *env, jclass cls) { return last_list_code; }
CC(void, nativeSetClientScreenDimension)(JNIEnv *env, jclass cls, jint screenWidth, jint screenHeight, jint colorBit) {}
CC(void, nativeSetServiceMode)(JNIEnv *env, jclass cls, jint serviceMode, jint apiLevel) {}
CC(void, nativeSetLibDir)(JNIEnv *env, jclass cls, jstring libDir) {}
CC(void, nativeUpdateTileBitmap)(JNIEnv *env, jclass cls, jobjectArray tiles, jint screenWidth, jint screenHeight,
        jint colorBit) {}

/* CaptureScreen: no screen of its own to capture; the other bitmaps are left as they are. */
CS(void, nativeCaptureScreen)(JNIEnv *env, jclass cls, jint captureType, jint reserved, jobject bitmap,
        jint reserved_for_future_use) {}
/* raw_data: a direct buffer of RGBA pixels, rows of virtualWidth pixels plus rowPadding bytes; the bitmap
 * takes the part at (x, y) as ARGB. */
CS(void, nativeMakeBitmapFromCapturedImage)(JNIEnv *env, jclass cls, jint x, jint y, jobject bmp, jint virtualWidth,
        jobject raw_data, jint pixelStride, jint rowPadding, jint cursurPostion) {
    const unsigned char *src = (*env)->GetDirectBufferAddress(env, raw_data), *s;
    jint w = bitmap_int(env, bmp, "getWidth"), h = bitmap_int(env, bmp, "getHeight"), i, j, *p;
    long row = (long) virtualWidth * pixelStride + rowPadding;
    jintArray px;
    if (src == NULL || pixelStride < 4 || (long) (y + h - 1) * row + (long) (x + w) * pixelStride > (*env)->GetDirectBufferCapacity(env, raw_data)) return;
    px = (*env)->NewIntArray(env, w * h);
    p = (*env)->GetIntArrayElements(env, px, NULL);
    for (i = 0; i < h; i++) {
        for (j = 0; j < w; j++) {
            s = src + (y + i) * row + (long) (x + j) * pixelStride;
            p[i * w + j] = (jint) ((uint32_t) s[3] << 24 | (uint32_t) s[0] << 16 | (uint32_t) s[1] << 8 | s[2]);
        }
    }
    (*env)->ReleaseIntArrayElements(env, px, p, 0);
    bitmap_pixels(env, bmp, "setPixels", px, w, h);
    (*env)->DeleteLocalRef(env, px);
}
/* Fills tileLoc with the indexes (row by row) of the tiles that differ from the last frame compared, every
 * tile when there is none of this size, and returns how many. */
CS(jint, nativeCompareBitmap)(JNIEnv *env, jclass cls, jobject bmpScreen, jint screenWidth, jint screenHeight,
        jint tileSize, jint compareMode, jintArray tileLoc, jobject bmpTile) {
    jint w = screenWidth, h = screenHeight, n = 0, max = (*env)->GetArrayLength(env, tileLoc), tx, ty, yy, *p, *loc;
    int fresh = last_frame == NULL || last_width != w || last_height != h, changed;
    jintArray px;
    if (tileSize <= 0) return 0;
    px = (*env)->NewIntArray(env, w * h);
    bitmap_pixels(env, bmpScreen, "getPixels", px, w, h);
    p = (*env)->GetIntArrayElements(env, px, NULL);
    loc = (*env)->GetIntArrayElements(env, tileLoc, NULL);
    for (ty = 0; ty < h; ty += tileSize) {
        for (tx = 0; tx < w; tx += tileSize) {
            changed = fresh;
            for (yy = ty; yy < ty + tileSize && yy < h && !changed; yy++)
                changed = memcmp(p + yy * w + tx, last_frame + yy * w + tx, sizeof(jint) * (w - tx < tileSize ? w - tx : tileSize)) != 0;
            if (changed && n < max) loc[n++] = ty / tileSize * ((w + tileSize - 1) / tileSize) + tx / tileSize;
        }
    }
    if (fresh) {
        free(last_frame);
        last_frame = malloc(sizeof(jint) * w * h);
        last_width = w;
        last_height = h;
    }
    memcpy(last_frame, p, sizeof(jint) * w * h);
    (*env)->ReleaseIntArrayElements(env, tileLoc, loc, 0);
    (*env)->ReleaseIntArrayElements(env, px, p, JNI_ABORT);
    (*env)->DeleteLocalRef(env, px);
    return n;
}
CS(void, nativeBitmapPartCopy)(JNIEnv *env, jclass cls, jint srcX, jint srcY, jobject srcBmp,
        jint dstX, jint dstY, jint tileSize, jint tileFlag, jobject dstBmp) {}
CS(void, nativeMakeTileBitmap)(JNIEnv *env, jclass cls, jobject bmpScreen, jobject bmpTile,
        jint screenWidth, jint screenHeight, jint tileSize, jintArray tileLoc, jint tileFlag) {}
CS(void, nativeBitmapResized)(JNIEnv *env, jclass cls, jint srcWidth, jint srcHeight, jobject bmpSrc,
        jint dstWidth, jint dstHeight, jobject bmpDst) {}
CS(jboolean, nativeDecodeJpegFileToScaledBitmap)(JNIEnv *env, jclass cls, jobject bmpResized, jstring jpegFilePath) { return JNI_FALSE; }

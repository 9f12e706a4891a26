/* Stand-in for the maker's native engine (not available): every native returns a neutral value. */
#include <jni.h>

#define CC(type, name) JNIEXPORT type JNICALL Java_com_alledex_uclassremoconlogin_service_ClientComm_##name
#define CS(type, name) JNIEXPORT type JNICALL Java_com_alledex_uclassremoconlogin_service_CaptureScreen_##name

static jstring str(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s); }

/* ClientComm: no link to a peer, so nothing opens, connects or reads. */
CC(jboolean, nativeSocketClose)(JNIEnv *env, jclass cls, jint runThreadCount) { return JNI_FALSE; }
CC(jboolean, nativeClose)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
CC(jboolean, nativeIsConnected)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
CC(void, nativeSetConnectionCallback)(JNIEnv *env, jclass cls, jstring callbackName) {}
/* "0" is the Java side's own "no version yet" value. */
CC(jstring, nativeGetServerVersion)(JNIEnv *env, jclass cls) { return str(env, "0"); }
CC(jboolean, nativeSetRemoconInfo)(JNIEnv *env, jclass cls, jint aParamType) { return JNI_FALSE; }
CC(jboolean, nativeSocketOpen)(JNIEnv *env, jclass cls, jint runThreadCount) { return JNI_FALSE; }
CC(jboolean, nativeOpen)(JNIEnv *env, jclass cls, jint aPlatformCode, jint aCommType, jint exitCode) { return JNI_FALSE; }
CC(jboolean, nativeConnect)(JNIEnv *env, jclass cls, jstring aIP, jint aPortNo) { return JNI_FALSE; }
CC(void, nativeSetFullRelayInfo)(JNIEnv *env, jclass cls, jstring hostAddress, jint portNo) {}
CC(void, nativeSetTeacherId)(JNIEnv *env, jclass cls, jstring serviceIp) {}
CC(jboolean, nativeInitialize)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
/* Reads: false / 0 mean nothing read; -1 as a message code or type is MSG_NONE (skip). */
CC(jboolean, nativeRead)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
CC(jint, nativeReadPacketList)(JNIEnv *env, jclass cls) { return 0; }
CC(jint, nativeReadSync)(JNIEnv *env, jclass cls) { return 0; }
CC(jboolean, nativeIsInitializeUDP)(JNIEnv *env, jclass cls) { return JNI_FALSE; }
CC(jboolean, nativeConnectionUDP)(JNIEnv *env, jclass cls, jobject ips, jint portInt, jstring uclassSid,
        jstring name, jstring sdkVersion, jint connectionTimeOut) { return JNI_FALSE; }
CC(jint, nativeReceiveProcUDP)(JNIEnv *env, jclass cls) { return 0; }
CC(jboolean, nativeWrite)(JNIEnv *env, jclass cls, jint msgFlag, jint commType) { return JNI_FALSE; }
CC(jint, nativeGetLastReadMsgCode)(JNIEnv *env, jclass cls) { return -1; }
CC(jint, nativeGetLastReadType)(JNIEnv *env, jclass cls) { return -1; }
CC(jint, nativeGetLastReadPacketListMsgCode)(JNIEnv *env, jclass cls) { return -1; }
CC(jint, nativeGetLastErrorCode)(JNIEnv *env, jclass cls) { return 0; }
CC(jstring, nativeGetLastErrorMsg)(JNIEnv *env, jclass cls) { return str(env, ""); }
CC(void, nativeInitMouseData)(JNIEnv *env, jclass cls, jint size) {}
CC(void, nativeFreeMouseData)(JNIEnv *env, jclass cls) {}
CC(void, nativeAddMouseData)(JNIEnv *env, jclass cls, jint x, jint y, jint action) {}
CC(void, nativeBeginMouseDataTransaction)(JNIEnv *env, jclass cls) {}
CC(void, nativeAddMouseDataTransaction)(JNIEnv *env, jclass cls, jint x, jint y, jint action) {}
CC(void, nativeEndMouseDataTransaction)(JNIEnv *env, jclass cls, jboolean ignore) {}
CC(void, nativeInitKeyData)(JNIEnv *env, jclass cls, jint size) {}
CC(void, nativeFreeKeyData)(JNIEnv *env, jclass cls) {}
CC(void, nativeAddKeyData)(JNIEnv *env, jclass cls, jintArray keys, jint key) {}
CC(void, nativeSetClientScreenDimension)(JNIEnv *env, jclass cls, jint screenWidth, jint screenHeight, jint colorBit) {}
CC(void, nativeGetScreenDimension)(JNIEnv *env, jclass cls, jobject screenDimension) {}
CC(jstring, nativeGetTeacherPrivateIp)(JNIEnv *env, jclass cls) { return str(env, ""); }
CC(jint, nativeGetTeacherPrivatePort)(JNIEnv *env, jclass cls) { return 0; }
CC(jstring, nativeGetTeacherPublicIp)(JNIEnv *env, jclass cls) { return str(env, ""); }
CC(jint, nativeGetTeacherPublicPort)(JNIEnv *env, jclass cls) { return 0; }
CC(jstring, nativeGetTeacherMonitorInfo)(JNIEnv *env, jclass cls) { return str(env, ""); }
CC(jstring, nativeGetTeacherMonitorSimpleInfo)(JNIEnv *env, jclass cls) { return str(env, ""); }
CC(void, nativeSetServiceMode)(JNIEnv *env, jclass cls, jint serviceMode, jint apiLevel) {}
CC(void, nativeSetLibDir)(JNIEnv *env, jclass cls, jstring libDir) {}
CC(jint, nativeGetRemoteControlSliceWidth)(JNIEnv *env, jclass cls) { return 0; }
CC(jint, nativeGetRemoteControlSliceHeight)(JNIEnv *env, jclass cls) { return 0; }
CC(void, nativeUpdateTileBitmap)(JNIEnv *env, jclass cls, jobjectArray tiles, jint screenWidth, jint screenHeight,
        jint colorBit) {}
CC(jint, nativeGetCaptureType)(JNIEnv *env, jclass cls) { return 0; }
CC(void, nativeSetRemoteControlImgSize)(JNIEnv *env, jclass cls, jint dwWidth, jint dwHeight) {}
CC(jstring, nativeGetRemoteControlSelectMonitorInfo)(JNIEnv *env, jclass cls) { return str(env, ""); }
CC(void, nativeSetRemoteControlMonitorSelect)(JNIEnv *env, jclass cls, jint monitor) {}
CC(jint, nativeGetShareToStudentOnOff)(JNIEnv *env, jclass cls) { return 0; }
CC(jint, nativeGetTouchOnOff)(JNIEnv *env, jclass cls) { return 0; }
CC(jlong, nativeGetBroadDrawSeq)(JNIEnv *env, jclass cls) { return 0; }
CC(jlong, nativeGetRecvBroadDrawSeq)(JNIEnv *env, jclass cls) { return 0; }
CC(jint, nativeGetRSErrorCode)(JNIEnv *env, jclass cls) { return 0; }
CC(jstring, nativeGetRSErrorMsg)(JNIEnv *env, jclass cls) { return str(env, ""); }

/* CaptureScreen: no screen to capture; bitmaps are left as they are. */
CS(void, nativeCaptureScreen)(JNIEnv *env, jclass cls, jint captureType, jint reserved, jobject bitmap,
        jint reserved_for_future_use) {}
CS(void, nativeMakeBitmapFromCapturedImage)(JNIEnv *env, jclass cls, jint x, jint y, jobject bmp, jint virtualWidth,
        jobject raw_data, jint pixelStride, jint rowPadding, jint cursurPostion) {}
CS(jobject, nativeBitmapCreate)(JNIEnv *env, jclass cls, jint width, jint height, jobject bmpSrc) { return NULL; }
CS(jint, nativeCompareBitmap)(JNIEnv *env, jclass cls, jobject bmpScreen, jint screenWidth, jint screenHeight,
        jint tileSize, jint compareMode, jintArray tileLoc, jobject bmpTile) { return 0; }
CS(void, nativeBitmapPartCopy)(JNIEnv *env, jclass cls, jint srcX, jint srcY, jobject srcBmp,
        jint dstX, jint dstY, jint tileSize, jint tileFlag, jobject dstBmp) {}
CS(void, nativeMakeTileBitmap)(JNIEnv *env, jclass cls, jobject bmpScreen, jobject bmpTile,
        jint screenWidth, jint screenHeight, jint tileSize, jintArray tileLoc, jint tileFlag) {}
CS(void, nativeBitmapResized)(JNIEnv *env, jclass cls, jint srcWidth, jint srcHeight, jobject bmpSrc,
        jint dstWidth, jint dstHeight, jobject bmpDst) {}
CS(jboolean, nativeCompressBitmapAsJpeg)(JNIEnv *env, jclass cls, jobject bmpCompress, jint compressQuality) { return JNI_FALSE; }
CS(jboolean, nativeCompressBitmapAsScaledJpeg)(JNIEnv *env, jclass cls, jobject bmpCompress, jint reSizedWidth,
        jint reStizedHeight, jint compressQuality) { return JNI_FALSE; }
CS(void, nativeMakeTileBitmapEx)(JNIEnv *env, jclass cls, jobject bmpTile, jint screenWidth, jint screenHeight,
        jint tileSize, jintArray tileLoc, jint tileFlag) {}
CS(jboolean, nativeCompressTileBitmapAsJpeg)(JNIEnv *env, jclass cls, jint tileIndex, jint tileFlag,
        jint compressQuality) { return JNI_FALSE; }
CS(jboolean, nativeDecodeJpegFileToScaledBitmap)(JNIEnv *env, jclass cls, jobject bmpResized, jstring jpegFilePath) { return JNI_FALSE; }

/* Stand-in for the vendor's WLT photo decoder library (libdewlt-jni.so) behind
 * com.pelderex.utils.Utils.dewlt: fills bmp with a 102x126 24-bit BMP (54-byte header, rows
 * bottom-up, 308 bytes a row) whose pixel k (row-major from the top-left) is gray wlt[k % len]. */
#include <jni.h>
#include <string.h>

static void le32(unsigned char *p, unsigned int v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24; }

JNIEXPORT jint JNICALL Java_com_pelderex_utils_Utils_dewlt(JNIEnv *env, jclass cls, jbyteArray wlt, jbyteArray bmp) {
    jsize n = (*env)->GetArrayLength(env, wlt);
    jsize size = 54 + 308 * 126;
    if (n <= 0 || (*env)->GetArrayLength(env, bmp) < size) return -1;
    jbyte *in = (*env)->GetByteArrayElements(env, wlt, NULL);
    unsigned char out[54 + 308 * 126];
    memset(out, 0, sizeof out);
    out[0] = 'B'; out[1] = 'M'; le32(out + 2, size); le32(out + 10, 54);
    le32(out + 14, 40); le32(out + 18, 102); le32(out + 22, 126); out[26] = 1; out[28] = 24;
    le32(out + 34, 308 * 126);
    for (int row = 0; row < 126; row++) {
        unsigned char *line = out + 54 + (125 - row) * 308;
        for (int x = 0; x < 102; x++) {
            unsigned char g = (unsigned char) in[(row * 102 + x) % n];
            line[x * 3] = line[x * 3 + 1] = line[x * 3 + 2] = g;
        }
    }
    (*env)->ReleaseByteArrayElements(env, wlt, in, JNI_ABORT);
    (*env)->SetByteArrayRegion(env, bmp, 0, size, (jbyte *) out);
    return 1;
}

/*
 * Stand-in for libDraw, the signing pad's native pen library (outside code that can't be had), for
 * com.evnelia.PenDraw: it draws round strokes into the Bitmap it is handed, through the platform's
 * Canvas and Paint. InitPen clears the bitmap and takes the pen colour and width, Down draws a dot,
 * Move and Up draw a segment from the last point; the width follows the pressure (full scale from
 * SetMode).
 */
#include <jni.h>

static jint pen_argb = (jint) 0xff000000;
static float pen_width = 6;
static jint full_pressure = 1024;
static jint last_x, last_y;

static float width_for(jint pressure) {
    float f = full_pressure > 0 ? (float) pressure / full_pressure : 1;
    if (f < 0) f = 0;
    if (f > 1) f = 1;
    return pen_width * (0.5f + f);
}

static int draw(JNIEnv *env, jobject bmp, jint x0, jint y0, jint x1, jint y1, jint pressure) {
    if (bmp == NULL) return -1;
    jclass cc = (*env)->FindClass(env, "android/graphics/Canvas");
    jclass pc = (*env)->FindClass(env, "android/graphics/Paint");
    jclass capc = (*env)->FindClass(env, "android/graphics/Paint$Cap");
    if (cc == NULL || pc == NULL || capc == NULL) return -1;
    jobject canvas = (*env)->NewObject(env, cc, (*env)->GetMethodID(env, cc, "<init>", "(Landroid/graphics/Bitmap;)V"), bmp);
    if ((*env)->ExceptionCheck(env)) return -1;
    jobject paint = (*env)->NewObject(env, pc, (*env)->GetMethodID(env, pc, "<init>", "(I)V"), 1 /* ANTI_ALIAS_FLAG */);
    jobject round = (*env)->GetStaticObjectField(env, capc,
            (*env)->GetStaticFieldID(env, capc, "ROUND", "Landroid/graphics/Paint$Cap;"));
    float w = width_for(pressure);
    (*env)->CallVoidMethod(env, paint, (*env)->GetMethodID(env, pc, "setColor", "(I)V"), pen_argb);
    (*env)->CallVoidMethod(env, paint, (*env)->GetMethodID(env, pc, "setStrokeWidth", "(F)V"), w);
    (*env)->CallVoidMethod(env, paint, (*env)->GetMethodID(env, pc, "setStrokeCap", "(Landroid/graphics/Paint$Cap;)V"), round);
    if (x0 == x1 && y0 == y1)
        (*env)->CallVoidMethod(env, canvas, (*env)->GetMethodID(env, cc, "drawCircle", "(FFFLandroid/graphics/Paint;)V"),
                (float) x1, (float) y1, w / 2, paint);
    else
        (*env)->CallVoidMethod(env, canvas, (*env)->GetMethodID(env, cc, "drawLine", "(FFFFLandroid/graphics/Paint;)V"),
                (float) x0, (float) y0, (float) x1, (float) y1, paint);
    last_x = x1;
    last_y = y1;
    (*env)->DeleteLocalRef(env, round);
    (*env)->DeleteLocalRef(env, paint);
    (*env)->DeleteLocalRef(env, canvas);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_evnelia_PenDraw_InitPen(JNIEnv *env, jclass cls, jobject bmp, jint iwidth, jint iheight,
        jint red, jint green, jint blue, jint alpha, jint pointsize, jint leftTopX, jint rightTopY, jint rightBottomX) {
    pen_argb = (jint) (((alpha & 0xff) << 24) | ((red & 0xff) << 16) | ((green & 0xff) << 8) | (blue & 0xff));
    pen_width = iheight > 0 ? iheight : (iwidth > 0 ? iwidth : 6);
    if (bmp == NULL) return -1;
    jclass bc = (*env)->GetObjectClass(env, bmp);
    (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, bc, "eraseColor", "(I)V"), 0);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_evnelia_PenDraw_SetMode(JNIEnv *env, jclass cls, jint mode, jint pointsize) {
    if (pointsize > 0) full_pressure = pointsize;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_evnelia_PenDraw_FigerDown(JNIEnv *env, jclass cls, jobject bmp, jint x, jint y, jint pressure) {
    return draw(env, bmp, x, y, x, y, pressure);
}

JNIEXPORT jint JNICALL Java_com_evnelia_PenDraw_FigerMove(JNIEnv *env, jclass cls, jobject bmp, jint x, jint y, jint pressure) {
    return draw(env, bmp, last_x, last_y, x, y, pressure);
}

JNIEXPORT jint JNICALL Java_com_evnelia_PenDraw_FigerUp(JNIEnv *env, jclass cls, jobject bmp, jint x, jint y, jint pressure) {
    return draw(env, bmp, last_x, last_y, x, y, pressure);
}

/*
 * Stand-in for the Windows keyboard library "libfpzs" that 001's NativeUtils loads.
 * Only _SendInput is provided: the typed characters are written as UTF-8 to standard output,
 * or appended to the file named by the environment variable LIBFPZS_OUT when it is set.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

/* a high surrogate waiting for its pair, when characters arrive one by one */
static unsigned int pending;

static int utf8(unsigned int cp, char *out)
{
    if (cp < 0x80) { out[0] = (char) cp; return 1; }
    if (cp < 0x800) { out[0] = (char) (0xC0 | cp >> 6); out[1] = (char) (0x80 | (cp & 0x3F)); return 2; }
    if (cp < 0x10000) {
        out[0] = (char) (0xE0 | cp >> 12); out[1] = (char) (0x80 | (cp >> 6 & 0x3F));
        out[2] = (char) (0x80 | (cp & 0x3F)); return 3;
    }
    out[0] = (char) (0xF0 | cp >> 18); out[1] = (char) (0x80 | (cp >> 12 & 0x3F));
    out[2] = (char) (0x80 | (cp >> 6 & 0x3F)); out[3] = (char) (0x80 | (cp & 0x3F)); return 4;
}

JNIEXPORT void JNICALL Java_com_zennetec_moffice_qr_invoice_NativeUtils__1SendInput(JNIEnv *env, jobject self,
    jcharArray chars, jint clen)
{
    jchar *c = (*env)->GetCharArrayElements(env, chars, NULL);
    char *buff = malloc((size_t) clen * 4 + 4);
    int n = 0;
    for (jint i = 0; i < clen; i++) {
        unsigned int u = c[i];
        if (u >= 0xD800 && u < 0xDC00) { pending = u; continue; }
        if (u >= 0xDC00 && u < 0xE000 && pending) { u = 0x10000 + ((pending - 0xD800) << 10) + (u - 0xDC00); }
        pending = 0;
        n += utf8(u, buff + n);
    }
    (*env)->ReleaseCharArrayElements(env, chars, c, JNI_ABORT);

    const char *name = getenv("LIBFPZS_OUT");
    FILE *f = name ? fopen(name, "ab") : stdout;
    if (f) {
        fwrite(buff, 1, (size_t) n, f);
        fflush(f);
        if (f != stdout) fclose(f);
    }
    free(buff);
}

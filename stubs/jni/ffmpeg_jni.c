/*
 * Stand-in for the app's native library "ffmpeg_jni" (not available): the natives of
 * tw.com.fensavia.streaminglib.Decoder (init, decode, isFrameFinished, fillToBitmap, close) and
 * StreamingRx.parseHeader, written over Debian's libavcodec and libswscale, which do the decoding
 * and scaling. One decoder per channel slot (0-3 live, 4-7 playback); decodType 0 is MJPEG,
 * 1 is H.264. MJPEG input is cut into whole JPEGs by walking their markers, H.264 input by
 * libavcodec's parser.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavutil/log.h>
#include <libswscale/swscale.h>

#define SLOTS 8
#define MAX_FRAME (16 << 20)

typedef struct {
    AVCodecContext *ctx;
    AVCodecParserContext *parser; /* H.264 only */
    AVPacket *pkt;
    AVFrame *frame, *tmp;
    struct SwsContext *sws;
    uint8_t *acc; /* MJPEG: bytes of the JPEG so far; H.264: copy of the input */
    int acc_len, acc_cap;
    int finished, have_frame;
    uint8_t *rgb;
    int rgb_pixels;
    jintArray pixels;
} Slot;

static Slot slots[SLOTS];

static Slot *slot(int channel) {
    return channel >= 0 && channel < SLOTS ? &slots[channel] : NULL;
}

static jintArray ints(JNIEnv *env, int a, int b, int c) {
    jint v[3] = {a, b, c};
    jintArray r = (*env)->NewIntArray(env, 3);
    if (r) (*env)->SetIntArrayRegion(env, r, 0, 3, v);
    return r;
}

static int reserve(Slot *s, int n) {
    if (n + AV_INPUT_BUFFER_PADDING_SIZE <= s->acc_cap) return 0;
    int cap = (n + AV_INPUT_BUFFER_PADDING_SIZE) * 2;
    uint8_t *p = realloc(s->acc, cap);
    if (!p) return -1;
    s->acc = p;
    s->acc_cap = cap;
    return 0;
}

/*
 * Walks the JPEG segments of b[0..n). Returns the offset just past EOI, or -1 when the JPEG is
 * not complete yet. *start gets the offset of SOI (-1 when there is none); w and h, when not
 * NULL, get the size from the first SOF passed.
 */
static long jpeg_walk(const uint8_t *b, long n, long *start, int *w, int *h) {
    long i = 0;
    while (i + 1 < n && !(b[i] == 0xFF && b[i + 1] == 0xD8)) i++;
    *start = i + 1 < n ? i : -1;
    if (*start < 0) return -1;
    for (i += 2; i + 1 < n;) {
        int m = b[i + 1];
        if (b[i] != 0xFF || m == 0xFF) { i++; continue; } /* fill bytes */
        if (m == 0xD9) return i + 2;
        if (m == 0x01 || (m >= 0xD0 && m <= 0xD7)) { i += 2; continue; }
        if (i + 3 >= n) return -1;
        long len = (b[i + 2] << 8) | b[i + 3];
        if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC && w && i + 8 < n && !*w) {
            *h = (b[i + 5] << 8) | b[i + 6];
            *w = (b[i + 7] << 8) | b[i + 8];
        }
        i += 2 + len;
        if (m == 0xDA) /* entropy-coded data runs to the next marker that is not RST or stuffing */
            while (i + 1 < n && !(b[i] == 0xFF && b[i + 1] != 0 && (b[i + 1] < 0xD0 || b[i + 1] > 0xD7))) i++;
    }
    return -1;
}

/* Sends one packet and keeps the last frame that comes out. Returns -1 on a decoding error. */
static int decode_packet(Slot *s, uint8_t *data, int size) {
    s->pkt->data = data;
    s->pkt->size = size;
    int ret = avcodec_send_packet(s->ctx, s->pkt);
    if (ret < 0 && ret != AVERROR(EAGAIN)) return -1;
    while (avcodec_receive_frame(s->ctx, s->tmp) == 0) {
        av_frame_unref(s->frame);
        av_frame_move_ref(s->frame, s->tmp);
        s->finished = s->have_frame = 1;
    }
    return 0;
}

static void close_slot(JNIEnv *env, Slot *s) {
    avcodec_free_context(&s->ctx);
    av_parser_close(s->parser);
    av_packet_free(&s->pkt);
    av_frame_free(&s->frame);
    av_frame_free(&s->tmp);
    sws_freeContext(s->sws);
    free(s->acc);
    av_free(s->rgb);
    if (s->pixels) (*env)->DeleteGlobalRef(env, s->pixels);
    memset(s, 0, sizeof(*s));
}

JNIEXPORT jint JNICALL Java_tw_com_fensavia_streaminglib_Decoder_close(JNIEnv *env, jclass cls, jint channel) {
    Slot *s = slot(channel);
    if (!s) return -1;
    close_slot(env, s);
    return 0;
}

/* bitmapColor (0 ARGB_8888, 1 RGB_565) needs nothing here: setPixels takes ARGB for both. */
JNIEXPORT jint JNICALL Java_tw_com_fensavia_streaminglib_Decoder_init(JNIEnv *env, jclass cls, jint channel,
        jint width, jint height, jint decodType, jint bitmapColor) {
    Slot *s = slot(channel);
    if (!s) return -1;
    close_slot(env, s);
    av_log_set_level(AV_LOG_ERROR);
    enum AVCodecID id = decodType == 1 ? AV_CODEC_ID_H264 : AV_CODEC_ID_MJPEG;
    const AVCodec *codec = avcodec_find_decoder(id);
    if (!codec || !(s->ctx = avcodec_alloc_context3(codec))) return -1;
    s->ctx->width = width;
    s->ctx->height = height;
    s->pkt = av_packet_alloc();
    s->frame = av_frame_alloc();
    s->tmp = av_frame_alloc();
    if (id == AV_CODEC_ID_H264) s->parser = av_parser_init(id);
    if (!s->pkt || !s->frame || !s->tmp || (id == AV_CODEC_ID_H264 && !s->parser)
            || avcodec_open2(s->ctx, codec, NULL) < 0) {
        close_slot(env, s);
        return -1;
    }
    return 0;
}

JNIEXPORT jintArray JNICALL Java_tw_com_fensavia_streaminglib_Decoder_decode(JNIEnv *env, jclass cls, jint channel,
        jbyteArray data, jint len, jint offset) {
    Slot *s = slot(channel);
    int n = len - offset;
    if (!s || !s->ctx || n < 0 || len > (*env)->GetArrayLength(env, data)) return ints(env, -1, 0, 0);
    s->finished = 0;
    if (s->parser) { /* H.264: the parser finds where each frame ends */
        if (reserve(s, n) < 0) return ints(env, -1, 0, 0);
        (*env)->GetByteArrayRegion(env, data, offset, n, (jbyte *)s->acc);
        memset(s->acc + n, 0, AV_INPUT_BUFFER_PADDING_SIZE);
        int pos = 0;
        while (pos < n && !s->finished) {
            uint8_t *out;
            int out_size;
            int r = av_parser_parse2(s->parser, s->ctx, &out, &out_size, s->acc + pos, n - pos,
                    AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
            if (r < 0) return ints(env, -1, 0, 0);
            pos += r;
            if (out_size && decode_packet(s, out, out_size) < 0) return ints(env, -1, 0, 0);
            if (r == 0 && !out_size) pos = n;
        }
        return s->finished ? ints(env, pos, s->frame->width, s->frame->height) : ints(env, pos, 0, 0);
    }
    /* MJPEG: gather bytes until a whole JPEG is there, then decode it */
    int old = s->acc_len;
    if (old + n > MAX_FRAME || reserve(s, old + n) < 0) {
        s->acc_len = 0;
        return ints(env, -1, 0, 0);
    }
    (*env)->GetByteArrayRegion(env, data, offset, n, (jbyte *)s->acc + old);
    s->acc_len += n;
    long start;
    long end = jpeg_walk(s->acc, s->acc_len, &start, NULL, NULL);
    if (end < 0) {
        if (start < 0 && s->acc_len > 1) { /* no SOI yet: keep only a last 0xFF */
            s->acc[0] = s->acc[s->acc_len - 1];
            s->acc_len = 1;
        }
        return ints(env, n, 0, 0);
    }
    memset(s->acc + end, 0, AV_INPUT_BUFFER_PADDING_SIZE);
    s->acc_len = 0;
    int used = end > old ? (int)(end - old) : 0;
    if (decode_packet(s, s->acc + start, (int)(end - start)) < 0 || !s->finished) return ints(env, -1, 0, 0);
    return ints(env, used, s->frame->width, s->frame->height);
}

JNIEXPORT jint JNICALL Java_tw_com_fensavia_streaminglib_Decoder_isFrameFinished(JNIEnv *env, jclass cls, jint channel) {
    Slot *s = slot(channel);
    return s && s->finished;
}

/* Scales the last frame to the Bitmap's own size and hands it over through Bitmap.setPixels. */
JNIEXPORT jint JNICALL Java_tw_com_fensavia_streaminglib_Decoder_fillToBitmap(JNIEnv *env, jclass cls, jint channel,
        jobject bitmap) {
    Slot *s = slot(channel);
    if (!s || !s->have_frame || !bitmap) return -1;
    jclass bc = (*env)->GetObjectClass(env, bitmap);
    jmethodID set = (*env)->GetMethodID(env, bc, "setPixels", "([IIIIIII)V");
    int w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
    int h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
    if (w <= 0 || h <= 0 || (*env)->ExceptionCheck(env)) return -1;
    AVFrame *f = s->frame;
    s->sws = sws_getCachedContext(s->sws, f->width, f->height, f->format, w, h, AV_PIX_FMT_RGB32,
            SWS_BILINEAR, NULL, NULL, NULL);
    if (!s->sws) return -1;
    if (s->rgb_pixels != w * h) {
        av_free(s->rgb);
        if (s->pixels) (*env)->DeleteGlobalRef(env, s->pixels);
        s->pixels = NULL;
        s->rgb_pixels = 0;
        jintArray a = (*env)->NewIntArray(env, w * h);
        if (!a || !(s->rgb = av_malloc((size_t)w * h * 4))) return -1;
        s->pixels = (*env)->NewGlobalRef(env, a);
        s->rgb_pixels = w * h;
    }
    /* AV_PIX_FMT_RGB32 is a native-endian 0xAARRGGBB word, the layout of a Java ARGB int */
    uint8_t *dst[4] = {s->rgb};
    int stride[4] = {w * 4};
    sws_scale(s->sws, (const uint8_t *const *)f->data, f->linesize, 0, f->height, dst, stride);
    (*env)->SetIntArrayRegion(env, s->pixels, 0, w * h, (jint *)s->rgb);
    (*env)->CallVoidMethod(env, bitmap, set, s->pixels, 0, w, 0, 0, w, h);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

/* Bit reader over an H.264 RBSP (emulation prevention bytes already removed). */
typedef struct { const uint8_t *b; int n, pos; } Bits;

static unsigned bit(Bits *r) {
    if (r->pos >= r->n * 8) return 0;
    unsigned v = (r->b[r->pos >> 3] >> (7 - (r->pos & 7))) & 1;
    r->pos++;
    return v;
}

static unsigned bits(Bits *r, int k) {
    unsigned v = 0;
    while (k--) v = (v << 1) | bit(r);
    return v;
}

static unsigned ue(Bits *r) {
    int zeros = 0;
    while (!bit(r) && zeros < 31 && r->pos < r->n * 8) zeros++;
    return (1u << zeros) - 1 + bits(r, zeros);
}

static int se(Bits *r) {
    unsigned v = ue(r);
    return v & 1 ? (int)((v + 1) / 2) : -(int)(v / 2);
}

/* Reads the picture size from an SPS NAL body (after its header byte). */
static void sps_size(const uint8_t *nal, int n, int *w, int *h) {
    uint8_t rbsp[256];
    int len = 0;
    for (int i = 0; i < n && len < (int)sizeof(rbsp); i++) {
        if (i >= 2 && nal[i] == 3 && nal[i - 1] == 0 && nal[i - 2] == 0) continue;
        rbsp[len++] = nal[i];
    }
    Bits r = {rbsp, len, 0};
    int profile = bits(&r, 8);
    bits(&r, 16); /* constraint flags, level */
    ue(&r);       /* sps id */
    int chroma = 1;
    if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44 || profile == 83
            || profile == 86 || profile == 118 || profile == 128 || profile == 138 || profile == 139 || profile == 134) {
        chroma = ue(&r);
        if (chroma == 3 && bit(&r)) chroma = 0; /* separate colour planes crop like monochrome */
        ue(&r);
        ue(&r);
        bit(&r);
        if (bit(&r)) /* scaling matrices */
            for (int i = 0; i < (chroma == 3 ? 12 : 8); i++)
                if (bit(&r))
                    for (int j = 0, last = 8, next = 8; j < (i < 6 ? 16 : 64) && next; j++) {
                        next = (last + se(&r) + 256) % 256;
                        if (next) last = next;
                    }
    }
    ue(&r); /* log2_max_frame_num */
    int poc = ue(&r);
    if (poc == 0) ue(&r);
    else if (poc == 1) {
        bit(&r);
        se(&r);
        se(&r);
        for (unsigned i = ue(&r); i > 0 && r.pos < r.n * 8; i--) se(&r);
    }
    ue(&r);
    bit(&r);
    int mbw = ue(&r) + 1, mbh = ue(&r) + 1;
    int frame_mbs_only = bit(&r);
    if (!frame_mbs_only) bit(&r);
    bit(&r);
    int cl = 0, cr = 0, ct = 0, cb = 0;
    if (bit(&r)) {
        cl = ue(&r);
        cr = ue(&r);
        ct = ue(&r);
        cb = ue(&r);
    }
    int cx = chroma == 1 || chroma == 2 ? 2 : 1;
    int cy = (chroma == 1 ? 2 : 1) * (2 - frame_mbs_only);
    *w = mbw * 16 - cx * (cl + cr);
    *h = (2 - frame_mbs_only) * mbh * 16 - cy * (ct + cb);
    if (*w <= 0 || *h <= 0) *w = *h = 0;
}

JNIEXPORT jintArray JNICALL Java_tw_com_fensavia_streaminglib_StreamingRx_parseHeader(JNIEnv *env, jclass cls,
        jbyteArray data, jint size, jint encodeType) {
    int w = 0, h = 0;
    int n = (*env)->GetArrayLength(env, data);
    if (size < n) n = size < 0 ? 0 : size;
    uint8_t *b = malloc(n + 1);
    if (!b) return ints(env, 0, 0, 0);
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)b);
    if (encodeType == 1) {
        for (int i = 0; i + 3 < n && !w; i++)
            if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1 && (b[i + 3] & 0x1F) == 7)
                sps_size(b + i + 4, n - i - 4, &w, &h);
    } else {
        long start;
        jpeg_walk(b, n, &start, &w, &h);
    }
    free(b);
    jint v[2] = {w, h};
    jintArray r = (*env)->NewIntArray(env, 2);
    if (r) (*env)->SetIntArrayRegion(env, r, 0, 2, v);
    return r;
}

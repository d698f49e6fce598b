/*
 * Stand-in for the app's native library "pseudotcp_jni" (not available): the six static natives of
 * tw.com.fensavia.streaminglib.PseudoTCPWrapper as one pseudo-TCP session over one UDP socket. The
 * device stand-in's peer (stubs/java/rxdevice/PseudoTcpPeer.java) speaks the same framing, every
 * datagram being a 17-byte big-endian header and an optional payload:
 *   u32 conv | u8 cmd (1 SYN, 2 SYNACK, 3 DATA, 4 FIN) | u32 seq | u32 ack | u32 wnd | payload
 * seq numbers the payload's bytes (each side counts from 0; FIN takes one number after the last
 * byte), ack is the next byte expected from the other side, wnd the free space of the sender's
 * receive buffer; a DATA without payload is a bare ack. Only in-order bytes are kept; the sender
 * resends everything unacknowledged from the oldest byte after 200 ms without progress
 * (go-back-N) and gives up after 50 such rounds. Timeouts of connect, send and recv are seconds.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

enum { SYN = 1, SYNACK = 2, DATA = 3, FIN = 4 };
#define HEADER 17
#define MSS 1200
#define FLIGHT 65536
#define RTO_MS 200
#define MAX_RETRIES 50
#define SND_CAP (256 << 10)
#define RCV_CAP (1 << 20)

typedef struct { uint8_t *buf; uint32_t cap, head, len; } Ring;

static struct {
    pthread_mutex_t mu;
    pthread_cond_t cv;
    pthread_t io;
    int fd, io_running, connected, closed, broken, peer_fin, err, ack_due, retries;
    unsigned gen;
    uint32_t conv, snd_una, snd_nxt, peer_wnd, rcv_nxt, adv_wnd;
    int64_t progress_ms;
    Ring snd, rcv;
} S = {.mu = PTHREAD_MUTEX_INITIALIZER, .fd = -1};

static int64_t now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (int64_t)t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

static void ring_peek(Ring *r, uint32_t off, uint8_t *dst, uint32_t n) {
    for (uint32_t i = 0; i < n; i++) dst[i] = r->buf[(r->head + off + i) % r->cap];
}

static void ring_put(Ring *r, const uint8_t *src, uint32_t n) {
    for (uint32_t i = 0; i < n; i++) r->buf[(r->head + r->len + i) % r->cap] = src[i];
    r->len += n;
}

static void ring_drop(Ring *r, uint32_t n) {
    r->head = (r->head + n) % r->cap;
    r->len -= n;
}

static void put32(uint8_t *p, uint32_t v) {
    p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static uint32_t get32(const uint8_t *p) {
    return (uint32_t)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
}

/* Sends one datagram; the caller holds the lock. */
static void tx(int cmd, uint32_t seq, const uint8_t *payload, uint32_t n) {
    uint8_t p[HEADER + MSS];
    put32(p, S.conv);
    p[4] = cmd;
    put32(p + 5, seq);
    put32(p + 9, S.rcv_nxt);
    S.adv_wnd = S.rcv.cap - S.rcv.len;
    put32(p + 13, S.adv_wnd);
    if (n) memcpy(p + HEADER, payload, n);
    if (send(S.fd, p, HEADER + n, 0) < 0 && errno == ECONNREFUSED) {
        S.err = errno;
        S.broken = 1;
    }
    if (cmd == DATA) S.ack_due = 0;
}

/* Sends unsent bytes the window allows; with probe, at least one segment even into a shut window. */
static void flush(int probe) {
    uint8_t seg[MSS];
    uint32_t window = S.peer_wnd < FLIGHT ? S.peer_wnd : FLIGHT;
    for (;;) {
        uint32_t flight = S.snd_nxt - S.snd_una, n = S.snd.len - flight, room = flight < window ? window - flight : 0;
        if (n > MSS) n = MSS;
        if (!probe && n > room) n = room;
        if (n == 0) return;
        if (flight == 0) S.progress_ms = now_ms();
        ring_peek(&S.snd, flight, seg, n);
        tx(DATA, S.snd_nxt, seg, n);
        S.snd_nxt += n;
        probe = 0;
    }
}

static void on_packet(const uint8_t *p, int n) {
    if (n < HEADER || get32(p) != S.conv) return;
    int cmd = p[4];
    uint32_t seq = get32(p + 5), ack = get32(p + 9);
    if (cmd == SYNACK) S.connected = 1;
    if (cmd != DATA && cmd != FIN) return;
    uint32_t acked = ack - S.snd_una;
    if (acked > 0 && acked <= S.snd.len) {
        ring_drop(&S.snd, acked);
        S.snd_una = ack;
        if ((int32_t)(S.snd_nxt - ack) < 0) S.snd_nxt = ack;
        S.progress_ms = now_ms();
        S.retries = 0;
    }
    S.peer_wnd = get32(p + 13);
    if (cmd == FIN) {
        if (seq == S.rcv_nxt) {
            S.rcv_nxt++;
            S.peer_fin = 1;
        }
        S.ack_due = 1;
    } else if (n > HEADER) {
        uint32_t len = n - HEADER, off = S.rcv_nxt - seq, room = S.rcv.cap - S.rcv.len;
        if (off < len) {
            uint32_t take = len - off < room ? len - off : room;
            ring_put(&S.rcv, p + HEADER + off, take);
            S.rcv_nxt += take;
        }
        S.ack_due = 1;
    }
    pthread_cond_broadcast(&S.cv);
}

/* Reads every datagram waiting on the socket; the caller holds the lock. */
static void drain(void) {
    uint8_t p[HEADER + MSS + 64];
    int n;
    while ((n = recv(S.fd, p, sizeof(p), MSG_DONTWAIT)) >= 0) on_packet(p, n);
    if (errno != EAGAIN && errno != EWOULDBLOCK && errno != EINTR) {
        S.err = errno;
        S.broken = 1;
    }
}

static void *io_loop(void *arg) {
    struct pollfd pfd = {.events = POLLIN};
    pthread_mutex_lock(&S.mu);
    unsigned gen = S.gen;
    while (!S.closed && !S.broken) {
        pfd.fd = S.fd;
        pthread_mutex_unlock(&S.mu);
        poll(&pfd, 1, 50);
        pthread_mutex_lock(&S.mu);
        if (S.closed || S.gen != gen) break;
        drain();
        if (S.snd.len && now_ms() - S.progress_ms >= RTO_MS) {
            if (++S.retries > MAX_RETRIES) {
                S.err = ETIMEDOUT;
                S.broken = 1;
                break;
            }
            S.snd_nxt = S.snd_una;
            S.progress_ms = now_ms();
            flush(1);
        } else
            flush(0);
        if (S.ack_due) tx(DATA, S.snd_nxt, NULL, 0);
    }
    pthread_cond_broadcast(&S.cv);
    pthread_mutex_unlock(&S.mu);
    return NULL;
}

/* Waits on the condition until the absolute monotonic deadline; returns nonzero when it passed. */
static int wait_until(int64_t deadline) {
    struct timespec t = {deadline / 1000, (deadline % 1000) * 1000000};
    return pthread_cond_timedwait(&S.cv, &S.mu, &t) == ETIMEDOUT;
}

/* Ends the session; the lock is let go while the I/O thread is joined. */
static void close_locked(void) {
    if (S.fd < 0) return;
    if (S.connected && !S.broken) tx(FIN, S.snd_nxt, NULL, 0);
    int fd = S.fd, joined = S.io_running;
    pthread_t io = S.io;
    uint8_t *sb = S.snd.buf, *rb = S.rcv.buf;
    S.fd = -1;
    S.io_running = S.connected = 0;
    S.closed = 1;
    S.gen++;
    S.snd = S.rcv = (Ring){NULL, 1, 0, 0};
    pthread_cond_broadcast(&S.cv);
    pthread_mutex_unlock(&S.mu);
    if (joined) pthread_join(io, NULL);
    close(fd);
    free(sb);
    free(rb);
    pthread_mutex_lock(&S.mu);
}

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    pthread_condattr_t a;
    pthread_condattr_init(&a);
    pthread_condattr_setclock(&a, CLOCK_MONOTONIC);
    pthread_cond_init(&S.cv, &a);
    return JNI_VERSION_1_6;
}

/* Opens the UDP socket on the given local port (0 for any) for conversation conv. */
JNIEXPORT jint JNICALL Java_tw_com_fensavia_streaminglib_PseudoTCPWrapper_init(JNIEnv *env, jclass c, jint conv, jint port) {
    pthread_mutex_lock(&S.mu);
    close_locked();
    struct sockaddr_in local = {.sin_family = AF_INET, .sin_port = htons(port), .sin_addr.s_addr = htonl(INADDR_ANY)};
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    uint8_t *sb = malloc(SND_CAP), *rb = malloc(RCV_CAP);
    if (fd < 0 || !sb || !rb || bind(fd, (struct sockaddr *)&local, sizeof(local)) < 0) {
        S.err = errno;
        if (fd >= 0) close(fd);
        free(sb);
        free(rb);
        pthread_mutex_unlock(&S.mu);
        return -1;
    }
    S.fd = fd;
    S.conv = conv;
    S.connected = S.closed = S.broken = S.peer_fin = S.err = S.ack_due = S.retries = 0;
    S.snd_una = S.snd_nxt = S.rcv_nxt = 0;
    S.peer_wnd = FLIGHT;
    S.snd = (Ring){sb, SND_CAP, 0, 0};
    S.rcv = (Ring){rb, RCV_CAP, 0, 0};
    pthread_mutex_unlock(&S.mu);
    return 0;
}

/* Sends SYN every 200 ms until the peer's SYNACK comes, for at most timeout seconds. */
JNIEXPORT jint JNICALL Java_tw_com_fensavia_streaminglib_PseudoTCPWrapper_connect(JNIEnv *env, jclass c, jstring host,
        jint port, jint timeout) {
    const char *name = (*env)->GetStringUTFChars(env, host, NULL);
    struct addrinfo hints = {.ai_family = AF_INET, .ai_socktype = SOCK_DGRAM}, *ai = NULL;
    int rc = name ? getaddrinfo(name, NULL, &hints, &ai) : -1;
    if (name) (*env)->ReleaseStringUTFChars(env, host, name);
    pthread_mutex_lock(&S.mu);
    if (rc != 0 || S.fd < 0) {
        S.err = rc ? EHOSTUNREACH : EBADF;
        if (ai) freeaddrinfo(ai);
        pthread_mutex_unlock(&S.mu);
        return -1;
    }
    ((struct sockaddr_in *)ai->ai_addr)->sin_port = htons(port);
    rc = connect(S.fd, ai->ai_addr, ai->ai_addrlen);
    freeaddrinfo(ai);
    int64_t deadline = now_ms() + (int64_t)timeout * 1000;
    struct pollfd pfd = {.fd = S.fd, .events = POLLIN};
    unsigned gen = S.gen;
    while (rc == 0 && !S.connected && !S.broken && now_ms() < deadline) {
        tx(SYN, 0, NULL, 0);
        pthread_mutex_unlock(&S.mu);
        poll(&pfd, 1, RTO_MS);
        pthread_mutex_lock(&S.mu);
        if (S.gen != gen) break;
        drain();
    }
    if (rc != 0 || !S.connected || S.broken || S.gen != gen) {
        S.err = rc != 0 ? errno : S.broken ? S.err : ETIMEDOUT;
        S.connected = 0;
        pthread_mutex_unlock(&S.mu);
        return -1;
    }
    S.io_running = pthread_create(&S.io, NULL, io_loop, NULL) == 0;
    pthread_mutex_unlock(&S.mu);
    return S.io_running ? 0 : -1;
}

/* Queues len bytes, waiting up to timeout seconds for room; returns the bytes queued or -1. */
JNIEXPORT jint JNICALL Java_tw_com_fensavia_streaminglib_PseudoTCPWrapper_send(JNIEnv *env, jclass c, jbyteArray buffer,
        jint len, jint timeout) {
    if (len < 0 || len > (*env)->GetArrayLength(env, buffer)) return -1;
    uint8_t *b = malloc(len ? len : 1);
    if (!b) return -1;
    (*env)->GetByteArrayRegion(env, buffer, 0, len, (jbyte *)b);
    int64_t deadline = now_ms() + (int64_t)timeout * 1000;
    int sent = 0;
    pthread_mutex_lock(&S.mu);
    unsigned gen = S.gen;
    while (sent < len && S.io_running && !S.closed && !S.broken && S.gen == gen) {
        uint32_t n = S.snd.cap - S.snd.len;
        if (n == 0) {
            if (wait_until(deadline)) break;
            continue;
        }
        if (n > (uint32_t)(len - sent)) n = len - sent;
        ring_put(&S.snd, b + sent, n);
        sent += n;
        flush(0);
    }
    int ok = S.io_running && !S.closed && !S.broken && S.gen == gen;
    pthread_mutex_unlock(&S.mu);
    free(b);
    return ok ? sent : -1;
}

/* Takes up to len received bytes, waiting up to timeout seconds; 0 when none came, -1 at the end. */
JNIEXPORT jint JNICALL Java_tw_com_fensavia_streaminglib_PseudoTCPWrapper_recv(JNIEnv *env, jclass c, jbyteArray buffer,
        jint len, jint timeout) {
    int64_t deadline = now_ms() + (int64_t)timeout * 1000;
    uint8_t *b = malloc(len > 0 ? len : 1);
    if (!b || len < 0 || len > (*env)->GetArrayLength(env, buffer)) {
        free(b);
        return -1;
    }
    int n = -1;
    pthread_mutex_lock(&S.mu);
    unsigned gen = S.gen;
    while (S.io_running && !S.closed && S.gen == gen) {
        if (S.rcv.len) {
            n = len < (int)S.rcv.len ? len : (int)S.rcv.len;
            ring_peek(&S.rcv, 0, b, n);
            ring_drop(&S.rcv, n);
            if (S.adv_wnd < S.rcv.cap / 4 && S.rcv.len < S.rcv.cap / 2) tx(DATA, S.snd_nxt, NULL, 0);
            break;
        }
        if (S.peer_fin || S.broken) break;
        if (wait_until(deadline)) {
            n = 0;
            break;
        }
    }
    pthread_mutex_unlock(&S.mu);
    if (n > 0) (*env)->SetByteArrayRegion(env, buffer, 0, n, (jbyte *)b);
    free(b);
    return n;
}

/* Tells the peer with a FIN (not waited for) and drops the session. */
JNIEXPORT jint JNICALL Java_tw_com_fensavia_streaminglib_PseudoTCPWrapper_close(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&S.mu);
    close_locked();
    pthread_mutex_unlock(&S.mu);
    return 0;
}

JNIEXPORT jint JNICALL Java_tw_com_fensavia_streaminglib_PseudoTCPWrapper_getErrno(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&S.mu);
    int e = S.err;
    pthread_mutex_unlock(&S.mu);
    return e;
}

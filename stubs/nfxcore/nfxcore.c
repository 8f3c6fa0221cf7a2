/*
 * Stand-in for libnfxcore.so, the Rust proxy core that com.jalvirix.app.RustCore loads by JNI.
 * The real core is a whole engine that no registry serves; this plain C library answers the 17
 * native calls from their input and its own state: a data dir, a running flag, a TUN fd whose
 * packets it echoes back in place of relayed replies, TCP connect latency to an outbound's
 * server, a round-robin list of subscribed outbounds and an optional call log in the data dir.
 */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define LAT_BAD_OUTBOUND (-1)
#define LAT_REFUSED (-2)
#define LAT_TIMEOUT (-3)
#define LAT_FAILED (-4)

static char data_dir[4096];
static int initialized, running, file_log;
static char last_error[512];

static int tun_fd = -1;
static volatile int tun_active;
static pthread_t tun_thread;
static long long upload_bytes, download_bytes;

static char **outbounds;
static int outbound_count, current = -1, switches;

static int fail(int code, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(last_error, sizeof last_error, fmt, ap);
    va_end(ap);
    return code;
}

/* Appends one line to nfxcore.log in the data dir while file logging is on. */
static void log_call(const char *fmt, ...) {
    if (!file_log) return;
    char path[sizeof data_dir + 16];
    snprintf(path, sizeof path, "%s/nfxcore.log", data_dir);
    FILE *f = fopen(path, "a");
    if (!f) return;
    fprintf(f, "%ld ", (long)time(NULL));
    va_list ap;
    va_start(ap, fmt);
    vfprintf(f, fmt, ap);
    va_end(ap);
    fputc('\n', f);
    fclose(f);
}

static long long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

/* ---- JSON: just enough to check a document and read top-level members ---- */

static const char *ws(const char *p) {
    while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++;
    return p;
}

/* The end of the JSON value at p, or NULL when it is malformed. */
static const char *skip_value(const char *p) {
    p = ws(p);
    if (*p == '"') {
        for (p++; *p != '"'; p++) {
            if ((unsigned char)*p < 0x20) return NULL;
            if (*p == '\\' && *++p == '\0') return NULL;
        }
        return p + 1;
    }
    if (*p == '{' || *p == '[') {
        char close = *p == '{' ? '}' : ']';
        p = ws(p + 1);
        if (*p == close) return p + 1;
        for (;;) {
            if (close == '}') {
                if (*p != '"' || !(p = skip_value(p))) return NULL;
                p = ws(p);
                if (*p++ != ':') return NULL;
            }
            if (!(p = skip_value(p))) return NULL;
            p = ws(p);
            if (*p == close) return p + 1;
            if (*p != ',') return NULL;
            p = ws(p + 1);
        }
    }
    if (!strncmp(p, "true", 4) || !strncmp(p, "null", 4)) return p + 4;
    if (!strncmp(p, "false", 5)) return p + 5;
    char *end;
    strtod(p, &end);
    return end == p ? NULL : end;
}

static int is_object(const char *json) {
    const char *p = ws(json);
    return *p == '{' && (p = skip_value(p)) && *ws(p) == '\0';
}

/* The value of a member of a checked object, or NULL when it has none of that name. */
static const char *member(const char *obj, const char *key) {
    size_t n = strlen(key);
    for (const char *p = ws(ws(obj) + 1); *p == '"';) {
        const char *name = p + 1, *end = skip_value(p);
        p = ws(ws(end) + 1);
        if ((size_t)(end - 1 - name) == n && !strncmp(name, key, n)) return p;
        p = ws(skip_value(p));
        if (*p != ',') break;
        p = ws(p + 1);
    }
    return NULL;
}

/* Copies s with '"' and '\' escaped, for a JSON string. */
static void escape(const char *s, char *out, size_t size) {
    size_t i = 0;
    for (; *s && i + 2 < size; s++) {
        if (*s == '"' || *s == '\\') out[i++] = '\\';
        out[i++] = *s;
    }
    out[i] = '\0';
}

/* ---- Core ---- */

JNIEXPORT jint JNICALL Java_com_jalvirix_app_RustCore_nativeInit(JNIEnv *env, jclass cls, jstring dir) {
    const char *path = (*env)->GetStringUTFChars(env, dir, NULL);
    struct stat st;
    int rc = 0;
    if (stat(path, &st) != 0) {
        rc = fail(-1, "data dir %s: %s", path, strerror(errno));
    } else if (!S_ISDIR(st.st_mode)) {
        rc = fail(-2, "data dir %s is not a directory", path);
    } else {
        snprintf(data_dir, sizeof data_dir, "%s", path);
        initialized = 1;
    }
    (*env)->ReleaseStringUTFChars(env, dir, path);
    log_call("nativeInit -> %d", rc);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_jalvirix_app_RustCore_nativeStart(JNIEnv *env, jclass cls, jstring config) {
    log_call("nativeStart");
    if (!initialized) return fail(-1, "core not initialized");
    const char *json = (*env)->GetStringUTFChars(env, config, NULL);
    int ok = is_object(json);
    (*env)->ReleaseStringUTFChars(env, config, json);
    if (!ok) return fail(-2, "config is not a JSON object");
    if (!running) upload_bytes = download_bytes = 0;
    running = 1;
    return 0;
}

static void tun_stop(void) {
    if (tun_fd < 0) return;
    tun_active = 0;
    pthread_join(tun_thread, NULL);
    tun_fd = -1;
}

JNIEXPORT jint JNICALL Java_com_jalvirix_app_RustCore_nativeStop(JNIEnv *env, jclass cls) {
    log_call("nativeStop");
    if (!running) return fail(-1, "core not running");
    tun_stop();
    running = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_jalvirix_app_RustCore_nativeIsRunning(JNIEnv *env, jclass cls) {
    log_call("nativeIsRunning");
    return running;
}

JNIEXPORT jlong JNICALL Java_com_jalvirix_app_RustCore_nativeQueryUpload(JNIEnv *env, jclass cls) {
    log_call("nativeQueryUpload");
    return __atomic_load_n(&upload_bytes, __ATOMIC_RELAXED);
}

JNIEXPORT jlong JNICALL Java_com_jalvirix_app_RustCore_nativeQueryDownload(JNIEnv *env, jclass cls) {
    log_call("nativeQueryDownload");
    return __atomic_load_n(&download_bytes, __ATOMIC_RELAXED);
}

JNIEXPORT jstring JNICALL Java_com_jalvirix_app_RustCore_nativeLastError(JNIEnv *env, jclass cls) {
    log_call("nativeLastError");
    return last_error[0] ? (*env)->NewStringUTF(env, last_error) : NULL;
}

JNIEXPORT jint JNICALL Java_com_jalvirix_app_RustCore_nativeSetFileLogEnabled(JNIEnv *env, jclass cls, jint enabled) {
    if (!initialized) return fail(-1, "core not initialized");
    file_log = enabled != 0;
    log_call("nativeSetFileLogEnabled(%d)", enabled);
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_jalvirix_app_RustCore_nativeRuntimeStatus(JNIEnv *env, jclass cls) {
    log_call("nativeRuntimeStatus");
    char dir[2 * sizeof data_dir], out[sizeof dir + 256];
    escape(data_dir, dir, sizeof dir);
    snprintf(out, sizeof out,
             "{\"running\":%s,\"data_dir\":\"%s\",\"upload\":%lld,\"download\":%lld,\"tun_attached\":%s}",
             running ? "true" : "false", dir, __atomic_load_n(&upload_bytes, __ATOMIC_RELAXED),
             __atomic_load_n(&download_bytes, __ATOMIC_RELAXED), tun_fd >= 0 ? "true" : "false");
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL Java_com_jalvirix_app_RustCore_nativeCapabilities(JNIEnv *env, jclass cls) {
    log_call("nativeCapabilities");
    return (*env)->NewStringUTF(env,
        "{\"stand_in\":true,\"tun\":\"echo\",\"latency\":\"tcp_connect\",\"latency_ex\":true,"
        "\"hydra\":\"round_robin\",\"file_log\":true}");
}

/* ---- TUN: each packet read is written back, in place of the replies a relay delivers ---- */

static void *tun_loop(void *arg) {
    char buf[65536];
    while (tun_active) {
        struct pollfd pfd = {tun_fd, POLLIN, 0};
        if (poll(&pfd, 1, 100) <= 0) continue;
        ssize_t n = read(tun_fd, buf, sizeof buf);
        if (n <= 0) break;
        __atomic_add_fetch(&upload_bytes, n, __ATOMIC_RELAXED);
        ssize_t written = write(tun_fd, buf, n);
        if (written > 0) __atomic_add_fetch(&download_bytes, written, __ATOMIC_RELAXED);
    }
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_jalvirix_app_RustCore_nativeTunStartWithFd(JNIEnv *env, jclass cls, jint fd) {
    log_call("nativeTunStartWithFd(%d)", fd);
    if (!running) return fail(-2, "core not running");
    if (fcntl(fd, F_GETFD) == -1) return fail(-3, "TUN fd %d: %s", fd, strerror(errno));
    tun_stop();
    tun_fd = fd;
    tun_active = 1;
    pthread_create(&tun_thread, NULL, tun_loop, NULL);
    return 0;
}

JNIEXPORT void JNICALL Java_com_jalvirix_app_RustCore_nativeTunStop(JNIEnv *env, jclass cls) {
    log_call("nativeTunStop");
    tun_stop();
}

/* ---- Latency ---- */

/* Reads server and server_port of an outbound; 0 when either is missing. */
static int outbound_target(JNIEnv *env, jstring outbound, char *host, size_t size, int *port) {
    const char *json = (*env)->GetStringUTFChars(env, outbound, NULL);
    const char *server = NULL, *server_port = NULL;
    if (is_object(json)) {
        server = member(json, "server");
        server_port = member(json, "server_port");
    }
    int ok = 0;
    if (server && *server == '"' && server_port) {
        size_t len = skip_value(server) - server - 2;
        char *end;
        long value = strtol(server_port, &end, 10);
        if (len > 0 && len < size && end != server_port && value > 0 && value <= 65535) {
            memcpy(host, server + 1, len);
            host[len] = '\0';
            *port = (int)value;
            ok = 1;
        }
    }
    (*env)->ReleaseStringUTFChars(env, outbound, json);
    return ok ? 0 : fail(LAT_BAD_OUTBOUND, "outbound has no server and server_port");
}

/*
 * One TCP connect to host:port. The socket goes to RustCore.protectSocket first, as the real core
 * does, whatever the answer. The connect time in ms, or a negative code.
 */
static jlong connect_ms(JNIEnv *env, jclass cls, const char *host, int port, int timeout_ms) {
    char service[8];
    snprintf(service, sizeof service, "%d", port);
    struct addrinfo hints = {0}, *ai;
    hints.ai_socktype = SOCK_STREAM;
    int rc = getaddrinfo(host, service, &hints, &ai);
    if (rc != 0) return fail(LAT_FAILED, "cannot resolve %s: %s", host, gai_strerror(rc));
    int fd = socket(ai->ai_family, SOCK_STREAM | SOCK_NONBLOCK | SOCK_CLOEXEC, 0);
    if (fd < 0) {
        freeaddrinfo(ai);
        return fail(LAT_FAILED, "socket: %s", strerror(errno));
    }
    jmethodID protect = (*env)->GetStaticMethodID(env, cls, "protectSocket", "(I)I");
    (*env)->CallStaticIntMethod(env, cls, protect, fd);

    long long start = now_ms();
    int err = connect(fd, ai->ai_addr, ai->ai_addrlen) == 0 ? 0 : errno;
    freeaddrinfo(ai);
    if (err == EINPROGRESS) {
        struct pollfd pfd = {fd, POLLOUT, 0};
        if (poll(&pfd, 1, timeout_ms) <= 0) {
            close(fd);
            return fail(LAT_TIMEOUT, "connect to %s:%d timed out after %d ms", host, port, timeout_ms);
        }
        socklen_t len = sizeof err;
        getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len);
    }
    long long elapsed = now_ms() - start;
    close(fd);
    if (err == ECONNREFUSED) return fail(LAT_REFUSED, "connection to %s:%d refused", host, port);
    if (err != 0) return fail(LAT_FAILED, "connect to %s:%d: %s", host, port, strerror(err));
    return elapsed;
}

JNIEXPORT jlong JNICALL Java_com_jalvirix_app_RustCore_nativeTestNodeLatency(JNIEnv *env, jclass cls, jstring outbound, jint timeout_ms) {
    log_call("nativeTestNodeLatency");
    char host[256];
    int port;
    int rc = outbound_target(env, outbound, host, sizeof host, &port);
    return rc < 0 ? rc : connect_ms(env, cls, host, port, timeout_ms);
}

/* The shape of RustCore.buildLegacyLatencyResult, with a warm connect after the cold one. */
JNIEXPORT jstring JNICALL Java_com_jalvirix_app_RustCore_nativeTestNodeLatencyEx(JNIEnv *env, jclass cls, jstring outbound, jint timeout_ms) {
    log_call("nativeTestNodeLatencyEx");
    char host[256], target[300] = "null", warm_text[24] = "null", out[512];
    int port;
    jlong cold = outbound_target(env, outbound, host, sizeof host, &port), warm = -1;
    if (cold == 0) {
        snprintf(target, sizeof target, "\"%s:%d\"", host, port);
        cold = connect_ms(env, cls, host, port, timeout_ms);
        if (cold >= 0) {
            warm = connect_ms(env, cls, host, port, timeout_ms);
            snprintf(warm_text, sizeof warm_text, "%lld", (long long)warm);
        }
    }
    jlong returned = warm >= 0 ? warm : cold;
    snprintf(out, sizeof out,
             "{\"ok\":%s,\"returned_ms\":%lld,\"cold_ms\":%lld,\"warm_ms\":%s,\"target\":%s,"
             "\"target_label\":null,\"used_fallback_target\":false,\"used_cold_fallback\":%s}",
             returned >= 0 ? "true" : "false", (long long)returned, (long long)cold, warm_text, target,
             warm >= 0 ? "false" : "true");
    return (*env)->NewStringUTF(env, out);
}

/* ---- Hydra: a subscription's outbounds, switched round-robin ---- */

JNIEXPORT jint JNICALL Java_com_jalvirix_app_RustCore_nativeHydraSubscribe(JNIEnv *env, jclass cls, jstring subscription) {
    log_call("nativeHydraSubscribe");
    const char *json = (*env)->GetStringUTFChars(env, subscription, NULL);
    const char *list = is_object(json) ? member(json, "outbounds") : NULL;
    int rc;
    if (!list || *list != '[') {
        rc = fail(-2, "subscription is not a JSON object with an outbounds list");
    } else {
        for (int i = 0; i < outbound_count; i++) free(outbounds[i]);
        outbound_count = 0;
        for (const char *p = ws(list + 1); *p != ']'; p = ws(p)) {
            const char *end = skip_value(p);
            outbounds = realloc(outbounds, (outbound_count + 1) * sizeof *outbounds);
            outbounds[outbound_count++] = strndup(p, end - p);
            p = ws(end);
            if (*p == ',') p++;
        }
        current = outbound_count > 0 ? 0 : -1;
        switches = 0;
        rc = outbound_count;
    }
    (*env)->ReleaseStringUTFChars(env, subscription, json);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_jalvirix_app_RustCore_nativeHydraSwitch(JNIEnv *env, jclass cls) {
    log_call("nativeHydraSwitch");
    if (outbound_count == 0) return fail(-1, "no subscribed outbounds to switch to");
    current = (current + 1) % outbound_count;
    switches++;
    return current;
}

JNIEXPORT jstring JNICALL Java_com_jalvirix_app_RustCore_nativeHydraStatus(JNIEnv *env, jclass cls) {
    log_call("nativeHydraStatus");
    const char *outbound = current >= 0 ? outbounds[current] : "null";
    size_t size = strlen(outbound) + 128;
    char *out = malloc(size);
    snprintf(out, size, "{\"count\":%d,\"current\":%d,\"switches\":%d,\"outbound\":%s}",
             outbound_count, current, switches, outbound);
    jstring status = (*env)->NewStringUTF(env, out);
    free(out);
    return status;
}

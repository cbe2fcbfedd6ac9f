/*
 * Stand-in for the native library telec_fbx that fr.eltaren.teleclib.TelecHid loads: the real one
 * drives a TV box, a device that can't be had here. This one talks to the device over plain TCP,
 * one text line at a time:
 * - nConnect reports 1 (connecting), connects to mHostname:mPort (3 when that fails), writes
 *   "appName <mAppName>" so that the box can show its remote, reports 2 (connected) once the
 *   device answers with one line, then blocks until the device closes (4, dropped) or nDisconnect
 *   is called (0, idle), and returns;
 * - nDisconnect ends a pending or open connection, so that nConnect returns (reporting 0);
 * - send* and set*Enabled write "<call> <value>" to the device while connected.
 */
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define STATUS_IDLE 0
#define STATUS_CONNECTING 1
#define STATUS_CONNECTED 2
#define STATUS_FAILED 3
#define STATUS_DROPPED 4

/* One per TelecHid object, kept in its native_ctx_ptr field. */
struct telec_ctx {
    pthread_mutex_t lock;
    int fd;          /* the device's socket, -1 when none */
    int connected;   /* the device has answered */
    int active;      /* nConnect is running */
    int wake[2];     /* nDisconnect writes to wake[1] to end nConnect */
};

static pthread_mutex_t ctx_lock = PTHREAD_MUTEX_INITIALIZER;

static struct telec_ctx *get_ctx(JNIEnv *env, jobject thiz) {
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "native_ctx_ptr", "J");
    pthread_mutex_lock(&ctx_lock);
    struct telec_ctx *ctx = (struct telec_ctx *) (intptr_t) (*env)->GetLongField(env, thiz, field);
    if (ctx == NULL) {
        ctx = calloc(1, sizeof(*ctx));
        pthread_mutex_init(&ctx->lock, NULL);
        ctx->fd = -1;
        if (pipe(ctx->wake) != 0) {
            ctx->wake[0] = ctx->wake[1] = -1;
        }
        (*env)->SetLongField(env, thiz, field, (jlong) (intptr_t) ctx);
    }
    pthread_mutex_unlock(&ctx_lock);
    return ctx;
}

static void report(JNIEnv *env, jobject thiz, int status) {
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "onConnectionStatus", "(I)V");
    (*env)->CallVoidMethod(env, thiz, method, status);
}

/* Waits for a connect in progress: 1 once it is done, 0 when it failed, -1 on nDisconnect. */
static int wait_connected(struct telec_ctx *ctx, int fd) {
    struct pollfd fds[2] = {{fd, POLLOUT, 0}, {ctx->wake[0], POLLIN, 0}};
    int error = 0;
    socklen_t length = sizeof(error);
    while (poll(fds, 2, -1) < 0) {
    }
    if (fds[1].revents & POLLIN) {
        return -1;
    }
    return getsockopt(fd, SOL_SOCKET, SO_ERROR, &error, &length) == 0 && error == 0;
}

/* Connects to host:port, trying each address in turn: the socket, -1 when none accepts, or -2 when
 * nDisconnect came first. */
static int open_connection(struct telec_ctx *ctx, const char *host, int port) {
    char service[16];
    struct addrinfo hints, *addresses, *address;
    int fd = -1;
    int done = 0;

    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof(service), "%d", port);
    if (getaddrinfo(host, service, &hints, &addresses) != 0) {
        return -1;
    }
    for (address = addresses; address != NULL && done == 0; address = address->ai_next) {
        fd = socket(address->ai_family, address->ai_socktype, address->ai_protocol);
        if (fd < 0) {
            continue;
        }
        fcntl(fd, F_SETFL, O_NONBLOCK);
        if (connect(fd, address->ai_addr, address->ai_addrlen) == 0) {
            done = 1;
        } else if (errno == EINPROGRESS) {
            done = wait_connected(ctx, fd);
        }
        if (done != 1) {
            close(fd);
            fd = done < 0 ? -2 : -1;
        }
    }
    freeaddrinfo(addresses);
    if (fd >= 0) {
        fcntl(fd, F_SETFL, 0);
    }
    return fd;
}

/* Waits for the device to send something: 1 when it has, 0 when it closed, -1 on nDisconnect. */
static int wait_for_device(struct telec_ctx *ctx, char *byte) {
    struct pollfd fds[2] = {{ctx->fd, POLLIN, 0}, {ctx->wake[0], POLLIN, 0}};
    while (poll(fds, 2, -1) < 0) {
    }
    if (fds[1].revents & POLLIN) {
        return -1;
    }
    return read(ctx->fd, byte, 1) == 1 ? 1 : 0;
}

JNIEXPORT void JNICALL Java_fr_eltaren_teleclib_TelecHid_nConnect(JNIEnv *env, jobject thiz) {
    struct telec_ctx *ctx = get_ctx(env, thiz);
    jclass clazz = (*env)->GetObjectClass(env, thiz);
    jstring hostname = (*env)->GetObjectField(env, thiz, (*env)->GetFieldID(env, clazz, "mHostname", "Ljava/lang/String;"));
    int port = (*env)->GetIntField(env, thiz, (*env)->GetFieldID(env, clazz, "mPort", "I"));
    jstring appName = (*env)->GetObjectField(env, thiz, (*env)->GetFieldID(env, clazz, "mAppName", "Ljava/lang/String;"));
    char byte;
    int status;

    pthread_mutex_lock(&ctx->lock);
    ctx->active = 1;
    /* A disconnect from an earlier session must not end this one. */
    struct pollfd stale = {ctx->wake[0], POLLIN, 0};
    while (poll(&stale, 1, 0) > 0 && read(ctx->wake[0], &byte, 1) == 1) {
    }
    pthread_mutex_unlock(&ctx->lock);

    report(env, thiz, STATUS_CONNECTING);

    const char *host = hostname != NULL ? (*env)->GetStringUTFChars(env, hostname, NULL) : NULL;
    int fd = host != NULL ? open_connection(ctx, host, port) : -1;
    if (host != NULL) {
        (*env)->ReleaseStringUTFChars(env, hostname, host);
    }
    if (fd < 0) {
        pthread_mutex_lock(&ctx->lock);
        ctx->active = 0;
        pthread_mutex_unlock(&ctx->lock);
        report(env, thiz, fd == -2 ? STATUS_IDLE : STATUS_FAILED);
        return;
    }
    pthread_mutex_lock(&ctx->lock);
    ctx->fd = fd;
    pthread_mutex_unlock(&ctx->lock);

    const char *name = appName != NULL ? (*env)->GetStringUTFChars(env, appName, NULL) : NULL;
    if (dprintf(fd, "appName %s\n", name != NULL ? name : "") < 0) {
        perror("telec_fbx: write");
    }
    if (name != NULL) {
        (*env)->ReleaseStringUTFChars(env, appName, name);
    }

    /* The device accepts the remote by answering with one line. */
    while ((status = wait_for_device(ctx, &byte)) == 1 && byte != '\n') {
    }
    if (status == 1) {
        pthread_mutex_lock(&ctx->lock);
        ctx->connected = 1;
        pthread_mutex_unlock(&ctx->lock);
        report(env, thiz, STATUS_CONNECTED);
        while ((status = wait_for_device(ctx, &byte)) == 1) {
        }
    }

    pthread_mutex_lock(&ctx->lock);
    ctx->connected = 0;
    ctx->active = 0;
    ctx->fd = -1;
    close(fd);
    pthread_mutex_unlock(&ctx->lock);
    report(env, thiz, status == 0 ? STATUS_DROPPED : STATUS_IDLE);
}

JNIEXPORT void JNICALL Java_fr_eltaren_teleclib_TelecHid_nDisconnect(JNIEnv *env, jobject thiz) {
    struct telec_ctx *ctx = get_ctx(env, thiz);
    pthread_mutex_lock(&ctx->lock);
    if (ctx->active && write(ctx->wake[1], "x", 1) != 1) {
        perror("telec_fbx: nDisconnect");
    }
    pthread_mutex_unlock(&ctx->lock);
}

static void send_line(JNIEnv *env, jobject thiz, const char *call, int value) {
    struct telec_ctx *ctx = get_ctx(env, thiz);
    char line[64];
    int length = snprintf(line, sizeof(line), "%s %d\n", call, value);
    pthread_mutex_lock(&ctx->lock);
    if (ctx->connected && write(ctx->fd, line, length) != length) {
        perror("telec_fbx: write");
    }
    pthread_mutex_unlock(&ctx->lock);
}

JNIEXPORT void JNICALL Java_fr_eltaren_teleclib_TelecHid_sendTelecKeycode(JNIEnv *env, jobject thiz, jint keycode) {
    send_line(env, thiz, "sendTelecKeycode", keycode);
}

JNIEXPORT void JNICALL Java_fr_eltaren_teleclib_TelecHid_sendTelecKey(JNIEnv *env, jobject thiz, jint key) {
    send_line(env, thiz, "sendTelecKey", key);
}

JNIEXPORT void JNICALL Java_fr_eltaren_teleclib_TelecHid_sendDesktopKey(JNIEnv *env, jobject thiz, jint key) {
    send_line(env, thiz, "sendDesktopKey", key);
}

JNIEXPORT void JNICALL Java_fr_eltaren_teleclib_TelecHid_setTelecEnabled(JNIEnv *env, jobject thiz, jboolean enable) {
    send_line(env, thiz, "setTelecEnabled", enable);
}

JNIEXPORT void JNICALL Java_fr_eltaren_teleclib_TelecHid_setKeyboardEnabled(JNIEnv *env, jobject thiz, jboolean enable) {
    send_line(env, thiz, "setKeyboardEnabled", enable);
}

JNIEXPORT void JNICALL Java_fr_eltaren_teleclib_TelecHid_setMouseEnabled(JNIEnv *env, jobject thiz, jboolean enable) {
    send_line(env, thiz, "setMouseEnabled", enable);
}

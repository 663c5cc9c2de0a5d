/* Stands in for libwmtnetjni: the natives of com.privaria.cloud.STCPClient, a TCP client whose frames are a 4-byte big-endian length and UTF-8 text. */
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define STCP_CLOSED 0
#define STCP_CONNECTING 1
#define STCP_CONNECTED 2
#define STCP_NETWORK_ERR 5
#define KEEPALIVE 6

#define MAX_ADDRESSES 16
#define MAX_FRAME (16 * 1024 * 1024)
#define CONNECT_TIMEOUT_MS 3000
#define KEEPALIVE_MS 20000
#define RETRY_MS 2000

struct address {
    char host[256];
    int port;
    int ap;
};

struct conn {
    JavaVM *vm;
    jobject client;
    jmethodID onConnEvent;
    jmethodID onPackageArrived;
    pthread_mutex_t lock;
    pthread_mutex_t send_lock;
    pthread_cond_t wake;
    struct address addresses[MAX_ADDRESSES];
    int count;
    int started;
    int generation;
    int threads;
    int destroyed;
    int fd;
    int ap;
    char key[33];
};

/* The client created last, until it is destroyed. */
static pthread_mutex_t newest_lock = PTHREAD_MUTEX_INITIALIZER;
static struct conn *newest;

struct run_arg {
    struct conn *c;
    int generation;
};

static struct conn *get_conn(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID field = (*env)->GetFieldID(env, cls, "mConn", "J");
    return (struct conn *) (intptr_t) (*env)->GetLongField(env, thiz, field);
}

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static int alive(struct conn *c, int generation) {
    pthread_mutex_lock(&c->lock);
    int result = c->started && c->generation == generation;
    pthread_mutex_unlock(&c->lock);
    return result;
}

/* Waits ms or until stop(). */
static void pause_ms(struct conn *c, int generation, int ms) {
    struct timespec until;
    clock_gettime(CLOCK_MONOTONIC, &until);
    until.tv_sec += ms / 1000;
    until.tv_nsec += (ms % 1000) * 1000000L;
    if (until.tv_nsec >= 1000000000L) {
        until.tv_sec++;
        until.tv_nsec -= 1000000000L;
    }
    pthread_mutex_lock(&c->lock);
    while (c->started && c->generation == generation
            && pthread_cond_timedwait(&c->wake, &c->lock, &until) != ETIMEDOUT) {
    }
    pthread_mutex_unlock(&c->lock);
}

static void check_exception(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void event(JNIEnv *env, struct conn *c, int generation, int connEvent, int err) {
    if (!alive(c, generation)) {
        return;
    }
    (*env)->CallVoidMethod(env, c->client, c->onConnEvent, connEvent, err);
    check_exception(env);
}

static void deliver(JNIEnv *env, struct conn *c, const char *text, int length) {
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) text);
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/lang/String;)V");
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    jstring json = (*env)->NewObject(env, stringClass, init, bytes, charset);
    if (json != NULL) {
        (*env)->CallVoidMethod(env, c->client, c->onPackageArrived, json, length);
    }
    check_exception(env);
    (*env)->DeleteLocalRef(env, json);
    (*env)->DeleteLocalRef(env, charset);
    (*env)->DeleteLocalRef(env, stringClass);
    (*env)->DeleteLocalRef(env, bytes);
}

/* Connects with a timeout, giving up early on stop(); -1 on failure. */
static int connect_to(struct conn *c, int generation, const char *host, int port) {
    struct addrinfo hints, *list, *ai;
    char service[16];
    int fd = -1;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    hints.ai_flags = AI_NUMERICSERV;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(host, service, &hints, &list) != 0) {
        return -1;
    }
    for (ai = list; ai != NULL && fd < 0; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype | SOCK_CLOEXEC, ai->ai_protocol);
        if (fd < 0) {
            continue;
        }
        int flags = fcntl(fd, F_GETFL);
        fcntl(fd, F_SETFL, flags | O_NONBLOCK);
        int result = connect(fd, ai->ai_addr, ai->ai_addrlen);
        if (result < 0 && errno == EINPROGRESS) {
            long long deadline = now_ms() + CONNECT_TIMEOUT_MS;
            struct pollfd p = {fd, POLLOUT, 0};
            int ready = 0;
            while (!ready && now_ms() < deadline && alive(c, generation)) {
                ready = poll(&p, 1, 100);
                if (ready < 0 && errno == EINTR) {
                    ready = 0;
                }
            }
            int error = 0;
            socklen_t size = sizeof error;
            if (ready > 0 && getsockopt(fd, SOL_SOCKET, SO_ERROR, &error, &size) == 0 && error == 0) {
                result = 0;
            }
        }
        if (result == 0) {
            fcntl(fd, F_SETFL, flags);
            int one = 1;
            setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
        } else {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(list);
    return fd;
}

static int read_full(int fd, void *buffer, size_t size) {
    size_t done = 0;
    while (done < size) {
        ssize_t n = recv(fd, (char *) buffer + done, size - done, 0);
        if (n < 0 && errno == EINTR) {
            continue;
        }
        if (n <= 0) {
            return -1;
        }
        done += n;
    }
    return 0;
}

static void make_key(char *key) {
    unsigned char bytes[16];
    FILE *random = fopen("/dev/urandom", "rb");
    if (random == NULL || fread(bytes, 1, sizeof bytes, random) != sizeof bytes) {
        for (size_t i = 0; i < sizeof bytes; i++) {
            bytes[i] = (unsigned char) rand();
        }
    }
    if (random != NULL) {
        fclose(random);
    }
    for (size_t i = 0; i < sizeof bytes; i++) {
        sprintf(key + 2 * i, "%02x", bytes[i]);
    }
}

/* Reads frames until the connection drops or stop() is called. */
static void receive(JNIEnv *env, struct conn *c, int generation, int fd) {
    long long keepalive = now_ms() + KEEPALIVE_MS;
    while (alive(c, generation)) {
        struct pollfd p = {fd, POLLIN, 0};
        int ready = poll(&p, 1, 500);
        if (ready < 0 && errno != EINTR) {
            return;
        }
        if (now_ms() >= keepalive) {
            keepalive = now_ms() + KEEPALIVE_MS;
            event(env, c, generation, KEEPALIVE, 0);
        }
        if (ready <= 0) {
            continue;
        }
        unsigned char head[4];
        if (read_full(fd, head, 4) < 0) {
            return;
        }
        uint32_t length = (uint32_t) head[0] << 24 | head[1] << 16 | head[2] << 8 | head[3];
        if (length > MAX_FRAME) {
            return;
        }
        char *text = malloc(length + 1);
        if (text == NULL || read_full(fd, text, length) < 0) {
            free(text);
            return;
        }
        if (alive(c, generation)) {
            deliver(env, c, text, (int) length);
        }
        free(text);
    }
}

static void *run(void *argument) {
    struct run_arg *arg = argument;
    struct conn *c = arg->c;
    int generation = arg->generation;
    JavaVM *vm = c->vm;
    free(arg);
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);

    while (alive(c, generation)) {
        event(env, c, generation, STCP_CONNECTING, 0);
        struct address addresses[MAX_ADDRESSES];
        pthread_mutex_lock(&c->lock);
        int count = c->count;
        memcpy(addresses, c->addresses, sizeof addresses);
        pthread_mutex_unlock(&c->lock);

        int fd = -1, ap = 0;
        for (int i = 0; i < count && fd < 0 && alive(c, generation); i++) {
            fd = connect_to(c, generation, addresses[i].host, addresses[i].port);
            ap = addresses[i].ap;
        }
        if (fd < 0) {
            event(env, c, generation, STCP_NETWORK_ERR, 0);
            pause_ms(c, generation, RETRY_MS);
            continue;
        }

        pthread_mutex_lock(&c->lock);
        if (!c->started || c->generation != generation) {
            pthread_mutex_unlock(&c->lock);
            close(fd);
            break;
        }
        c->fd = fd;
        c->ap = ap;
        make_key(c->key);
        pthread_mutex_unlock(&c->lock);
        event(env, c, generation, STCP_CONNECTED, 0);

        receive(env, c, generation, fd);

        pthread_mutex_lock(&c->send_lock);
        pthread_mutex_lock(&c->lock);
        if (c->fd == fd) {
            c->fd = -1;
            c->ap = 0;
        }
        pthread_mutex_unlock(&c->lock);
        close(fd);
        pthread_mutex_unlock(&c->send_lock);
        event(env, c, generation, STCP_CLOSED, 0);
        pause_ms(c, generation, RETRY_MS);
    }

    pthread_mutex_lock(&c->lock);
    int last = --c->threads == 0 && c->destroyed;
    pthread_mutex_unlock(&c->lock);
    if (last) {
        (*env)->DeleteGlobalRef(env, c->client);
        free(c);
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* The AP box's address is the one STCPServerConn adds, read from the same system properties. */
static int is_ap_address(JNIEnv *env, const char *host, int port) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring name = (*env)->NewStringUTF(env, "veyes.apserver");
    jstring fallback = (*env)->NewStringUTF(env, "192.168.35.1");
    jstring value = (*env)->CallStaticObjectMethod(env, system, getProperty, name, fallback);
    jclass integer = (*env)->FindClass(env, "java/lang/Integer");
    jmethodID getInteger = (*env)->GetStaticMethodID(env, integer, "getInteger",
            "(Ljava/lang/String;I)Ljava/lang/Integer;");
    jstring portName = (*env)->NewStringUTF(env, "veyes.apserver.port");
    jobject apPort = (*env)->CallStaticObjectMethod(env, integer, getInteger, portName, 8000);
    jmethodID intValue = (*env)->GetMethodID(env, integer, "intValue", "()I");
    const char *apHost = (*env)->GetStringUTFChars(env, value, NULL);
    int result = strcmp(host, apHost) == 0 && port == (*env)->CallIntMethod(env, apPort, intValue);
    (*env)->ReleaseStringUTFChars(env, value, apHost);
    return result;
}

JNIEXPORT jlong JNICALL Java_com_privaria_cloud_STCPClient_create(JNIEnv *env, jobject thiz) {
    struct conn *c = calloc(1, sizeof *c);
    (*env)->GetJavaVM(env, &c->vm);
    c->client = (*env)->NewGlobalRef(env, thiz);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    c->onConnEvent = (*env)->GetMethodID(env, cls, "onConnEvent", "(II)V");
    c->onPackageArrived = (*env)->GetMethodID(env, cls, "onPackageArrived", "(Ljava/lang/String;I)V");
    pthread_mutex_init(&c->lock, NULL);
    pthread_mutex_init(&c->send_lock, NULL);
    pthread_condattr_t attributes;
    pthread_condattr_init(&attributes);
    pthread_condattr_setclock(&attributes, CLOCK_MONOTONIC);
    pthread_cond_init(&c->wake, &attributes);
    pthread_condattr_destroy(&attributes);
    c->fd = -1;
    pthread_mutex_lock(&newest_lock);
    newest = c;
    pthread_mutex_unlock(&newest_lock);
    jlong id = (jlong) (intptr_t) c;
    (*env)->SetLongField(env, thiz, (*env)->GetFieldID(env, cls, "mConn", "J"), id);
    return id;
}

JNIEXPORT void JNICALL Java_com_privaria_cloud_STCPClient_stop(JNIEnv *env, jobject thiz) {
    struct conn *c = get_conn(env, thiz);
    if (c == NULL) {
        return;
    }
    pthread_mutex_lock(&c->lock);
    c->started = 0;
    if (c->fd >= 0) {
        shutdown(c->fd, SHUT_RDWR);
        c->fd = -1;
        c->ap = 0;
    }
    pthread_cond_broadcast(&c->wake);
    pthread_mutex_unlock(&c->lock);
}

JNIEXPORT void JNICALL Java_com_privaria_cloud_STCPClient_start(JNIEnv *env, jobject thiz) {
    struct conn *c = get_conn(env, thiz);
    if (c == NULL) {
        return;
    }
    pthread_mutex_lock(&c->lock);
    if (!c->started) {
        struct run_arg *arg = malloc(sizeof *arg);
        pthread_t thread;
        c->started = 1;
        arg->c = c;
        arg->generation = ++c->generation;
        if (pthread_create(&thread, NULL, run, arg) == 0) {
            pthread_detach(thread);
            c->threads++;
        } else {
            free(arg);
            c->started = 0;
        }
    }
    pthread_mutex_unlock(&c->lock);
}

/* The thread that ends last frees the state. */
JNIEXPORT void JNICALL Java_com_privaria_cloud_STCPClient_destroy(JNIEnv *env, jobject thiz) {
    struct conn *c = get_conn(env, thiz);
    if (c == NULL) {
        return;
    }
    Java_com_privaria_cloud_STCPClient_stop(env, thiz);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    (*env)->SetLongField(env, thiz, (*env)->GetFieldID(env, cls, "mConn", "J"), 0);
    pthread_mutex_lock(&newest_lock);
    if (newest == c) {
        newest = NULL;
    }
    pthread_mutex_unlock(&newest_lock);
    pthread_mutex_lock(&c->lock);
    c->destroyed = 1;
    int last = c->threads == 0;
    pthread_mutex_unlock(&c->lock);
    if (last) {
        (*env)->DeleteGlobalRef(env, c->client);
        free(c);
    }
}

JNIEXPORT void JNICALL Java_com_privaria_cloud_STCPClient_clearServerAddress(JNIEnv *env, jobject thiz) {
    struct conn *c = get_conn(env, thiz);
    if (c == NULL) {
        return;
    }
    pthread_mutex_lock(&c->lock);
    c->count = 0;
    pthread_mutex_unlock(&c->lock);
}

JNIEXPORT void JNICALL Java_com_privaria_cloud_STCPClient_addServerAddress(JNIEnv *env, jobject thiz,
        jstring host, jint port) {
    struct conn *c = get_conn(env, thiz);
    if (c == NULL || host == NULL) {
        return;
    }
    const char *text = (*env)->GetStringUTFChars(env, host, NULL);
    int ap = is_ap_address(env, text, port);
    check_exception(env);
    pthread_mutex_lock(&c->lock);
    if (c->count < MAX_ADDRESSES && strlen(text) < sizeof c->addresses[0].host) {
        struct address *address = &c->addresses[c->count++];
        strcpy(address->host, text);
        address->port = port;
        address->ap = ap;
    }
    pthread_mutex_unlock(&c->lock);
    (*env)->ReleaseStringUTFChars(env, host, text);
}

/* A literal address comes back as it is, a name as its first resolved address; null on failure. */
JNIEXPORT jstring JNICALL Java_com_privaria_cloud_STCPClient_getHostIP(JNIEnv *env, jobject thiz, jstring host) {
    if (host == NULL) {
        return NULL;
    }
    const char *text = (*env)->GetStringUTFChars(env, host, NULL);
    char ip[INET6_ADDRSTRLEN] = "";
    unsigned char literal[sizeof(struct in6_addr)];
    struct addrinfo hints, *list;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (inet_pton(AF_INET, text, literal) == 1 || inet_pton(AF_INET6, text, literal) == 1) {
        snprintf(ip, sizeof ip, "%s", text);
    } else if (text[0] != '\0' && getaddrinfo(text, NULL, &hints, &list) == 0) {
        void *address = list->ai_family == AF_INET
                ? (void *) &((struct sockaddr_in *) list->ai_addr)->sin_addr
                : (void *) &((struct sockaddr_in6 *) list->ai_addr)->sin6_addr;
        inet_ntop(list->ai_family, address, ip, sizeof ip);
        freeaddrinfo(list);
    }
    (*env)->ReleaseStringUTFChars(env, host, text);
    return ip[0] == '\0' ? NULL : (*env)->NewStringUTF(env, ip);
}

JNIEXPORT jboolean JNICALL Java_com_privaria_cloud_STCPClient_isConnected(JNIEnv *env, jobject thiz) {
    struct conn *c = get_conn(env, thiz);
    if (c == NULL) {
        return JNI_FALSE;
    }
    pthread_mutex_lock(&c->lock);
    jboolean result = c->fd >= 0;
    pthread_mutex_unlock(&c->lock);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_privaria_cloud_STCPClient_isApMode(JNIEnv *env, jobject thiz) {
    struct conn *c = get_conn(env, thiz);
    if (c == NULL) {
        return JNI_FALSE;
    }
    pthread_mutex_lock(&c->lock);
    jboolean result = c->fd >= 0 && c->ap;
    pthread_mutex_unlock(&c->lock);
    return result;
}

/* Sends one frame; returns the bytes of text sent, or -1. */
static int send_frame(struct conn *c, const void *text, int length) {
    unsigned char *frame = malloc(4 + (size_t) length);
    if (frame == NULL) {
        return -1;
    }
    frame[0] = (unsigned char) (length >> 24);
    frame[1] = (unsigned char) (length >> 16);
    frame[2] = (unsigned char) (length >> 8);
    frame[3] = (unsigned char) length;
    memcpy(frame + 4, text, (size_t) length);
    pthread_mutex_lock(&c->send_lock);
    pthread_mutex_lock(&c->lock);
    int fd = c->fd;
    pthread_mutex_unlock(&c->lock);
    size_t done = 0;
    while (fd >= 0 && done < 4 + (size_t) length) {
        ssize_t n = send(fd, frame + done, 4 + (size_t) length - done, MSG_NOSIGNAL);
        if (n < 0 && errno == EINTR) {
            continue;
        }
        if (n <= 0) {
            break;
        }
        done += n;
    }
    pthread_mutex_unlock(&c->send_lock);
    free(frame);
    return done == 4 + (size_t) length ? length : -1;
}

/* For the media stand-in (libMediaToolJNI, linked to this library): one frame on the newest client's connection. */
int wmtnet_send(const char *text, int length) {
    pthread_mutex_lock(&newest_lock);
    int result = newest == NULL ? -1 : send_frame(newest, text, length);
    pthread_mutex_unlock(&newest_lock);
    return result;
}

JNIEXPORT jint JNICALL Java_com_privaria_cloud_STCPClient_sendBytes(JNIEnv *env, jobject thiz, jbyteArray output) {
    struct conn *c = get_conn(env, thiz);
    if (c == NULL || output == NULL) {
        return -1;
    }
    jsize length = (*env)->GetArrayLength(env, output);
    jbyte *bytes = (*env)->GetByteArrayElements(env, output, NULL);
    if (bytes == NULL) {
        return -1;
    }
    int result = send_frame(c, bytes, length);
    (*env)->ReleaseByteArrayElements(env, output, bytes, JNI_ABORT);
    return result;
}

JNIEXPORT jint JNICALL Java_com_privaria_cloud_STCPClient_send(JNIEnv *env, jobject thiz, jstring contentdata) {
    if (contentdata == NULL) {
        return -1;
    }
    jclass cls = (*env)->GetObjectClass(env, contentdata);
    jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    jbyteArray bytes = (*env)->CallObjectMethod(env, contentdata, getBytes, charset);
    if (bytes == NULL) {
        check_exception(env);
        return -1;
    }
    return Java_com_privaria_cloud_STCPClient_sendBytes(env, thiz, bytes);
}

JNIEXPORT jstring JNICALL Java_com_privaria_cloud_STCPClient_getKey(JNIEnv *env, jobject thiz) {
    struct conn *c = get_conn(env, thiz);
    char key[33] = "";
    if (c != NULL) {
        pthread_mutex_lock(&c->lock);
        memcpy(key, c->key, sizeof key);
        pthread_mutex_unlock(&c->lock);
    }
    return (*env)->NewStringUTF(env, key);
}

JNIEXPORT jint JNICALL Java_com_privaria_cloud_STCPClient_getP2PNatType(JNIEnv *env, jobject thiz) {
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_privaria_cloud_STCPClient_getP2PPublicAddr(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jint JNICALL Java_com_privaria_cloud_STCPClient_setLoggerLevel(JNIEnv *env, jobject thiz, jstring loggerLevel) {
    return 0;
}

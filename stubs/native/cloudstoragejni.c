/* Stands in for libcloudstoragejni: the natives of com.privaria.cloud.CloudStorage, fetching a stored file over plain HTTP (the stand-in storage keeps files in the clear, so the AES key goes unused), an MD5 hex digest and the device-id hash. */
#include <jni.h>

#include <netdb.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define GET_BAD_URL -1
#define GET_NO_CONNECTION -2
#define GET_BAD_RESPONSE -3
#define GET_NOT_WRITTEN -4

/* MD5 (RFC 1321) */

struct md5 {
    uint32_t state[4];
    uint64_t length;
    unsigned char block[64];
};

static const uint32_t md5_k[64] = {
    0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
    0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
    0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
    0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
    0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
    0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
    0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
    0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391};

static const int md5_shift[64] = {
    7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
    5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
    4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
    6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21};

static void md5_block(struct md5 *m, const unsigned char *p) {
    uint32_t w[16], a = m->state[0], b = m->state[1], c = m->state[2], d = m->state[3];
    for (int i = 0; i < 16; i++) {
        w[i] = p[i * 4] | (uint32_t) p[i * 4 + 1] << 8 | (uint32_t) p[i * 4 + 2] << 16 | (uint32_t) p[i * 4 + 3] << 24;
    }
    for (int i = 0; i < 64; i++) {
        uint32_t f;
        int g;
        if (i < 16) {
            f = (b & c) | (~b & d);
            g = i;
        } else if (i < 32) {
            f = (d & b) | (~d & c);
            g = (5 * i + 1) % 16;
        } else if (i < 48) {
            f = b ^ c ^ d;
            g = (3 * i + 5) % 16;
        } else {
            f = c ^ (b | ~d);
            g = (7 * i) % 16;
        }
        uint32_t sum = a + f + md5_k[i] + w[g];
        a = d;
        d = c;
        c = b;
        b = b + (sum << md5_shift[i] | sum >> (32 - md5_shift[i]));
    }
    m->state[0] += a;
    m->state[1] += b;
    m->state[2] += c;
    m->state[3] += d;
}

static void md5_hex(const unsigned char *data, size_t size, char hex[33]) {
    struct md5 m = {{0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476}, 0, {0}};
    size_t used = 0;
    for (size_t i = 0; i < size; i++) {
        m.block[used++] = data[i];
        if (used == 64) {
            md5_block(&m, m.block);
            used = 0;
        }
    }
    m.length = (uint64_t) size * 8;
    m.block[used++] = 0x80;
    if (used > 56) {
        memset(m.block + used, 0, 64 - used);
        md5_block(&m, m.block);
        used = 0;
    }
    memset(m.block + used, 0, 56 - used);
    for (int i = 0; i < 8; i++) {
        m.block[56 + i] = (unsigned char) (m.length >> (8 * i));
    }
    md5_block(&m, m.block);
    for (int i = 0; i < 16; i++) {
        sprintf(hex + i * 2, "%02x", (m.state[i / 4] >> (8 * (i % 4))) & 0xff);
    }
}

static jstring md5_of(JNIEnv *env, jstring text) {
    if (text == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    char hex[33];
    md5_hex((const unsigned char *) chars, strlen(chars), hex);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT jstring JNICALL Java_com_privaria_cloud_CloudStorage_nativeGetStrMD5(JNIEnv *env, jclass cls, jstring data) {
    return md5_of(env, data);
}

/* A 64-bit FNV-1a hash of the device id, as 16 hex digits. */
JNIEXPORT jstring JNICALL Java_com_privaria_cloud_CloudStorage_nativeGetDeviceIDHashValue(JNIEnv *env, jclass cls,
        jstring devid) {
    uint64_t hash = 0xcbf29ce484222325ULL;
    if (devid != NULL) {
        const char *text = (*env)->GetStringUTFChars(env, devid, NULL);
        for (const unsigned char *c = (const unsigned char *) text; *c != '\0'; c++) {
            hash = (hash ^ *c) * 0x100000001b3ULL;
        }
        (*env)->ReleaseStringUTFChars(env, devid, text);
    }
    char hex[17];
    snprintf(hex, sizeof hex, "%016llx", (unsigned long long) hash);
    return (*env)->NewStringUTF(env, hex);
}

/*
 * HTTP GET of url ("http://host[:port]/path"), the body written to out; 0, or a negative GET_ code.
 * libMediaToolJNI fetches stored clips with it too.
 */
int cloudstorage_get(const char *url, FILE *out) {
    char authorityText[256], host[256], port[8] = "80";
    if (strncmp(url, "http://", 7) != 0) {
        return GET_BAD_URL;
    }
    const char *start = url + 7;
    const char *slash = strchr(start, '/');
    const char *resource = slash ? slash : "/";
    size_t authority = slash ? (size_t) (slash - start) : strlen(start);
    if (authority == 0 || authority >= sizeof(host)) {
        return GET_BAD_URL;
    }
    memcpy(authorityText, start, authority);
    authorityText[authority] = 0;
    strcpy(host, authorityText);
    char *colon = strchr(host, ':');
    if (colon) {
        *colon = 0;
        snprintf(port, sizeof(port), "%s", colon + 1);
    }

    struct addrinfo hints = {0}, *found;
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &found) != 0) {
        return GET_NO_CONNECTION;
    }
    int fd = -1;
    for (struct addrinfo *a = found; a && fd < 0; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(found);
    if (fd < 0) {
        return GET_NO_CONNECTION;
    }
    struct timeval timeout = {10, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof(timeout));

    char request[2048];
    int length = snprintf(request, sizeof(request), "GET %s HTTP/1.0\r\nHost: %s\r\nConnection: close\r\n\r\n", resource,
                          authorityText);
    if (length >= (int) sizeof(request) || send(fd, request, length, 0) != length) {
        close(fd);
        return GET_NO_CONNECTION;
    }

    /* status line and headers, then the body into out */
    char head[8192];
    size_t filled = 0;
    char *body = NULL;
    while (!body && filled < sizeof(head) - 1) {
        ssize_t got = recv(fd, head + filled, sizeof(head) - 1 - filled, 0);
        if (got <= 0) {
            break;
        }
        filled += got;
        head[filled] = 0;
        body = strstr(head, "\r\n\r\n");
    }
    int status = 0;
    if (!body || sscanf(head, "HTTP/%*s %d", &status) != 1 || status != 200) {
        close(fd);
        return GET_BAD_RESPONSE;
    }
    body += 4;
    int result = 0;
    size_t rest = filled - (body - head);
    if (rest > 0 && fwrite(body, 1, rest, out) != rest) {
        result = GET_NOT_WRITTEN;
    }
    char buffer[16384];
    ssize_t got = 0;
    while (result == 0 && (got = recv(fd, buffer, sizeof(buffer), 0)) > 0) {
        if (fwrite(buffer, 1, got, out) != (size_t) got) {
            result = GET_NOT_WRITTEN;
        }
    }
    if (result == 0 && got < 0) {
        result = GET_BAD_RESPONSE;
    }
    close(fd);
    return result;
}

/* The GET into the file path, removed again on failure. */
static int get_file(const char *url, const char *path) {
    FILE *out = fopen(path, "wb");
    if (!out) {
        return GET_NOT_WRITTEN;
    }
    int result = cloudstorage_get(url, out);
    if (fclose(out) != 0 && result == 0) {
        result = GET_NOT_WRITTEN;
    }
    if (result != 0) {
        remove(path);
    }
    return result;
}

/* Runs on the caller's thread and reports through cb.onFile(code, path), path "" on failure. */
JNIEXPORT jint JNICALL Java_com_privaria_cloud_CloudStorage_nativeGetFile(JNIEnv *env, jclass cls, jstring url, jstring aesKey,
                                                                           jstring name, jobject cb) {
    int result = GET_BAD_URL;
    if (url != NULL && name != NULL) {
        const char *urlChars = (*env)->GetStringUTFChars(env, url, NULL);
        const char *nameChars = (*env)->GetStringUTFChars(env, name, NULL);
        result = get_file(urlChars, nameChars);
        (*env)->ReleaseStringUTFChars(env, url, urlChars);
        (*env)->ReleaseStringUTFChars(env, name, nameChars);
    }
    if (cb != NULL) {
        jclass type = (*env)->GetObjectClass(env, cb);
        jmethodID onFile = (*env)->GetMethodID(env, type, "onFile", "(ILjava/lang/String;)V");
        if (onFile != NULL) {
            jstring file = result == 0 ? name : (*env)->NewStringUTF(env, "");
            (*env)->CallVoidMethod(env, cb, onFile, result, file);
        }
    }
    return result;
}

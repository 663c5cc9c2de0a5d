/* Stands in for libMediaToolJNI: the natives of com.media.tool.GLMediaPlayer, a device's stream that carries no pictures and a renderer that draws nothing. */
#include <jni.h>

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* GLMediaPlayer's event codes. */
#define MEDIA_PREPARED 1
#define MEDIA_PLAYBACK_COMPLETE 2
#define MEDIA_BUFFERING 3
#define MEDIA_INFO 200
#define MEDIA_INFO_RECORD_FINISH 2
#define MEDIA_INFO_STREAM_MODE 3
#define BUFFERING_END 0
#define BUFFERING_TYPE_VIDEO 1
/* Stream mode 1: relayed through the cloud, the only way this stand-in reaches a device. */
#define STREAM_MODE_RELAY 1

#define MAX_PLAYERS 8
/* A recording (a video-only device stream) ends this many seconds after it starts. */
#define PLAYBACK_SECONDS 3
/* The frame size the app asks for in livestart; snapshots are frames of this size. */
#define FRAME_WIDTH 1280
#define FRAME_HEIGHT 720

/* libwmtnetjni: one frame on the cloud connection. */
int wmtnet_send(const char *text, int length);

struct player {
    jobject object; /* global reference; NULL when the slot is free */
    char deviceid[64];
    int hasAudio;
    int generation;
    int recording;
};

static JavaVM *vm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct player players[MAX_PLAYERS];
static int generations;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *javaVM, void *reserved) {
    vm = javaVM;
    return JNI_VERSION_1_6;
}

/*
 * The player's slot, made when create is set (a player that was never stopped gives up the oldest
 * slot when none is free); NULL if there is none. Call with lock held.
 */
static struct player *find(JNIEnv *env, jobject thiz, int create) {
    struct player *slot = NULL;
    for (int i = 0; i < MAX_PLAYERS; i++) {
        if (players[i].object != NULL && (*env)->IsSameObject(env, players[i].object, thiz)) {
            return &players[i];
        }
        if (slot == NULL || (slot->object != NULL
                && (players[i].object == NULL || players[i].generation < slot->generation))) {
            slot = &players[i];
        }
    }
    if (!create) {
        return NULL;
    }
    if (slot->object != NULL) {
        (*env)->DeleteGlobalRef(env, slot->object);
    }
    memset(slot, 0, sizeof *slot);
    slot->object = (*env)->NewGlobalRef(env, thiz);
    return slot;
}

static void event(JNIEnv *env, jobject thiz, int type, int param, int param2) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID onEvent = (*env)->GetMethodID(env, cls, "onEvent", "(III[B)V");
    (*env)->CallVoidMethod(env, thiz, onEvent, type, param, param2, NULL);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, cls);
}

struct playback {
    jobject object;
    int generation;
};

/* Plays a recording to its end unless the player is stopped first. */
static void *play_recording(void *argument) {
    struct playback *playback = argument;
    JNIEnv *env;
    struct timespec second = {1, 0};
    int playing = 1;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    for (int i = 0; i < PLAYBACK_SECONDS && playing; i++) {
        nanosleep(&second, NULL);
        pthread_mutex_lock(&lock);
        struct player *player = find(env, playback->object, 0);
        playing = player != NULL && player->generation == playback->generation;
        pthread_mutex_unlock(&lock);
    }
    if (playing) {
        event(env, playback->object, MEDIA_PLAYBACK_COMPLETE, 0, 0);
    }
    (*env)->DeleteGlobalRef(env, playback->object);
    free(playback);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* Writes size bytes to path; 0 on success, -1 on failure. */
static int write_file(JNIEnv *env, jstring path, const unsigned char *data, size_t size) {
    if (path == NULL) {
        return -1;
    }
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(name, "wb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (file == NULL) {
        return -1;
    }
    int result = fwrite(data, 1, size, file) == size ? 0 : -1;
    return fclose(file) == 0 ? result : -1;
}

static size_t put16(unsigned char *out, int value) {
    out[0] = (unsigned char) (value >> 8);
    out[1] = (unsigned char) value;
    return 2;
}

static size_t put32(unsigned char *out, unsigned int value) {
    put16(out, (int) (value >> 16));
    put16(out + 2, (int) (value & 0xffff));
    return 4;
}

/*
 * A baseline JPEG of a mid-grey frame: one grey component, every 8x8 block only a DC of 0. Each
 * Huffman table holds one symbol (DC size 0, AC end-of-block) with the code "0", so a block is
 * two zero bits.
 */
static size_t grey_jpeg(unsigned char *out, int width, int height) {
    static const unsigned char table_head[] = {0xff, 0xc4, 0x00, 0x14};
    size_t n = 0;
    out[n++] = 0xff;
    out[n++] = 0xd8;
    out[n++] = 0xff;
    out[n++] = 0xdb;
    n += put16(out + n, 67);
    out[n++] = 0x00;
    memset(out + n, 1, 64);
    n += 64;
    out[n++] = 0xff;
    out[n++] = 0xc0;
    n += put16(out + n, 11);
    out[n++] = 8;
    n += put16(out + n, height);
    n += put16(out + n, width);
    out[n++] = 1;
    out[n++] = 1;
    out[n++] = 0x11;
    out[n++] = 0;
    for (int table = 0; table < 2; table++) {
        memcpy(out + n, table_head, sizeof table_head);
        n += sizeof table_head;
        out[n++] = table == 0 ? 0x00 : 0x10;
        memset(out + n, 0, 16);
        out[n] = 1;
        n += 16;
        out[n++] = 0x00;
    }
    static const unsigned char scan[] = {0xff, 0xda, 0x00, 0x08, 0x01, 0x01, 0x00, 0x00, 0x3f, 0x00};
    memcpy(out + n, scan, sizeof scan);
    n += sizeof scan;
    size_t bits = (size_t) ((width + 7) / 8) * ((height + 7) / 8) * 2;
    memset(out + n, 0, bits / 8);
    n += bits / 8;
    if (bits % 8 != 0) {
        out[n++] = (unsigned char) (0xff >> (bits % 8));
    }
    out[n++] = 0xff;
    out[n++] = 0xd9;
    return n;
}

/* An MP4 file with a movie header and no tracks: the clip of a stream that carries no pictures. */
static size_t empty_mp4(unsigned char *out) {
    static const unsigned int matrix[] = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
    size_t n = 0;
    n += put32(out + n, 20);
    memcpy(out + n, "ftypisom", 8);
    n += 8;
    n += put32(out + n, 0x200);
    memcpy(out + n, "isom", 4);
    n += 4;
    n += put32(out + n, 116);
    memcpy(out + n, "moov", 4);
    n += 4;
    n += put32(out + n, 108);
    memcpy(out + n, "mvhd", 4);
    n += 4;
    memset(out + n, 0, 100);
    put32(out + n + 12, 1000);     /* time scale */
    put32(out + n + 20, 0x10000);  /* rate 1.0 */
    put16(out + n + 24, 0x100);    /* volume 1.0 */
    for (int i = 0; i < 9; i++) {
        put32(out + n + 36 + 4 * i, matrix[i]);
    }
    put32(out + n + 96, 1);        /* next track id */
    return n + 100;
}

JNIEXPORT void JNICALL Java_com_media_tool_GLMediaPlayer_setParameter(JNIEnv *env, jobject thiz,
        jstring key, jstring value) {
}

/* Takes "url://did=<deviceid>//playid=<playid>"; other sources are not played here. */
JNIEXPORT jboolean JNICALL Java_com_media_tool_GLMediaPlayer_setDataSourceUrl(JNIEnv *env, jobject thiz,
        jstring path, jboolean hasAudio) {
    static const char prefix[] = "url://did=";
    if (path == NULL) {
        return JNI_FALSE;
    }
    const char *url = (*env)->GetStringUTFChars(env, path, NULL);
    jboolean result = JNI_FALSE;
    if (strncmp(url, prefix, sizeof prefix - 1) == 0) {
        const char *deviceid = url + sizeof prefix - 1;
        const char *end = strstr(deviceid, "//");
        size_t length = end == NULL ? strlen(deviceid) : (size_t) (end - deviceid);
        pthread_mutex_lock(&lock);
        struct player *player = find(env, thiz, 1);
        if (player != NULL && length < sizeof player->deviceid) {
            memcpy(player->deviceid, deviceid, length);
            player->deviceid[length] = '\0';
            player->hasAudio = hasAudio;
            player->generation = ++generations;
            result = JNI_TRUE;
        }
        pthread_mutex_unlock(&lock);
    }
    (*env)->ReleaseStringUTFChars(env, path, url);
    return result;
}

/* The stream is prepared and running at once; a recording (no audio) plays PLAYBACK_SECONDS. */
JNIEXPORT void JNICALL Java_com_media_tool_GLMediaPlayer_start(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    struct player *player = find(env, thiz, 0);
    int ready = player != NULL && player->deviceid[0] != '\0';
    int recording = ready && !player->hasAudio;
    int generation = ready ? player->generation : 0;
    pthread_mutex_unlock(&lock);
    if (!ready) {
        return;
    }
    event(env, thiz, MEDIA_PREPARED, 0, 0);
    event(env, thiz, MEDIA_INFO, MEDIA_INFO_STREAM_MODE, STREAM_MODE_RELAY);
    event(env, thiz, MEDIA_BUFFERING, BUFFERING_END, BUFFERING_TYPE_VIDEO);
    if (recording) {
        struct playback *playback = malloc(sizeof *playback);
        pthread_t thread;
        playback->object = (*env)->NewGlobalRef(env, thiz);
        playback->generation = generation;
        if (pthread_create(&thread, NULL, play_recording, playback) == 0) {
            pthread_detach(thread);
        } else {
            (*env)->DeleteGlobalRef(env, playback->object);
            free(playback);
        }
    }
}

JNIEXPORT void JNICALL Java_com_media_tool_GLMediaPlayer_pause(JNIEnv *env, jobject thiz) {
}

/* Ends the stream; a recording still playing then never completes. */
JNIEXPORT jboolean JNICALL Java_com_media_tool_GLMediaPlayer_stop(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    struct player *player = find(env, thiz, 0);
    if (player != NULL) {
        (*env)->DeleteGlobalRef(env, player->object);
        player->object = NULL;
    }
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_media_tool_GLMediaPlayer_mute(JNIEnv *env, jobject thiz, jboolean mute) {
}

/* Saves the current frame as a JPEG; 0 on success, -1 on failure. */
JNIEXPORT jint JNICALL Java_com_media_tool_GLMediaPlayer_snapshot(JNIEnv *env, jobject thiz, jstring file) {
    size_t blocks = (size_t) ((FRAME_WIDTH + 7) / 8) * ((FRAME_HEIGHT + 7) / 8);
    unsigned char *jpeg = malloc(200 + blocks / 4);
    if (jpeg == NULL) {
        return -1;
    }
    int result = write_file(env, file, jpeg, grey_jpeg(jpeg, FRAME_WIDTH, FRAME_HEIGHT));
    free(jpeg);
    return result;
}

/* Records the stream into file (splitTime is not needed for a clip this short); 0 on success. */
JNIEXPORT jint JNICALL Java_com_media_tool_GLMediaPlayer_startRecord(JNIEnv *env, jobject thiz,
        jstring file, jint splitTime) {
    unsigned char mp4[136];
    if (write_file(env, file, mp4, empty_mp4(mp4)) != 0) {
        return -1;
    }
    pthread_mutex_lock(&lock);
    struct player *player = find(env, thiz, 0);
    if (player != NULL) {
        player->recording = 1;
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL Java_com_media_tool_GLMediaPlayer_stopRecord(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    struct player *player = find(env, thiz, 0);
    int recording = player != NULL && player->recording;
    if (recording) {
        player->recording = 0;
    }
    pthread_mutex_unlock(&lock);
    if (recording) {
        event(env, thiz, MEDIA_INFO, MEDIA_INFO_RECORD_FINISH, 0);
    }
}

/*
 * flag is "<object name>//playid=<id>//realtime=0[//forcerelay=1]" for a voice clip, or
 * "//playid=<id>//realtime=1[...]" for talk audio. For a clip the device is told its object name
 * through the cloud with the relay command voicesend {"url","aeskey"} (no storage stands in here,
 * so the bytes stay behind); talk audio goes into the device stream, which has nothing to play it
 * to. Returns the bytes taken, or -1.
 */
JNIEXPORT jint JNICALL Java_com_media_tool_GLMediaPlayer_sendData(JNIEnv *env, jobject thiz,
        jstring flag, jbyteArray info) {
    if (flag == NULL || info == NULL) {
        return -1;
    }
    jsize size = (*env)->GetArrayLength(env, info);
    const char *text = (*env)->GetStringUTFChars(env, flag, NULL);
    const char *options = strstr(text, "//");
    int result = size;
    if (options != NULL && options != text && strstr(options, "//realtime=0") != NULL) {
        char deviceid[64] = "";
        pthread_mutex_lock(&lock);
        struct player *player = find(env, thiz, 0);
        if (player != NULL) {
            strcpy(deviceid, player->deviceid);
        }
        pthread_mutex_unlock(&lock);
        int length = (int) (options - text);
        char *message = malloc((size_t) length + 160);
        if (deviceid[0] == '\0' || strchr(deviceid, '"') != NULL || message == NULL
                || memchr(text, '"', (size_t) length) != NULL) {
            result = -1;
        } else {
            int n = sprintf(message, "relay:0{\"peer\":\"%s\",\"msg\":\"voicesend\",\"url\":\"%.*s\",\"aeskey\":\"\"}",
                    deviceid, length, text);
            result = wmtnet_send(message, n) < 0 ? -1 : size;
        }
        free(message);
    }
    (*env)->ReleaseStringUTFChars(env, flag, text);
    return result;
}

JNIEXPORT void JNICALL Java_com_media_tool_GLMediaPlayer_onSurfaceCreatedNative(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL Java_com_media_tool_GLMediaPlayer_onSurfaceChangedNative(JNIEnv *env, jobject thiz,
        jint width, jint height) {
}

JNIEXPORT void JNICALL Java_com_media_tool_GLMediaPlayer_onSurfaceDestroyedNative(JNIEnv *env, jobject thiz) {
}

/* 0: no new frame to draw. */
JNIEXPORT jint JNICALL Java_com_media_tool_GLMediaPlayer_onDrawFrameNative(JNIEnv *env, jobject thiz,
        jint y, jint u, jint v) {
    return 0;
}

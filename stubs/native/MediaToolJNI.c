/* Stands in for libMediaToolJNI: the natives of com.media.tool.GLMediaPlayer, a device's stream that carries no pictures, stored event clips and local files played without pictures, and a renderer that draws nothing. */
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
#define MEDIA_ERROR 100
#define MEDIA_INFO 200
#define MEDIA_EOF 201
#define ERROR_CODE_OPEN_FILE_FAILED -4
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
/* libcloudstoragejni: an HTTP GET of a stored file into out; 0 on success. */
int cloudstorage_get(const char *url, FILE *out);

struct player {
    jobject object; /* global reference; NULL when the slot is free */
    char deviceid[64];
    char media[512]; /* a stored clip's URL, or a local file's path */
    int stored;
    int playing;
    unsigned char *clip; /* a stored clip's bytes once fetched */
    size_t clipSize;
    struct timespec started;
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
    free(slot->clip);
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
    int eof;
};

/* Plays a recording or clip to its end unless the player is stopped first; a stored clip's input ends first. */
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
    if (playing && playback->eof) {
        event(env, playback->object, MEDIA_EOF, 0, 0);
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

static int field_length(const char *value) {
    const char *end = strstr(value, "//");
    return end == NULL ? (int) strlen(value) : (int) (end - value);
}

/*
 * The URL of a stored clip "url://aeskey=<key>[//kid=..//ksec=..]//ep=<endpoint>//bk=<bucket>//file=<path>"
 * (the app's split of "http://<bucket>.<endpoint>/<path>"), or the path of "file://<path>"; 0 on success.
 */
static int media_source(const char *url, char *out, size_t size) {
    if (strncmp(url, "file://", 7) == 0) {
        return snprintf(out, size, "%s", url + 7) < (int) size ? 0 : -1;
    }
    const char *ep = strstr(url, "//ep="), *bk = strstr(url, "//bk="), *file = strstr(url, "//file=");
    if (strncmp(url, "url://aeskey=", 13) != 0 || ep == NULL || bk == NULL || file == NULL) {
        return -1;
    }
    return snprintf(out, size, "http://%.*s.%.*s/%s", field_length(bk + 5), bk + 5, field_length(ep + 5), ep + 5,
            file + 7) < (int) size ? 0 : -1;
}

/*
 * Takes "url://did=<deviceid>//playid=<playid>", a stored clip (media_source) or "file://<path>";
 * other sources are not played here.
 */
JNIEXPORT jboolean JNICALL Java_com_media_tool_GLMediaPlayer_setDataSourceUrl(JNIEnv *env, jobject thiz,
        jstring path, jboolean hasAudio) {
    static const char prefix[] = "url://did=";
    if (path == NULL) {
        return JNI_FALSE;
    }
    const char *url = (*env)->GetStringUTFChars(env, path, NULL);
    jboolean result = JNI_FALSE;
    char media[sizeof players[0].media];
    int isMedia = media_source(url, media, sizeof media) == 0;
    if (strncmp(url, prefix, sizeof prefix - 1) == 0 || isMedia) {
        const char *deviceid = isMedia ? "" : url + sizeof prefix - 1;
        const char *end = strstr(deviceid, "//");
        size_t length = end == NULL ? strlen(deviceid) : (size_t) (end - deviceid);
        pthread_mutex_lock(&lock);
        struct player *player = find(env, thiz, 1);
        if (player != NULL && length < sizeof player->deviceid) {
            memcpy(player->deviceid, deviceid, length);
            player->deviceid[length] = '\0';
            strcpy(player->media, isMedia ? media : "");
            player->stored = isMedia && strncmp(url, "file://", 7) != 0;
            player->playing = 0;
            free(player->clip);
            player->clip = NULL;
            player->clipSize = 0;
            player->hasAudio = hasAudio;
            player->generation = ++generations;
            result = JNI_TRUE;
        }
        pthread_mutex_unlock(&lock);
    }
    (*env)->ReleaseStringUTFChars(env, path, url);
    return result;
}

static void play(JNIEnv *env, jobject thiz, int generation, int eof) {
    struct playback *playback = malloc(sizeof *playback);
    pthread_t thread;
    playback->object = (*env)->NewGlobalRef(env, thiz);
    playback->generation = generation;
    playback->eof = eof;
    if (pthread_create(&thread, NULL, play_recording, playback) == 0) {
        pthread_detach(thread);
    } else {
        (*env)->DeleteGlobalRef(env, playback->object);
        free(playback);
    }
}

/*
 * A stored clip is fetched from its URL, a local file looked for; either then plays PLAYBACK_SECONDS
 * once (a start while it plays changes nothing).
 */
static void start_media(JNIEnv *env, jobject thiz, struct player *player) {
    char media[sizeof player->media];
    int stored = player->stored, generation = player->generation, ok;
    strcpy(media, player->media);
    player->playing = 1;
    pthread_mutex_unlock(&lock);
    char *data = NULL;
    size_t size = 0;
    if (stored) {
        FILE *out = open_memstream(&data, &size);
        ok = out != NULL && cloudstorage_get(media, out) == 0;
        if (out != NULL) {
            fclose(out);
        }
    } else {
        FILE *in = fopen(media, "rb");
        ok = in != NULL;
        if (in != NULL) {
            fclose(in);
        }
    }
    pthread_mutex_lock(&lock);
    player = find(env, thiz, 0);
    int current = player != NULL && player->generation == generation;
    if (current && ok) {
        player->clip = (unsigned char *) data;
        player->clipSize = size;
        data = NULL;
        clock_gettime(CLOCK_MONOTONIC, &player->started);
    }
    pthread_mutex_unlock(&lock);
    free(data);
    if (current && !ok) {
        event(env, thiz, MEDIA_ERROR, ERROR_CODE_OPEN_FILE_FAILED, 0);
    } else if (current) {
        event(env, thiz, MEDIA_PREPARED, 0, 0);
        play(env, thiz, generation, stored);
    }
}

/* The stream is prepared and running at once; a recording (no audio) plays PLAYBACK_SECONDS. */
JNIEXPORT void JNICALL Java_com_media_tool_GLMediaPlayer_start(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    struct player *player = find(env, thiz, 0);
    if (player != NULL && player->media[0] != '\0') {
        if (player->playing) {
            pthread_mutex_unlock(&lock);
        } else {
            start_media(env, thiz, player);
        }
        return;
    }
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
        play(env, thiz, generation, 0);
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
        free(player->clip);
        player->clip = NULL;
    }
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

/* A clip or file always plays from its start here. */
JNIEXPORT void JNICALL Java_com_media_tool_GLMediaPlayer_seekTo(JNIEnv *env, jobject thiz, jint sec) {
}

/* In milliseconds: PLAYBACK_SECONDS for a clip or file, 0 for a device stream. */
JNIEXPORT jint JNICALL Java_com_media_tool_GLMediaPlayer_getDuration(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    struct player *player = find(env, thiz, 0);
    int media = player != NULL && player->media[0] != '\0';
    pthread_mutex_unlock(&lock);
    return media ? PLAYBACK_SECONDS * 1000 : 0;
}

/* Milliseconds played of a clip or file. */
JNIEXPORT jint JNICALL Java_com_media_tool_GLMediaPlayer_getCurrentPosition(JNIEnv *env, jobject thiz) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    pthread_mutex_lock(&lock);
    struct player *player = find(env, thiz, 0);
    long position = 0;
    if (player != NULL && player->playing && player->started.tv_sec != 0) {
        position = (now.tv_sec - player->started.tv_sec) * 1000L + (now.tv_nsec - player->started.tv_nsec) / 1000000;
    }
    pthread_mutex_unlock(&lock);
    return (jint) (position < PLAYBACK_SECONDS * 1000 ? position : PLAYBACK_SECONDS * 1000);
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

/*
 * Records the stream into file (splitTime is not needed for a clip this short): a stored clip's
 * bytes, else an empty MP4; 0 on success.
 */
JNIEXPORT jint JNICALL Java_com_media_tool_GLMediaPlayer_startRecord(JNIEnv *env, jobject thiz,
        jstring file, jint splitTime) {
    unsigned char mp4[136];
    pthread_mutex_lock(&lock);
    struct player *player = find(env, thiz, 0);
    int result = player != NULL && player->clip != NULL ? write_file(env, file, player->clip, player->clipSize)
            : write_file(env, file, mp4, empty_mp4(mp4));
    if (player != NULL && result == 0) {
        player->recording = 1;
    }
    pthread_mutex_unlock(&lock);
    return result;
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

/*
 * Stand-in for the native library SonixLive (libSonixLive.so), the decoder behind
 * com.android.player.PlayerActivity, which can't be had. It plays the AVI files the app records
 * (com.android.VideoCodec.H264Decoder: RIFF "AVI ", avih, a movi list of "00dc" H.264 video
 * chunks and "01wb" PCM16 mono audio chunks) without decoding H.264: it reads the file's own
 * frame rate, picture size and chunks, and hands each video chunk on as a plain picture (one
 * RGB565 grey level taken from the chunk's bytes) and each audio chunk as silence of the same
 * length, through PlayerActivity.onReceiveVideoData / onReceiveAudioData.
 *
 * Build (the .so must lie on java.library.path, e.g. with -Djava.library.path=<dir>):
 *   gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
 *       -o <dir>/libSonixLive.so stubs/native/SonixLive.c
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FOURCC(a, b, c, d) ((unsigned) (a) | ((unsigned) (b) << 8) | ((unsigned) (c) << 16) | ((unsigned) (d) << 24))

struct chunk {
	int video;  /* 1 for a "00dc" frame, 0 for a "01wb" audio block */
	long offset; /* file offset of the chunk's data */
	unsigned size;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *file;
static struct chunk *chunks;
static int nchunks;
static int nframes;
static int width, height;
static unsigned usPerFrame;
static unsigned scale, rate; /* the video stream's frame time: scale/rate seconds */
static int next;   /* index of the next chunk to hand on */
static int frame;  /* number of frames handed on so far */

static unsigned le32(const unsigned char *p) {
	return p[0] | (p[1] << 8) | (p[2] << 16) | ((unsigned) p[3] << 24);
}

static void closeFile(void) {
	if (file)
		fclose(file);
	file = NULL;
	free(chunks);
	chunks = NULL;
	nchunks = nframes = width = height = next = frame = 0;
	usPerFrame = scale = rate = 0;
}

static void addChunk(int video, long offset, unsigned size) {
	static int capacity;
	if (nchunks == 0)
		capacity = 0;
	if (nchunks == capacity) {
		capacity = capacity ? capacity * 2 : 256;
		chunks = realloc(chunks, capacity * sizeof *chunks);
	}
	chunks[nchunks].video = video;
	chunks[nchunks].offset = offset;
	chunks[nchunks].size = size;
	nchunks++;
	if (video)
		nframes++;
}

/*
 * Walks the chunks from start to end (a list's contents or the whole file), descending into
 * LIST hdrl/strl/movi; an unfinished recording still says 4 for its movi size, so a movi list
 * runs to the end of the file.
 */
static void walk(long start, long end) {
	unsigned char h[12];
	long pos = start;
	while (pos + 8 <= end && fseek(file, pos, SEEK_SET) == 0 && fread(h, 1, 8, file) == 8) {
		unsigned id = le32(h), size = le32(h + 4);
		long data = pos + 8;
		if (id == FOURCC('L', 'I', 'S', 'T') && fread(h + 8, 1, 4, file) == 4) {
			unsigned type = le32(h + 8);
			long listEnd = data + size;
			if (type == FOURCC('m', 'o', 'v', 'i') && size <= 4)
				listEnd = end;
			walk(data + 4, listEnd > end ? end : listEnd);
			pos = listEnd;
			continue;
		}
		if (id == FOURCC('a', 'v', 'i', 'h') && size >= 40) {
			unsigned char a[40];
			if (fread(a, 1, 40, file) == 40) {
				usPerFrame = le32(a);
				width = (int) le32(a + 32);
				height = (int) le32(a + 36);
			}
		} else if (id == FOURCC('s', 't', 'r', 'h') && size >= 28) {
			unsigned char a[28];
			if (fread(a, 1, 28, file) == 28 && le32(a) == FOURCC('v', 'i', 'd', 's') && le32(a + 20) && le32(a + 24)) {
				scale = le32(a + 20);
				rate = le32(a + 24);
			}
		} else if (id == FOURCC('0', '0', 'd', 'c')) {
			if (data + size > end)
				break;
			addChunk(1, data, size);
		} else if (id == FOURCC('0', '1', 'w', 'b')) {
			if (data + size > end)
				break;
			addChunk(0, data, size);
		}
		pos = data + size + (size & 1);
	}
}

JNIEXPORT jint JNICALL Java_com_android_player_PlayerActivity_decodeinit(JNIEnv *env, jclass cls, jstring jpath) {
	const char *path;
	unsigned char riff[12];
	long length;
	int result = -1;
	if (jpath == NULL)
		return -1;
	path = (*env)->GetStringUTFChars(env, jpath, NULL);
	pthread_mutex_lock(&lock);
	closeFile();
	file = fopen(path, "rb");
	if (file && fread(riff, 1, 12, file) == 12 && le32(riff) == FOURCC('R', 'I', 'F', 'F')
			&& le32(riff + 8) == FOURCC('A', 'V', 'I', ' ')) {
		fseek(file, 0, SEEK_END);
		length = ftell(file);
		walk(12, length);
		if (rate == 0)
			scale = usPerFrame, rate = 1000000;
		if (width > 0 && height > 0 && scale > 0)
			result = 0;
	}
	if (result != 0)
		closeFile();
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return result;
}

JNIEXPORT jint JNICALL Java_com_android_player_PlayerActivity_decodeClose(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	closeFile();
	pthread_mutex_unlock(&lock);
	return 0;
}

/* Seconds played: the frames handed on times the frame time. */
JNIEXPORT jint JNICALL Java_com_android_player_PlayerActivity_currentTime(JNIEnv *env, jclass cls) {
	jint t;
	pthread_mutex_lock(&lock);
	t = rate ? (jint) ((long long) frame * scale / rate) : 0;
	pthread_mutex_unlock(&lock);
	return t;
}

/* Length in seconds: all frames of the file times the frame time. */
JNIEXPORT jdouble JNICALL Java_com_android_player_PlayerActivity_duration(JNIEnv *env, jclass cls) {
	jdouble d;
	pthread_mutex_lock(&lock);
	d = rate ? (double) nframes * scale / rate : 0;
	pthread_mutex_unlock(&lock);
	return d;
}

/* Goes to the first frame at or after the given second (the end if there is none). */
JNIEXPORT void JNICALL Java_com_android_player_PlayerActivity_seekTime(JNIEnv *env, jclass cls, jint second) {
	long long target;
	int i, f = 0;
	pthread_mutex_lock(&lock);
	target = scale ? ((long long) (second < 0 ? 0 : second) * rate + scale - 1) / scale : 0;
	for (i = 0; i < nchunks && f < target; i++)
		if (chunks[i].video)
			f++;
	/* the audio that goes with the target frame comes along with it */
	while (i > 0 && !chunks[i - 1].video)
		i--;
	next = i;
	frame = f;
	pthread_mutex_unlock(&lock);
}

/*
 * Hands on the audio before the next frame as silence and the frame as a picture; returns 1,
 * or 0 when the file has no more frames.
 */
JNIEXPORT jint JNICALL Java_com_android_player_PlayerActivity_stepFrame(JNIEnv *env, jclass cls) {
	jmethodID onVideo = (*env)->GetStaticMethodID(env, cls, "onReceiveVideoData", "([B)V");
	jmethodID onAudio = (*env)->GetStaticMethodID(env, cls, "onReceiveAudioData", "([B)V");
	jbyteArray picture = NULL;
	unsigned audioSize[64];
	int naudio = 0, i;
	if (onVideo == NULL || onAudio == NULL)
		return 0;
	pthread_mutex_lock(&lock);
	while (next < nchunks && !chunks[next].video) {
		if (naudio < 64)
			audioSize[naudio++] = chunks[next].size;
		next++;
	}
	if (next < nchunks) {
		struct chunk *c = &chunks[next];
		unsigned char *data = malloc(c->size ? c->size : 1);
		unsigned sum = 0, k, grey;
		unsigned short pixel;
		jsize n = width * height * 2;
		jbyte *pixels;
		if (fseek(file, c->offset, SEEK_SET) == 0 && fread(data, 1, c->size, file) == c->size)
			for (k = 0; k < c->size; k++)
				sum += data[k];
		free(data);
		grey = c->size ? sum / c->size : 0;
		pixel = (unsigned short) (((grey >> 3) << 11) | ((grey >> 2) << 5) | (grey >> 3));
		picture = (*env)->NewByteArray(env, n);
		if (picture != NULL) {
			pixels = (*env)->GetByteArrayElements(env, picture, NULL);
			for (k = 0; k + 1 < (unsigned) n; k += 2) {
				pixels[k] = (jbyte) (pixel & 0xff);
				pixels[k + 1] = (jbyte) (pixel >> 8);
			}
			(*env)->ReleaseByteArrayElements(env, picture, pixels, 0);
		}
		next++;
		frame++;
	}
	pthread_mutex_unlock(&lock);
	for (i = 0; i < naudio; i++) {
		jbyteArray silence = (*env)->NewByteArray(env, (jsize) audioSize[i]);
		if (silence == NULL)
			break;
		(*env)->CallStaticVoidMethod(env, cls, onAudio, silence);
		(*env)->DeleteLocalRef(env, silence);
		if ((*env)->ExceptionCheck(env))
			return 0;
	}
	if (picture == NULL)
		return 0;
	(*env)->CallStaticVoidMethod(env, cls, onVideo, picture);
	(*env)->DeleteLocalRef(env, picture);
	return (*env)->ExceptionCheck(env) ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_com_android_player_PlayerActivity_getWidth(JNIEnv *env, jclass cls) {
	return width;
}

JNIEXPORT jint JNICALL Java_com_android_player_PlayerActivity_getHeigth(JNIEnv *env, jclass cls) {
	return height;
}

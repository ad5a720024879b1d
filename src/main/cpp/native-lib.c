/*
 * native-lib: the live view's RTP receiver and H.264 decoder (MainPresenter2), the photo
 * (savePic) and the MP4 recorder (MP4EncoderHelper), on FFmpeg's libraries.
 *
 * RTP payload as the device sends it: byte 12 = 0x00, a whole start-code-prefixed NAL unit from
 * byte 13; (byte 12 & 0x1f) == 0x1c, a fragment: byte 13 its header (0x80 first, 0x40 last) and
 * from byte 14 the next piece of the start-code-prefixed NAL unit.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <netinet/in.h>

#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>

static JavaVM *g_vm;
static jobject g_presenter;
static jmethodID g_dec_callback;

static pthread_t g_thread;
static volatile int g_running;
static int g_port;

/* the newest picture, tightly packed I420 */
static pthread_mutex_t g_pic_lock = PTHREAD_MUTEX_INITIALIZER;
static uint8_t *g_pic;
static int g_pic_w, g_pic_h;

/* the recording: REC_NONE, REC_WAIT_KEY (file open, waiting for a key frame), REC_WRITING */
enum { REC_NONE, REC_WAIT_KEY, REC_WRITING };
static pthread_mutex_t g_rec_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_rec_state;
static int g_rec_fps;
static AVFormatContext *g_oc;
static AVStream *g_vst, *g_ast;
static int64_t g_vpts;
static int g_audio_on;
static int g_sample_rate = 8000;
static AVCodecContext *g_aenc;
static AVFrame *g_aframe;
static int g_afill;
static int64_t g_apts;

/* the stream's last parameter sets, start codes included */
static uint8_t g_sps[256], g_pps[256];
static int g_sps_len, g_pps_len;

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
  g_vm = vm;
  av_log_set_level(AV_LOG_ERROR);
  return JNI_VERSION_1_6;
}

static int chroma(int n) { return (n + 1) / 2; }

static void keep_picture(JNIEnv *env, const AVFrame *f) {
  int w = f->width, h = f->height, cw = chroma(w), ch = chroma(h);
  int ysize = w * h, csize = cw * ch;
  if (f->format != AV_PIX_FMT_YUV420P && f->format != AV_PIX_FMT_YUVJ420P) return;
  pthread_mutex_lock(&g_pic_lock);
  if (!g_pic || g_pic_w != w || g_pic_h != h) {
    free(g_pic);
    g_pic = malloc(ysize + 2 * csize);
    g_pic_w = w;
    g_pic_h = h;
  }
  for (int r = 0; r < h; r++) memcpy(g_pic + r * w, f->data[0] + r * f->linesize[0], w);
  for (int r = 0; r < ch; r++) {
    memcpy(g_pic + ysize + r * cw, f->data[1] + r * f->linesize[1], cw);
    memcpy(g_pic + ysize + csize + r * cw, f->data[2] + r * f->linesize[2], cw);
  }
  jbyteArray y = (*env)->NewByteArray(env, ysize);
  jbyteArray u = (*env)->NewByteArray(env, csize);
  jbyteArray v = (*env)->NewByteArray(env, csize);
  (*env)->SetByteArrayRegion(env, y, 0, ysize, (jbyte *) g_pic);
  (*env)->SetByteArrayRegion(env, u, 0, csize, (jbyte *) g_pic + ysize);
  (*env)->SetByteArrayRegion(env, v, 0, csize, (jbyte *) g_pic + ysize + csize);
  pthread_mutex_unlock(&g_pic_lock);
  (*env)->CallVoidMethod(env, g_presenter, g_dec_callback, w, h, y, u, v);
  if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
  (*env)->DeleteLocalRef(env, y);
  (*env)->DeleteLocalRef(env, u);
  (*env)->DeleteLocalRef(env, v);
}

static int write_packet(AVPacket *pkt, AVRational tb, AVStream *st) {
  av_packet_rescale_ts(pkt, tb, st->time_base);
  pkt->stream_index = st->index;
  return av_interleaved_write_frame(g_oc, pkt);
}

/* Drains the AAC encoder into the file; frame NULL flushes it. */
static int encode_audio(AVFrame *frame) {
  int ret = avcodec_send_frame(g_aenc, frame);
  AVPacket *pkt = av_packet_alloc();
  while (ret >= 0) {
    ret = avcodec_receive_packet(g_aenc, pkt);
    if (ret < 0) break;
    ret = write_packet(pkt, g_aenc->time_base, g_ast);
  }
  av_packet_free(&pkt);
  return ret == AVERROR(EAGAIN) || ret == AVERROR_EOF ? 0 : ret;
}

static int open_audio(void) {
  const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
  if (!codec || !(g_aenc = avcodec_alloc_context3(codec))) return -1;
  g_aenc->sample_fmt = AV_SAMPLE_FMT_FLTP;
  g_aenc->sample_rate = g_sample_rate;
  av_channel_layout_default(&g_aenc->ch_layout, 1);
  g_aenc->bit_rate = 32000;
  g_aenc->time_base = (AVRational) {1, g_sample_rate};
  if (g_oc->oformat->flags & AVFMT_GLOBALHEADER) g_aenc->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
  if (avcodec_open2(g_aenc, codec, NULL) < 0) return -1;
  g_ast = avformat_new_stream(g_oc, NULL);
  avcodec_parameters_from_context(g_ast->codecpar, g_aenc);
  g_ast->time_base = g_aenc->time_base;
  g_aframe = av_frame_alloc();
  g_aframe->nb_samples = g_aenc->frame_size;
  g_aframe->format = g_aenc->sample_fmt;
  g_aframe->sample_rate = g_sample_rate;
  av_channel_layout_copy(&g_aframe->ch_layout, &g_aenc->ch_layout);
  g_afill = 0;
  g_apts = 0;
  return av_frame_get_buffer(g_aframe, 0);
}

/* Adds the tracks and writes the header at the first key frame; rec lock held. */
static int begin_recording(int width, int height) {
  g_vst = avformat_new_stream(g_oc, NULL);
  AVCodecParameters *par = g_vst->codecpar;
  par->codec_type = AVMEDIA_TYPE_VIDEO;
  par->codec_id = AV_CODEC_ID_H264;
  par->width = width;
  par->height = height;
  par->extradata = av_mallocz(g_sps_len + g_pps_len + AV_INPUT_BUFFER_PADDING_SIZE);
  par->extradata_size = g_sps_len + g_pps_len;
  memcpy(par->extradata, g_sps, g_sps_len);
  memcpy(par->extradata + g_sps_len, g_pps, g_pps_len);
  g_vst->time_base = (AVRational) {1, g_rec_fps};
  if (g_audio_on && open_audio() < 0) return -1;
  g_vpts = 0;
  return avformat_write_header(g_oc, NULL);
}

static void free_recording(void) {
  if (g_oc) {
    avio_closep(&g_oc->pb);
    avformat_free_context(g_oc);
  }
  avcodec_free_context(&g_aenc);
  av_frame_free(&g_aframe);
  g_oc = NULL;
  g_vst = g_ast = NULL;
  g_rec_state = REC_NONE;
  g_audio_on = 0;
}

static void record_unit(uint8_t *data, int len, int key, int width, int height) {
  pthread_mutex_lock(&g_rec_lock);
  if (g_rec_state == REC_WAIT_KEY && key && g_sps_len && g_pps_len) {
    if (begin_recording(width, height) < 0) {
      fprintf(stderr, "native-lib: cannot start the MP4\n");
      free_recording();
    } else {
      g_rec_state = REC_WRITING;
    }
  }
  if (g_rec_state == REC_WRITING) {
    AVPacket *pkt = av_packet_alloc();
    pkt->data = data;
    pkt->size = len;
    pkt->pts = pkt->dts = g_vpts++;
    pkt->duration = 1;
    if (key) pkt->flags |= AV_PKT_FLAG_KEY;
    write_packet(pkt, (AVRational) {1, g_rec_fps}, g_vst);
    av_packet_free(&pkt);
  }
  pthread_mutex_unlock(&g_rec_lock);
}

struct receiver {
  AVCodecContext *dec;
  AVFrame *frame;
  uint8_t *unit; /* the access unit being gathered: parameter sets and a picture */
  int unit_len, unit_cap;
  uint8_t *frag; /* the fragmented NAL unit being joined */
  int frag_len, frag_cap, frag_ok;
};

static void append(uint8_t **buf, int *len, int *cap, const uint8_t *data, int n) {
  if (*len + n > *cap) {
    *cap = (*len + n) * 2;
    *buf = realloc(*buf, *cap + AV_INPUT_BUFFER_PADDING_SIZE);
  }
  memcpy(*buf + *len, data, n);
  *len += n;
}

static void on_nal(JNIEnv *env, struct receiver *r, const uint8_t *nal, int len) {
  if (len < 5 || nal[0] || nal[1] || nal[2] || nal[3] != 1) return;
  int type = nal[4] & 0x1f;
  if (type == 7 && len <= (int) sizeof(g_sps)) memcpy(g_sps, nal, g_sps_len = len);
  if (type == 8 && len <= (int) sizeof(g_pps)) memcpy(g_pps, nal, g_pps_len = len);
  append(&r->unit, &r->unit_len, &r->unit_cap, nal, len);
  if (type != 1 && type != 5) return;
  if (!g_sps_len || !g_pps_len) { /* joined mid-stream: wait for the parameter sets */
    r->unit_len = 0;
    return;
  }

  AVPacket *pkt = av_packet_alloc();
  pkt->data = r->unit;
  pkt->size = r->unit_len;
  if (avcodec_send_packet(r->dec, pkt) >= 0) {
    while (avcodec_receive_frame(r->dec, r->frame) >= 0) keep_picture(env, r->frame);
  }
  av_packet_free(&pkt);
  record_unit(r->unit, r->unit_len, type == 5, r->dec->width, r->dec->height);
  r->unit_len = 0;
}

static void on_packet(JNIEnv *env, struct receiver *r, const uint8_t *p, int n) {
  if (n < 13 || p[0] != 0x80) return;
  if (p[12] == 0) {
    on_nal(env, r, p + 13, n - 13);
  } else if ((p[12] & 0x1f) == 0x1c && n >= 14) {
    if (p[13] & 0x80) {
      r->frag_len = 0;
      r->frag_ok = 1;
    }
    if (!r->frag_ok) return;
    append(&r->frag, &r->frag_len, &r->frag_cap, p + 14, n - 14);
    if (p[13] & 0x40) {
      on_nal(env, r, r->frag, r->frag_len);
      r->frag_ok = 0;
    }
  }
}

static void *rtp_thread(void *arg) {
  JNIEnv *env;
  (*g_vm)->AttachCurrentThread(g_vm, (void **) &env, NULL);
  int sock = socket(AF_INET, SOCK_DGRAM, 0);
  int one = 1, rcvbuf = 1 << 20;
  struct timeval tv = {0, 200000};
  setsockopt(sock, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
  setsockopt(sock, SOL_SOCKET, SO_RCVBUF, &rcvbuf, sizeof(rcvbuf));
  setsockopt(sock, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
  struct sockaddr_in addr = {0};
  addr.sin_family = AF_INET;
  addr.sin_port = htons(g_port);
  addr.sin_addr.s_addr = htonl(INADDR_ANY);
  if (bind(sock, (struct sockaddr *) &addr, sizeof(addr)) < 0) {
    perror("native-lib: bind");
    g_running = 0;
  }

  g_sps_len = g_pps_len = 0;
  struct receiver r = {0};
  const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);
  r.dec = avcodec_alloc_context3(codec);
  r.dec->thread_count = 1;
  r.dec->flags |= AV_CODEC_FLAG_LOW_DELAY;
  avcodec_open2(r.dec, codec, NULL);
  r.frame = av_frame_alloc();

  uint8_t buf[65536];
  while (g_running) {
    ssize_t n = recv(sock, buf, sizeof(buf), 0);
    if (n > 0) on_packet(env, &r, buf, (int) n);
  }
  close(sock);
  avcodec_free_context(&r.dec);
  av_frame_free(&r.frame);
  free(r.unit);
  free(r.frag);
  (*g_vm)->DetachCurrentThread(g_vm);
  return NULL;
}

JNIEXPORT jint JNICALL
Java_com_ralneno_aerialc_ui_MainPresenter2_nativeInit(JNIEnv *env, jobject thiz, jobject surface) {
  if (g_presenter) (*env)->DeleteGlobalRef(env, g_presenter);
  g_presenter = (*env)->NewGlobalRef(env, thiz);
  g_dec_callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "decCallBack",
                                       "(II[B[B[B)V");
  return 0;
}

JNIEXPORT jint JNICALL
Java_com_ralneno_aerialc_ui_MainPresenter2_startRtp(JNIEnv *env, jobject thiz, jstring ip,
                                                    jint port, jobject surface) {
  if (g_running) return 0;
  g_port = port;
  g_running = 1;
  return pthread_create(&g_thread, NULL, rtp_thread, NULL) == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL
Java_com_ralneno_aerialc_ui_MainPresenter2_stopRtp(JNIEnv *env, jobject thiz) {
  if (!g_thread) return 0;
  g_running = 0;
  pthread_join(g_thread, NULL);
  g_thread = 0;
  pthread_mutex_lock(&g_pic_lock); /* the stream has ended: no picture to save */
  free(g_pic);
  g_pic = NULL;
  pthread_mutex_unlock(&g_pic_lock);
  return 0;
}

static void msg_callback(JNIEnv *env, jobject thiz, int what, const char *msg) {
  jmethodID id = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "msgCallBack",
                                     "(ILjava/lang/String;)V");
  (*env)->CallVoidMethod(env, thiz, id, what, (*env)->NewStringUTF(env, msg));
}

/* Encodes the newest picture as a JPEG; returns its size or a negative error. */
static int write_jpeg(const char *path) {
  const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_MJPEG);
  AVCodecContext *enc = avcodec_alloc_context3(codec);
  AVFrame *frame = av_frame_alloc();
  AVPacket *pkt = av_packet_alloc();
  int w = g_pic_w, h = g_pic_h, ret;
  enc->width = w;
  enc->height = h;
  enc->pix_fmt = AV_PIX_FMT_YUVJ420P;
  enc->time_base = (AVRational) {1, 25};
  ret = avcodec_open2(enc, codec, NULL);
  if (ret >= 0) {
    frame->width = w;
    frame->height = h;
    frame->format = enc->pix_fmt;
    frame->data[0] = g_pic;
    frame->data[1] = g_pic + w * h;
    frame->data[2] = frame->data[1] + chroma(w) * chroma(h);
    frame->linesize[0] = w;
    frame->linesize[1] = frame->linesize[2] = chroma(w);
    ret = avcodec_send_frame(enc, frame);
  }
  if (ret >= 0) ret = avcodec_receive_packet(enc, pkt);
  if (ret >= 0) {
    FILE *f = fopen(path, "wb");
    ret = f && fwrite(pkt->data, 1, pkt->size, f) == (size_t) pkt->size ? pkt->size : -1;
    if (f && fclose(f) != 0) ret = -1;
  }
  av_packet_free(&pkt);
  av_frame_free(&frame);
  avcodec_free_context(&enc);
  return ret;
}

JNIEXPORT jint JNICALL
Java_com_ralneno_aerialc_ui_MainPresenter2_savePic(JNIEnv *env, jobject thiz, jstring jpath) {
  const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
  pthread_mutex_lock(&g_pic_lock);
  int ret = g_pic ? write_jpeg(path) : -1;
  const char *reason = g_pic ? "cannot write the picture" : "no picture yet";
  pthread_mutex_unlock(&g_pic_lock);
  if (ret < 0) {
    msg_callback(env, thiz, 11, reason);
  } else {
    msg_callback(env, thiz, 10, path);
  }
  (*env)->ReleaseStringUTFChars(env, jpath, path);
  return ret < 0 ? -1 : 0;
}

JNIEXPORT void JNICALL
Java_com_ralneno_aerialc_ui_MP4EncoderHelper_setAudioSampleRate(JNIEnv *env, jclass cls,
                                                                jint rate) {
  g_sample_rate = rate;
}

/* Opens fileName; the video starts at the next key frame and is timed at fps. */
JNIEXPORT jint JNICALL
Java_com_ralneno_aerialc_ui_MP4EncoderHelper_start(JNIEnv *env, jclass cls, jstring jname,
                                                   jint fps) {
  const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
  pthread_mutex_lock(&g_rec_lock);
  free_recording();
  g_rec_fps = fps > 0 ? fps : 60;
  int ret = avformat_alloc_output_context2(&g_oc, NULL, "mp4", name);
  if (ret >= 0) ret = avio_open(&g_oc->pb, name, AVIO_FLAG_WRITE);
  if (ret < 0) {
    free_recording();
  } else {
    g_rec_state = REC_WAIT_KEY;
  }
  pthread_mutex_unlock(&g_rec_lock);
  (*env)->ReleaseStringUTFChars(env, jname, name);
  return ret < 0 ? -1 : 0;
}

JNIEXPORT void JNICALL
Java_com_ralneno_aerialc_ui_MP4EncoderHelper_audioStart(JNIEnv *env, jclass cls) {
  pthread_mutex_lock(&g_rec_lock);
  if (g_rec_state == REC_WAIT_KEY) g_audio_on = 1;
  pthread_mutex_unlock(&g_rec_lock);
}

JNIEXPORT void JNICALL
Java_com_ralneno_aerialc_ui_MP4EncoderHelper_audioStop(JNIEnv *env, jclass cls) {
  pthread_mutex_lock(&g_rec_lock);
  g_audio_on = 0;
  pthread_mutex_unlock(&g_rec_lock);
}

/*
 * Encodes 16-bit little-endian mono PCM into the recording's AAC track. Returns len, 0 when the
 * samples are not recorded (no audio track, or before the first key frame), -1 on no open
 * recording or a failure.
 */
JNIEXPORT jint JNICALL
Java_com_ralneno_aerialc_ui_MP4EncoderHelper_writePCMData(JNIEnv *env, jclass cls,
                                                          jbyteArray data, jint len) {
  int ret = len;
  pthread_mutex_lock(&g_rec_lock);
  if (g_rec_state == REC_NONE) {
    ret = -1;
  } else if (g_rec_state != REC_WRITING || !g_audio_on || !g_ast) {
    ret = 0;
  } else {
    jbyte *pcm = (*env)->GetByteArrayElements(env, data, NULL);
    for (int i = 0; i + 1 < len && ret >= 0; i += 2) {
      int16_t s = (int16_t) ((uint8_t) pcm[i] | ((uint8_t) pcm[i + 1] << 8));
      if (g_afill == 0 && av_frame_make_writable(g_aframe) < 0) {
        ret = -1;
        break;
      }
      ((float *) g_aframe->data[0])[g_afill++] = s / 32768.0f;
      if (g_afill == g_aframe->nb_samples) {
        g_aframe->pts = g_apts;
        g_apts += g_afill;
        g_afill = 0;
        if (encode_audio(g_aframe) < 0) ret = -1;
      }
    }
    (*env)->ReleaseByteArrayElements(env, data, pcm, JNI_ABORT);
  }
  pthread_mutex_unlock(&g_rec_lock);
  return ret;
}

/* Finishes the MP4 so that it plays. */
JNIEXPORT void JNICALL
Java_com_ralneno_aerialc_ui_MP4EncoderHelper_close(JNIEnv *env, jclass cls) {
  pthread_mutex_lock(&g_rec_lock);
  if (g_rec_state == REC_WRITING) {
    if (g_aenc) encode_audio(NULL);
    av_write_trailer(g_oc);
  }
  free_recording();
  pthread_mutex_unlock(&g_rec_lock);
}

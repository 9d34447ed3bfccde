/*
 * Decodes one bundled asset and streams it to an AudioTrack. play() starts a worker that runs
 * decode, which selects the first audio track and feeds samples through MediaCodec. Each PCM chunk
 * is written to a track opened lazily from the decoder's output format, then drain waits for
 * playback to catch up. The volatile fields are shared by the worker and the main thread:
 * setVolume and setPaused act on the live track, and stop only sets a flag that the worker's loops
 * poll. The worker always releases codec, extractor and track, then posts one outcome unless
 * stop() came first.
 */
package com.elsalix.prayer;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Plays one bundled recording: the platform's extractor and decoder turn it into 16-bit PCM on a
 * worker thread, and an AudioTrack with the caller's attributes plays it. Callbacks arrive on the
 * main thread, once, and never after stop().
 */
final class PcmAudioPlayer {
  interface Listener { void complete(); void error(Exception cause); }

  private final Context context;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Set by stop() or by the posted outcome. Once true, the decode, write and drain loops exit and
   * no listener call is made.
   */
  private volatile boolean stopped;
  private volatile boolean paused;
  /**
   * Kept so that a track opened after setVolume starts at the latest value.
   */
  private volatile float volume;
  private volatile AudioTrack track;

  PcmAudioPlayer(Context context) {
    this.context = context.getApplicationContext();
  }

  void play(String assetPath, AudioAttributes attributes, float volume, Listener listener) {
    this.volume = volume;
    new Thread(() -> {
      Exception failure = null;
      try {
        decode(assetPath, attributes);
      } catch (Exception cause) {
        failure = cause;
      }
      Exception result = failure;
      // stop() runs on the main thread too, so this check and the callback cannot interleave with it.
      main.post(() -> {
        if (stopped) return;
        // Marking the player stopped here makes a later stop() harmless and keeps the outcome to
        // one listener call.
        stopped = true;
        if (result == null) listener.complete(); else listener.error(result);
      });
    }, "elsalix-pcm").start();
  }

  void setVolume(float value) {
    volume = value;
    AudioTrack current = track;
    if (current != null) current.setVolume(value);
  }

  void setPaused(boolean value) {
    paused = value;
    AudioTrack current = track;
    if (current == null) return;
    try {
      if (value) current.pause(); else current.play();
    } catch (IllegalStateException ignored) {
      // The worker already released the track.
    }
  }

  void stop() {
    stopped = true;
  }

  private void decode(String assetPath, AudioAttributes attributes) throws IOException {
    MediaExtractor extractor = new MediaExtractor();
    MediaCodec codec = null;
    try {
      try (AssetFileDescriptor file = context.getAssets().openFd(assetPath)) {
        extractor.setDataSource(file);
      }
      MediaFormat format = null;
      // The loop ends at the first audio track, because format becomes non-null once one is
      // selected.
      for (int i = 0; i < extractor.getTrackCount() && format == null; i++) {
        MediaFormat candidate = extractor.getTrackFormat(i);
        String mime = candidate.getString(MediaFormat.KEY_MIME);
        if (mime != null && mime.startsWith("audio/")) {
          extractor.selectTrack(i);
          format = candidate;
        }
      }
      if (format == null) throw new IOException("No audio track in " + assetPath);
      // A missing decoder for the MIME type surfaces as an exception and reaches listener.error
      // through the worker.
      codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
      codec.configure(format, null, null, 0);
      codec.start();
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      boolean inputDone = false;
      long frames = 0;
      while (!stopped) {
        if (!inputDone) {
          // The timeout is in microseconds, so each wait lasts at most 10 ms and the stopped flag
          // is polled often.
          int input = codec.dequeueInputBuffer(10_000);
          if (input >= 0) {
            int size = extractor.readSampleData(codec.getInputBuffer(input), 0);
            // readSampleData returns a negative size at the end of the stream. An empty buffer
            // with END_OF_STREAM is then queued, with its size clamped to 0.
            inputDone = size < 0;
            codec.queueInputBuffer(input, 0, Math.max(0, size), inputDone ? 0 : extractor.getSampleTime(),
                inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            if (!inputDone) extractor.advance();
          }
        }
        int output = codec.dequeueOutputBuffer(info, 10_000);
        if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          MediaFormat changed = codec.getOutputFormat();
          // Only a format that carries a sample rate replaces the one open() reads. Once a track
          // exists, open() returns it unchanged.
          if (changed.containsKey(MediaFormat.KEY_SAMPLE_RATE)) format = changed;
        } else if (output >= 0) {
          if (info.size > 0) {
            ByteBuffer pcm = codec.getOutputBuffer(output);
            byte[] chunk = new byte[info.size];
            pcm.position(info.offset);
            pcm.get(chunk);
            // The frame total lets drain know how far the playback head must move.
            frames += write(open(format, attributes), chunk);
          }
          codec.releaseOutputBuffer(output, false);
          // The decoder's own end-of-stream flag is the normal exit. Otherwise the loop ends only
          // through stop().
          if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
        }
      }
      // drain returns at once if stop() was called or no track was ever opened.
      drain(frames);
    } finally {
      if (codec != null) codec.release();
      extractor.release();
      // Clearing track before releasing it lets main-thread setVolume and setPaused skip it.
      // setPaused still catches the state error if it races the release.
      AudioTrack current = track;
      track = null;
      if (current != null) current.release();
    }
  }

  private AudioTrack open(MediaFormat format, AudioAttributes attributes) {
    // One track serves the whole recording.
    if (track != null) return track;
    int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    // Any channel count other than 1 is played as stereo.
    int mask = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1
        ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
    AudioTrack created = new AudioTrack.Builder()
        .setAudioAttributes(attributes)
        .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(rate).setChannelMask(mask).build())
        .setBufferSizeInBytes(Math.max(8192, AudioTrack.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT)))
        .setTransferMode(AudioTrack.MODE_STREAM)
        .build();
    created.setVolume(volume);
    track = created;
    // paused is read after track is published, so a setPaused on the main thread is never lost.
    if (!paused) created.play();
    return created;
  }

  /** Writes without blocking, so a paused track holds the worker here until resume or stop. */
  private long write(AudioTrack out, byte[] chunk) throws IOException {
    int done = 0;
    while (done < chunk.length && !stopped) {
      // A non-blocking write returns 0 when the buffer is full, for example while paused. The loop
      // then sleeps 20 ms and retries, still honouring stopped.
      int written = out.write(chunk, done, chunk.length - done, AudioTrack.WRITE_NON_BLOCKING);
      if (written < 0) throw new IOException("AudioTrack write failed: " + written);
      done += written;
      if (written == 0) sleep();
    }
    // 16-bit samples are 2 bytes per channel. 1024 bytes are 512 frames in mono and 256 in stereo.
    return done / (2L * out.getChannelCount());
  }

  /** Waits until the track has played what was written; a head that stops moving ends the wait. */
  private void drain(long frames) {
    AudioTrack out = track;
    if (out == null) return;
    long last = -1;
    for (int still = 0; !stopped && still < 100; ) {
      // The head position is a 32-bit count returned as an int, so it is masked to read it as
      // unsigned.
      long head = out.getPlaybackHeadPosition() & 0xFFFFFFFFL;
      if (head >= frames) return;
      // still counts polls with no head movement, and a pause resets it. 100 polls of 20 ms end
      // the wait after about 2 s without progress.
      still = paused || head != last ? 0 : still + 1;
      last = head;
      sleep();
    }
  }

  private static void sleep() {
    try {
      Thread.sleep(20);
    } catch (InterruptedException interrupted) {
      // Restores the interrupt flag so the worker's caller can still see it.
      Thread.currentThread().interrupt();
    }
  }
}

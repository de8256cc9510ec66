/*
 * Routes decoded voice to the phone earpiece while the user's preference asks for it. route
 * creates or stops the single instance, and push converts each user's PCM bytes into 20 ms frames
 * on that user's queue. A dedicated thread then mixes one frame per primed user into a streaming
 * AudioTrack. start saves the previous audio mode and speaker state, and stop restores them and
 * releases the track and wake lock, so every successful start must be followed by stop.
 */
package app.zalnerel.mobile;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;
import android.os.PowerManager;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

// Plays inbound voice through the phone earpiece; a proximity wake lock turns the screen off like a call.
final class Earpiece {
  private static Earpiece cur;    // one VC at a time

  // Starts earpiece playback when pref is "earpiece", stops it otherwise.
  static synchronized void route(Context c, String pref) {
    boolean on = "earpiece".equals(pref);
    // A failed start leaves cur null, so the next call to route retries.
    if (on && cur == null) { cur = new Earpiece(c); if (!cur.start()) cur = null; }
    else if (!on && cur != null) { cur.stop(); cur = null; }
  }
  static boolean active() { return cur != null; }
  /**
   * Expects little-endian 16-bit mono PCM at 48 kHz: 1920 bytes give 960 shorts, one 20 ms frame,
   * and an odd trailing byte is dropped.
   */
  static void push(long uid, byte[] dec) {
    Earpiece e = cur;
    if (e == null || dec.length < 2) return;
    short[] s = new short[dec.length / 2];
    // The low byte is masked to 0..255, while the high byte keeps its sign through the shift,
    // which reproduces the signed sample.
    for (int i = 0; i < s.length; i++) s[i] = (short) ((dec[i * 2] & 0xff) | (dec[i * 2 + 1] << 8));
    synchronized (e.queues) {
      ArrayDeque<short[]> q = e.queues.get(uid);
      if (q == null) { q = new ArrayDeque<>(); e.queues.put(uid, q); }
      q.add(s);
      // cap ~200 ms of queued audio per user
      while (q.size() > 10) q.poll();
    }
  }

  final Context appContext;
  AudioTrack track; volatile boolean run; Thread thread;
  PowerManager.WakeLock prox;
  boolean oldSpeaker; int oldMode;   // restored in stop()
  // Per-user de-jitter queues of 20 ms frames.
  final Map<Long, ArrayDeque<short[]>> queues = new HashMap<>();
  /**
   * Per-user flag set once three frames have queued, and cleared when that user's queue runs dry.
   */
  final Map<Long, Boolean> primed = new HashMap<>();

  private Earpiece(Context c) { appContext = c.getApplicationContext(); }

  boolean start() {
    try {
      android.media.AudioManager am = (android.media.AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
      if (am != null) {
        // Saved so stop can put the audio mode and speakerphone back.
        oldMode = am.getMode();
        oldSpeaker = am.isSpeakerphoneOn();
        am.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
        if (Build.VERSION.SDK_INT >= 31) {
          try { Comm31.pickEarpiece(am); } catch (Throwable t) { am.setSpeakerphoneOn(false); }
        } else am.setSpeakerphoneOn(false);
      }
      // Voice-communication usage / voice-call stream so Android routes playback to the earpiece.
      int bytes = Math.max(AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2, 7680);
      if (Build.VERSION.SDK_INT >= 23) track = new AudioTrack.Builder()
        .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
        .setAudioFormat(new AudioFormat.Builder().setSampleRate(48000).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
        .setBufferSizeInBytes(bytes).setTransferMode(AudioTrack.MODE_STREAM).build();
      else track = new AudioTrack(android.media.AudioManager.STREAM_VOICE_CALL, 48000, AudioFormat.CHANNEL_OUT_MONO,
        AudioFormat.ENCODING_PCM_16BIT, bytes, AudioTrack.MODE_STREAM);
      // stop here releases the track and restores the saved audio state before reporting failure.
      if (track.getState() != AudioTrack.STATE_INITIALIZED) { stop(); return false; }
      track.play();
      // Proximity wake lock turns the screen off near the ear, when supported
      PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
      if (pm != null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
        prox = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "ZalneRel:ear");
        prox.setReferenceCounted(false);
        // Non-reference-counted, so the single release in stop frees it whatever the acquire
        // count.
        prox.acquire(6 * 60 * 60 * 1000L);   // 6h safety cap; released in stop()
      }
      run = true;
      thread = new Thread(new Runnable() { public void run() { loop(); } }, "zalnerel earpiece");
      thread.setPriority(Thread.MAX_PRIORITY);
      thread.start();
      return true;
    } catch (Exception e) { stop(); return false; }
  }

  void loop() {
    final int SHORTS = 960;   // 960 mono shorts = 20 ms at 48 kHz
    short[] out = new short[SHORTS];
    int[] mix = new int[SHORTS];
    // Each pass mixes at most one frame per primed user, and the blocking write paces the loop at
    // real time.
    while (run) {
      java.util.Arrays.fill(mix, 0);
      synchronized (queues) {
        for (Map.Entry<Long, ArrayDeque<short[]>> en : queues.entrySet()) {
          ArrayDeque<short[]> q = en.getValue();
          Boolean pr = primed.get(en.getKey());
          // wait for 3 queued frames before playing a user
          if (pr == null || !pr) { if (q.size() >= 3) primed.put(en.getKey(), true); else continue; }
          short[] s = q.poll();
          // A drained queue un-primes the user, who must rebuild three frames before being heard
          // again.
          if (s == null) { primed.put(en.getKey(), false); continue; }
          // Frames shorter than 960 samples add only their own length; samples beyond 960 are
          // ignored.
          for (int i = 0; i < SHORTS && i < s.length; i++) mix[i] += s[i];
        }
      }
      for (int i = 0; i < SHORTS; i++)
        out[i] = (short) (mix[i] > 32767 ? 32767 : mix[i] < -32768 ? -32768 : mix[i]);
      // A negative write result or an exception ends the thread, leaving run set.
      try { if (track.write(out, 0, SHORTS) < 0) break; } catch (Exception e) { break; }
    }
  }

  void stop() {
    run = false;
    // Waits at most 300 ms for the mixer thread before releasing the track it writes to.
    try { if (thread != null) thread.join(300); } catch (InterruptedException e) {}
    try { if (track != null) { track.stop(); track.release(); } } catch (Exception e) {}
    track = null;
    if (prox != null && prox.isHeld()) prox.release();
    android.media.AudioManager am = (android.media.AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
    if (am != null) {
      if (Build.VERSION.SDK_INT >= 31) try { Comm31.clear(am); } catch (Throwable t) {}
      am.setSpeakerphoneOn(oldSpeaker);
      // If the saved mode was already in-communication, MODE_NORMAL is restored instead.
      am.setMode(oldMode == android.media.AudioManager.MODE_IN_COMMUNICATION
        ? android.media.AudioManager.MODE_NORMAL : oldMode);
    }
  }
}

/*
 * Rings for one incoming call at a time, keeping the room, ringtone and vibrator in static fields
 * shared by all callers. start replaces whatever is ringing, and stop(r) ends the ringing only for
 * the room that started it. Every method is synchronized on the class, so a start and a stop
 * cannot interleave.
 */
package com.pelrivik.p2pcall;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Dering panggilan masuk untuk satu ruang: nada dering bawaan berulang
 * plus getar, sampai dihentikan.
 */
final class Ringer {

  /**
   * Vibration waveform of 0 ms delay, 1000 ms on and 1000 ms off; with repeat index 0 in start it
   * loops from the beginning until cancel.
   */
  private static final long[] PATTERN = {0, 1000, 1000};
  private static String room;
  private static Ringtone tone;
  private static Vibrator vibrator;

  static synchronized void start(Context ctx, String r) {
    // Stopping first means a second start for another room replaces the current ring instead of
    // layering two tones and vibrations.
    stop();
    room = r;
    tone = RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
    if (tone != null) {
      tone.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
      // Before API 28 the tone plays once, and only the vibration keeps repeating.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) tone.setLooping(true);
      tone.play();
    }
    vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
    if (vibrator == null) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrator.vibrate(VibrationEffect.createWaveform(PATTERN, 0));
    else vibrator.vibrate(PATTERN, 0);
  }

  /** Berhenti hanya bila ruang ini yang sedang berdering. */
  static synchronized void stop(String r) {
    // A null or different room does nothing; for example, stop("r2") while "r1" rings leaves it
    // ringing.
    if (r != null && r.equals(room)) stop();
  }

  /** Hentikan dering apa pun. */
  static synchronized void stop() {
    if (tone != null) tone.stop();
    if (vibrator != null) vibrator.cancel();
    tone = null;
    vibrator = null;
    room = null;
  }
}

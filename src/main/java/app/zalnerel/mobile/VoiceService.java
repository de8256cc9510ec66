/*
 * Keeps the app in the foreground while a voice call runs in the page, showing the ongoing-call
 * notification. The bridge's callStart starts it with the call's label and callEnd stops it; when
 * it ends, earpiece playback ends with it.
 */
package app.zalnerel.mobile;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class VoiceService extends Service {
  static volatile boolean running = false;

  @Override public void onCreate() {
    super.onCreate();
    running = true;
    Notifier.channels(this);
  }

  @Override public int onStartCommand(Intent in, int f, int id) {
    try { startForeground(9, Notifier.call(this, in == null ? null : in.getStringExtra("label"))); }
    catch (Exception e) { stopSelf(); }
    return START_NOT_STICKY;
  }

  @Override public void onDestroy() {
    running = false;
    Earpiece.route(this, "off");
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent i) { return null; }
}

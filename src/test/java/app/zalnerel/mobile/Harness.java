package app.zalnerel.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.StandIn;

/** What the tests share: the app, the stand-in server on free ports, and a clean slate. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
  Application app;
  StandIn server;
  ServiceController<BgService> bg;

  @Before public void setUp() throws Exception {
    for (Class<?> c : new Class<?>[]{ WebPack.class, Link.class, Updater.class, Earpiece.class }) set(c, c == Earpiece.class ? "cur" : "inst", null);
    BgService.running = false; VoiceService.running = false; MainActivity.visible = false; MainActivity.current = null;
    app = RuntimeEnvironment.getApplication();
    serve(1, 1);
  }

  /** A stand-in on free ports that offers these app and web versions, and the app pointed at it. */
  void serve(int andv, int webv) throws Exception {
    if (server != null) server.stop();
    server = new StandIn(0, 0, andv, webv);
    prefs().edit().putString("server", "localhost:" + server.linkPort()).putString("content", "https://localhost:" + server.contentPort()).apply();
  }

  @After public void tearDown() {
    if (bg != null) bg.destroy();
    server.stop();
  }

  static void set(Class<?> c, String field, Object v) throws Exception {
    Field f = c.getDeclaredField(field); f.setAccessible(true); f.set(null, v);
  }

  SharedPreferences prefs() { return BgService.prefs(app); }

  /** BgService as the app starts it, signed in as the stand-in's user with this token. */
  BgService startBg(String token) {
    prefs().edit().putString("token", token).apply();
    bg = Robolectric.buildService(BgService.class).create().startCommand(0, 1);
    return bg.get();
  }

  /** Wait for cond, running the main looper and cutting BgService's waits short meanwhile. */
  static void await(BooleanSupplier cond) throws Exception {
    for (long end = System.nanoTime() + 10_000_000_000L; !cond.getAsBoolean(); Thread.sleep(20)) {
      assertTrue("timed out", System.nanoTime() < end);
      BgService.poke();
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  int count(String type) {
    synchronized (server.got) { return (int) server.got.stream().filter(p -> p.t.equals(type)).count(); }
  }

  Notification posted(String tag, int id) {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(tag, id);
  }
}

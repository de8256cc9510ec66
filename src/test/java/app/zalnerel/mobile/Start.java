/*
 * run opens MainActivity from the launch intent, hands a token to the bridge and leaves the app.
 * It then loops forever, acting for Android where Robolectric does not. Each pass creates or
 * reuses the services the app asked to start, destroys those it asked to stop, and reports
 * BgService sign-in changes and newly posted notifications. The pass ends by advancing the main
 * looper.
 */
package app.zalnerel.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The start (README), not part of the plain test run: the app under Robolectric, pointed at the
 * stand-in on this machine. It does Android's part: launches MainActivity as the launcher does,
 * hands -Dtoken to the bridge as the page does after sign-in, lets the user leave the app, creates
 * the services the app starts (destroys those it stops), runs the main looper and prints every
 * notification the app posts, until it is stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  static void say(String s) { System.out.println("[app] " + s); }

  /**
   * Needed for the Class.forName result, narrowed to a Service class when a service is built from
   * its intent.
   */
  @SuppressWarnings("unchecked")
  @Test public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Points the app at ports 7443 and 8443, where StandIn.main listens.
    BgService.prefs(app).edit().putString("server", "localhost:7443").putString("content", "https://localhost:8443").apply();
    ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    MainActivity a = screen.get();
    say("opened " + shadowOf(a.web).getLastLoadedUrl());
    ((MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("ZalneRel")).token(System.getProperty("token", "tok-ann"));
    say("the page handed over its token; the user leaves the app");
    screen.pause().stop();

    Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    // Tracked by identity, not equals, so each posted Notification object is printed once.
    Set<Notification> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    boolean signedIn = false;
    while (true) {
      // One controller per service class: the first start intent creates the service, and later
      // ones rerun startCommand on the same instance with the new intent.
      for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
        ServiceController<? extends Service> c = services.get(i.getComponent().getClassName());
        if (c == null) {
          c = Robolectric.buildService((Class<? extends Service>) Class.forName(i.getComponent().getClassName()), i).create();
          services.put(i.getComponent().getClassName(), c);
          say("started " + i.getComponent().getShortClassName());
        }
        c.withIntent(i).startCommand(0, 1);
      }
      // A stop for a service that never started finds no controller and is ignored.
      for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null;) {
        ServiceController<? extends Service> c = services.remove(i.getComponent().getClassName());
        if (c != null) { c.destroy(); say("stopped " + i.getComponent().getShortClassName()); }
      }
      BgService bg = services.containsKey(BgService.class.getName()) ? (BgService) services.get(BgService.class.getName()).get() : null;
      // signedIn holds the last state reported, so a line is printed only when BgService's flag
      // changes.
      if (bg != null && bg.signedIn != signedIn) say((signedIn = bg.signedIn) ? "background connection signed in as " + bg.myName : "background connection closed");
      for (Notification n : shadowOf(nm).getAllNotifications()) {
        if (!seen.add(n)) continue;
        StringBuilder s = new StringBuilder("notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
            .append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        if (n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT) != null) s.append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
        if (n.actions != null) for (Notification.Action x : n.actions) s.append(" [").append(x.title).append("]");
        say(s.toString());
      }
      // Advances the looper's clock by 100 ms, then sleeps 100 ms of real time so work on other
      // threads can progress between passes.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(100);
    }
  }
}

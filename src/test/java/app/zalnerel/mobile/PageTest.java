/*
 * Drives MainActivity through Robolectric and calls its JavaScript bridge as the page would, then
 * checks what reaches the WebView, system services and notification tray. open keeps the
 * controller in screen, so later lifecycle steps and new intents act on the same activity. bridge
 * fetches the object registered under "ZalneRel", and js idles the main looper before it reads the
 * last evaluated script.
 */
package app.zalnerel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsetsController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowContentResolver;

/** The jobs that run through the page: MainActivity as Robolectric launches it, the bridge called as the page calls it. */
public class PageTest extends Harness {
  /**
   * Controller of the activity the latest open call built; pause, restart and newIntent in the
   * tests act on it.
   */
  ActivityController<MainActivity> screen;

  MainActivity open(Intent i) {
    screen = Robolectric.buildActivity(MainActivity.class, i).setup();
    return screen.get();
  }

  /**
   * Looked up on the WebView's shadow by the name the page uses, so the tests call the same object
   * the page gets.
   */
  MainActivity.Bridge bridge(MainActivity a) { return (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("ZalneRel"); }

  static String js(MainActivity a) {
    // Runs pending main-looper tasks first; without it, script the activity has posted would not
    // yet be evaluated and the read would see an older value or null.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(a.web).getLastEvaluatedJavascript();
  }

  @Test public void loadsTheBuiltInPageOrANewerPackAndBackGoesThroughHistory() throws Exception {
    MainActivity a = open(null);
    assertEquals("file:///android_asset/www/index.html", shadowOf(a.web).getLastLoadedUrl());
    // With history, back calls goBack once; without it, back moves the task to the back instead of
    // finishing it.
    shadowOf(a.web).setCanGoBack(true);
    a.onBackPressed();
    assertEquals(1, shadowOf(a.web).getGoBackInvocations());
    shadowOf(a.web).setCanGoBack(false);
    a.onBackPressed();
    assertTrue(shadowOf(a).isTaskMovedToBack());

    // A pack directory 2 holding index.html, with active set to 2, makes a fresh activity load
    // that file instead of the asset page.
    File d = new File(app.getFilesDir(), "webpack/2");
    d.mkdirs();
    new FileWriter(new File(d, "index.html")).append("<p>2").close();
    WebPack.get(app).prefs().edit().putInt("active", 2).apply();
    assertEquals("file://" + d + "/index.html", shadowOf(open(null).web).getLastLoadedUrl());
  }

  @Test public void theLockHidesThePageUntilUnlocked() {
    Lock.set(app, true);
    shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
    MainActivity a = open(null);
    assertEquals(View.INVISIBLE, a.web.getVisibility());
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.INVISIBLE, a.web.getVisibility());
    // Back within the grace period, still locked: a new prompt, which unlocks.
    screen.pause().stop().restart().start().resume();
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.VISIBLE, a.web.getVisibility());
    // Back within the grace period after an unlock: no new prompt.
    screen.pause().stop().restart().start().resume();
    assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    // Back after the grace period: a new prompt.
    screen.pause().stop();
    // Moving leftAt back by the grace period makes the next resume count as past it without
    // waiting in real time.
    a.leftAt -= Lock.GRACE_MS;
    screen.restart().start().resume();
    assertEquals(View.INVISIBLE, a.web.getVisibility());
    assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
  }

  @Test public void withoutASecureScreenLockTheLockOpensAtOnce() {
    Lock.set(app, true);
    // Lock is on, but with no secure device lock nothing can prompt, so the page shows at once.
    assertEquals(View.VISIBLE, open(null).web.getVisibility());
  }

  @Test public void aNotificationTapReachesThePageOnceReady() {
    MainActivity a = open(new Intent(app, MainActivity.class).putExtra("cid", "5").putExtra("answer", "1"));
    // The tap is held until the page calls ready(), so no script has been evaluated yet.
    assertNull(js(a));
    bridge(a).ready();
    assertEquals("window.ocOpen && ocOpen(\"5\", \"1\")", js(a));
    screen.newIntent(new Intent(app, MainActivity.class).putExtra("cid", "6"));
    // An intent with no answer extra passes an empty string as the second argument.
    assertEquals("window.ocOpen && ocOpen(\"6\", \"\")", js(a));
  }

  @Test public void settingsFromThePageStartAndStopTheService() {
    MainActivity.Bridge b = bridge(open(null));
    b.notifyConfig("{\"dmMode\":2}");
    b.token("tok-ann");
    // notifyConfig stores the JSON unchanged under bgcfg, and token is what starts BgService.
    assertEquals("{\"dmMode\":2}", prefs().getString("bgcfg", ""));
    assertEquals(BgService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    bg = Robolectric.buildService(BgService.class).create();
    b.background(false);
    assertEquals(BgService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    b.lock(true);
    assertTrue(Lock.enabled(app));
  }

  @Test public void aSavedFileLandsInDownloadsAndAViewerIsAsked() {
    MainActivity a = open(null);
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    // The stream registered for row 1 of Downloads receives what save writes, so the content can
    // be compared below.
    shadowOf(app.getContentResolver()).registerOutputStream(MediaStore.Downloads.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), file);
    assertTrue(bridge(a).save("notes/a.txt", Base64.encodeToString("hello".getBytes(), 0), true));
    assertEquals("hello", file.toString());
    ShadowContentResolver r = shadowOf(app.getContentResolver());
    // "notes/a.txt" is stored as notes_a.txt under Download/ZalneRel, with its slash turned into
    // an underscore; a later update sets IS_PENDING back to 0, and with true as the last argument
    // save then starts an ACTION_VIEW of type text/plain.
    assertEquals("Download/ZalneRel", r.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertEquals("notes_a.txt", r.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    assertEquals(0, (int) r.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    Intent view = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("text/plain", view.getType());
  }

  @Test public void fullscreenAndBarIcons() {
    MainActivity a = open(null);
    bridge(a).fullscreen(true);
    bridge(a).barIcons(true);
    // Both calls take effect through the main looper, so it is idled before the window is read.
    shadowOf(Looper.getMainLooper()).idle();
    WindowInsetsController c = a.getWindow().getInsetsController();
    assertTrue(a.isFull);
    assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, c.getSystemBarsBehavior());
    // barIcons(true) sets the bar appearance flags to 0x18, and barIcons(false) clears them to 0.
    assertEquals(0x18, c.getSystemBarsAppearance());
    bridge(a).fullscreen(false);
    bridge(a).barIcons(false);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(a.isFull);
    assertEquals(0, c.getSystemBarsAppearance());
  }

  @Test public void theEarpieceRouteTakesThePagesPcm() throws Exception {
    MainActivity.Bridge b = bridge(open(null));
    AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    b.audioRoute("earpiece");
    assertTrue(Earpiece.active());
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
    // 1920 bytes of 16-bit PCM make 960 samples; bytes 2 and 3 (0x01, 0x80) form sample 1 as
    // 0x8001, which is -32767 as a short.
    byte[] pcm = new byte[1920];
    pcm[2] = 1; pcm[3] = -128;   // little endian: sample 1 is -32767
    b.voicePcm(7, Base64.encodeToString(pcm, 0));
    // Earpiece keeps its current instance in the private static field cur, read by reflection to
    // inspect queue 7, the one voicePcm(7, ...) filled.
    java.lang.reflect.Field cur = Earpiece.class.getDeclaredField("cur");
    cur.setAccessible(true);
    short[] frame = ((Earpiece) cur.get(null)).queues.get(7L).peek();
    assertEquals(960, frame.length);
    assertEquals(-32767, frame[1]);
    b.audioRoute("speaker");
    assertFalse(Earpiece.active());
    assertEquals(AudioManager.MODE_NORMAL, am.getMode());
  }

  @Test public void aCallShowsItsNotificationAndSilencesRings() {
    MainActivity.Bridge b = bridge(open(null));
    b.callStart("Lounge");
    Intent start = shadowOf(app).getNextStartedService();
    // Built with the very intent callStart sent, so its foreground notification carries the
    // channel name.
    ServiceController<VoiceService> call = Robolectric.buildService(VoiceService.class, start).create().startCommand(0, 1);
    Notification n = shadowOf(call.get()).getLastForegroundNotification();
    assertEquals("Lounge", n.extras.getString(Notification.EXTRA_TEXT));
    b.ring("5", "Bob");
    // While the call runs, a ring posts nothing.
    assertNull(posted("ring5", 1));
    b.audioRoute("earpiece");
    b.callEnd();
    assertEquals(VoiceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    // Destroying the service turns the earpiece route off; afterwards the same ring posts "Bob is
    // calling".
    call.destroy();
    assertFalse(Earpiece.active());
    b.ring("5", "Bob");
    assertEquals("Bob is calling", posted("ring5", 1).extras.getString(Notification.EXTRA_TITLE));
  }

  @Test public void thePagesNotifications() {
    MainActivity.Bridge b = bridge(open(null));
    b.notify("c5", "Ann", "hi", "5");
    b.notify("c5", "Ann", "again", "5");
    b.notify("c6", "Bob", "yo", "6");
    // Two messages under tag c5 collapse into one notification whose summary counts them; cancel
    // then removes only its own tag.
    assertEquals("2 new messages", posted("c5", 1).extras.getString(Notification.EXTRA_SUMMARY_TEXT));
    b.cancel("c5");
    assertNull(posted("c5", 1));
    assertNotNull(posted("c6", 1));
    b.cancelAll();
    assertNull(posted("c6", 1));
  }

  @Test public void thePagesOwnConnectionRelaysFrames() throws Exception {
    MainActivity a = open(null);
    MainActivity.Bridge b = bridge(a);
    b.linkOpen();
    // linkOpen connects on another thread, so the test waits for the connection before sending.
    await(() -> Link.get(app).cur.conn != null);
    assertTrue(b.linkSend(Base64.encodeToString(Proto.encode(new Proto.Pkt("hello")), 0)));
    await(() -> js(a) != null);
    // Replies reach the page as window.ocLink && ocLink('<base64>'); the regex keeps only the
    // base64 frame, which decodes to hello_ok.
    String frame = js(a).replaceAll("^window.ocLink && ocLink\\('(.*)'\\)$", "$1");
    assertEquals("hello_ok", Proto.read(new java.io.ByteArrayInputStream(Base64.decode(frame, 0))).t);
    // A resume with a known token signs in the page's own connection, seen as pageOnline.
    b.linkSend(Base64.encodeToString(Proto.encode(new Proto.Pkt("resume").s("token", "tok-ann")), 0));
    await(Link.get(app)::pageOnline);
    b.linkClose();
    await(() -> "window.ocLink && ocLink(null)".equals(js(a)));
  }
}

/*
 * Checks web packs and app updates against the local content server. It covers refusing a
 * foreign-signed pack and the unzip limits, then which pack directory activeDir picks and when a
 * fresh one rolls back. Further tests check the APK download, hash check and installer session,
 * what the installer's answers post, and that ApkProvider serves the APK read-only.
 */
package app.zalnerel.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** Web-content packs and app updates from the stand-in content server. */
public class UpdateTest extends Harness {
  @Test public void aWebHintFetchesThePackAndRefusesAForeignSignature() throws Exception {
    // The pack the server offers is signed with a key StandIn makes at start, so it is downloaded
    // but refused: no active directory, active stays 0 and webpack/2 is never created.
    serve(1, 2);
    startBg("tok-ann");
    // Waits until web.zip was requested and WebPack is idle, so the checks see the finished
    // outcome.
    await(() -> server.asked.contains("/download/web.zip") && !WebPack.get(app).busy);
    assertNull(WebPack.get(app).activeDir());
    assertEquals(0, WebPack.get(app).prefs().getInt("active", 0));
    assertFalse(new File(app.getFilesDir(), "webpack/2").exists());
  }

  static byte[] zip(String... names) throws Exception {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    // Each entry holds one byte; only the names matter to the limits tested.
    try (ZipOutputStream z = new ZipOutputStream(bo)) { for (String n : names) { z.putNextEntry(new ZipEntry(n)); z.write(1); } }
    return bo.toByteArray();
  }

  static void refused(byte[] zip, File dest, String why) {
    // AssertionError is an Error, not an Exception, so the catch does not swallow it; the
    // exception's message doubles as the assertion message.
    try { WebPack.unzip(zip, dest); throw new AssertionError("unzipped"); }
    catch (Exception e) { assertTrue(e.getMessage(), e.getMessage().startsWith(why)); }
  }

  @Test public void packRules() throws Exception {
    File root = WebPack.get(app).root();
    // A name climbing out of the destination with ../ is refused, and nothing is written above
    // root.
    refused(zip("index.html", "../../evil.html"), new File(root, "2.new"), "bad path");
    assertFalse(new File(root, "evil.html").exists());
    String[] many = new String[WebPack.MAX_FILES + 1];
    for (int i = 0; i < many.length; i++) many[i] = "f" + i;
    refused(zip(many), new File(root, "3.new"), "too many files");

    // activeDir: only a pack newer than the built-in one (1) that this app can run.
    WebPack w = WebPack.get(app);
    for (String v : new String[]{ "1", "2" }) { new File(root, v).mkdirs(); Files.write(new File(root, v + "/index.html").toPath(), new byte[1]); }
    w.prefs().edit().putInt("active", 1).apply();
    // active 1 is no newer than the built-in page, so activeDir gives null; minapk 2 then rules
    // pack 2 out, and minapk 1 lets it in.
    assertNull(w.activeDir());
    w.prefs().edit().putInt("active", 2).putInt("minapk", 2).apply();
    assertNull(w.activeDir());
    w.prefs().edit().putInt("minapk", 1).apply();
    assertEquals(new File(root, "2"), w.activeDir());

    // A fresh pack that never reports ready is rolled back on the third start.
    w.prefs().edit().putInt("pending", 2).putInt("previous", 1).apply();
    w.onPageStart(); w.onPageStart();
    assertEquals(2, w.prefs().getInt("active", 0));
    w.onPageStart();
    assertEquals(1, w.prefs().getInt("active", 0));
    assertEquals(2, w.prefs().getInt("bad", 0));
    // ready() confirms it, so starts stop counting.
    w.prefs().edit().putInt("active", 2).putInt("pending", 2).apply();
    w.onPageStart(); w.pageReady(); w.onPageStart(); w.onPageStart(); w.onPageStart();
    assertEquals(2, w.prefs().getInt("active", 0));
  }

  @Test public void anAppHintDownloadsTheApkChecksItAndInstallsIt() throws Exception {
    serve(2, 1);
    // A hint for version 1 starts nothing, so busy is already false; version 2 starts the
    // download.
    Updater.get(app).hint(1);
    assertFalse(Updater.get(app).busy);
    Updater.get(app).hint(2);
    await(() -> !Updater.get(app).busy);
    // The APK lands in the cache dir as update.apk, byte for byte as served, and one install
    // session is opened.
    assertArrayEquals(server.files.get("/ZalneRel.apk"), Files.readAllBytes(new File(app.getCacheDir(), "update.apk").toPath()));
    PackageInstaller pi = app.getPackageManager().getPackageInstaller();
    assertEquals(1, pi.getAllSessions().size());
    // Robolectric's installer answers a commit with no status extra, which InstallReceiver reads as a failure.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(ApkProvider.uri(), tapOf(posted("update", 2)).getData());

    // Replacing the served APK while android.json keeps the old hash fails the check: update.apk
    // is deleted and no second session opens.
    server.files.put("/ZalneRel.apk", new byte[]{ 1, 2, 3 });
    Updater.get(app).check(true);
    await(() -> !Updater.get(app).busy);
    assertFalse(new File(app.getCacheDir(), "update.apk").exists());
    assertEquals(1, pi.getAllSessions().size());
  }

  /**
   * The Intent wrapped by the PendingIntent a tap on the notification sends.
   */
  Intent tapOf(Notification n) { return shadowOf(n.contentIntent).getSavedIntent(); }

  @Test public void theInstallersAnswerPostsTheUpdateNotification() {
    // Success posts nothing; pending user action posts a notification that opens the confirm
    // intent; failure appends ". Tap to install it yourself" to the installer's message and opens
    // the APK instead.
    app.sendBroadcast(new Intent(app, InstallReceiver.class).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(posted("update", 2));
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    app.sendBroadcast(new Intent(app, InstallReceiver.class).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(confirm.getAction(), tapOf(posted("update", 2)).getAction());
    app.sendBroadcast(new Intent(app, InstallReceiver.class).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "No space"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("No space. Tap to install it yourself", posted("update", 2).extras.getString(Notification.EXTRA_TEXT));
    assertEquals(ApkProvider.uri(), tapOf(posted("update", 2)).getData());
  }

  @Test public void theApkProviderServesOnlyTheUpdateReadOnly() throws Exception {
    Files.write(new File(app.getCacheDir(), "update.apk").toPath(), new byte[]{ 7, 8 });
    assertArrayEquals(new byte[]{ 7, 8 }, app.getContentResolver().openInputStream(ApkProvider.uri()).readAllBytes());
    // Write modes, and any path but the update's, are refused with FileNotFoundException.
    for (Object[] bad : new Object[][]{ { ApkProvider.uri(), "w" }, { ApkProvider.uri(), "rw" }, { Uri.parse("content://" + ApkProvider.AUTH + "/other.apk"), "r" } }) {
      try { app.getContentResolver().openFileDescriptor((Uri) bad[0], (String) bad[1]); throw new AssertionError(bad[0] + " " + bad[1]); }
      catch (FileNotFoundException expected) {}
    }
  }
}

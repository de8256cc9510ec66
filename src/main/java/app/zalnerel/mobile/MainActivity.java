/*
 * The app's one screen: a WebView showing the page, from the pack that WebPack installed or the
 * built-in assets, with the bridge "ZalneRel" through which the page reaches what only the app can
 * do. The app lock hides the page until unlocked(). A notification's cid and answer extras are
 * handed to the page's ocOpen once it reports ready().
 */
package app.zalnerel.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.io.OutputStream;

import org.json.JSONObject;

public class MainActivity extends Activity {
  static volatile boolean visible;
  static volatile MainActivity current;

  boolean isFull;
  WebView web;
  // When the app was last left, for the lock's grace period; 0 until then.
  long leftAt;
  // True while Lock's keyguard screen is up: the return from it brings its result, not a new prompt.
  boolean asking;
  // True once the loaded page has called ready().
  boolean pageUp;
  // A notification's conversation and answer flag, waiting for the page.
  String openCid, openAnswer;

  /** A file being saved: Files.open fills in out and either uri or file. */
  static final class Saver { String name; Uri uri; File file; OutputStream out; }

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    current = this;
    web = new WebView(this);
    WebSettings ws = web.getSettings();
    ws.setJavaScriptEnabled(true);
    ws.setDomStorageEnabled(true);
    // An installed pack is loaded from the app's files.
    ws.setAllowFileAccess(true);
    web.addJavascriptInterface(new Bridge(), "ZalneRel");
    setContentView(web);
    if (Build.VERSION.SDK_INT >= 30) Modern.edgeToEdge(this, web);
    if (Build.VERSION.SDK_INT >= 33) {
      Modern.backCallback(this);
      requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 1);
    }
    Notifier.channels(this);
    load();
    take(getIntent());
  }

  /** Load the page from the active pack, else the built-in one. */
  void load() {
    WebPack wp = WebPack.get(this);
    wp.onPageStart();
    File d = wp.activeDir();
    pageUp = false;
    web.loadUrl(d != null ? Uri.fromFile(new File(d, "index.html")).toString() : "file:///android_asset/www/index.html");
  }

  /** A new pack was installed: show it. */
  static void contentReady(int version) {
    final MainActivity a = current;
    if (a != null) a.runOnUiThread(new Runnable() { @Override public void run() { a.load(); } });
  }

  @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); take(i); }

  void take(Intent i) {
    if (i == null || i.getStringExtra("cid") == null) return;
    openCid = i.getStringExtra("cid");
    openAnswer = i.getStringExtra("answer");
    if (pageUp) handOver();
  }

  void handOver() {
    if (openCid == null) return;
    js("window.ocOpen && ocOpen(" + JSONObject.quote(openCid) + ", " + JSONObject.quote(openAnswer) + ")");
    openCid = null;
  }

  @Override protected void onStart() {
    super.onStart();
    visible = true;
    // Locked on open, on return while still locked, and on return after the grace period away.
    if (Lock.enabled(this) && !asking && (leftAt == 0 || web.getVisibility() != View.VISIBLE
        || System.currentTimeMillis() - leftAt >= Lock.GRACE_MS)) {
      web.setVisibility(View.INVISIBLE);
      Lock.prompt(this);
    }
    BgService.sync(this);
  }

  @Override protected void onStop() {
    visible = false;
    leftAt = System.currentTimeMillis();
    BgService.sync(this);
    BgService.poke();
    super.onStop();
  }

  @Override protected void onDestroy() {
    Link.get(this).pageClose();
    if (current == this) current = null;
    super.onDestroy();
  }

  void unlocked() { web.setVisibility(View.VISIBLE); }

  @Override protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    if (req != Lock.REQ_LOCK) return;
    asking = false;
    if (res == RESULT_OK) unlocked();
  }

  /** Back goes through the page's history, then leaves the app running. */
  void goBack() {
    if (web.canGoBack()) web.goBack(); else moveTaskToBack(true);
  }

  @SuppressWarnings("deprecation")
  @Override public void onBackPressed() { goBack(); }

  /** Run JavaScript in the page, from any thread. */
  void js(final String code) {
    runOnUiThread(new Runnable() { @Override public void run() { web.evaluateJavascript(code, null); } });
  }

  /** Save into Downloads/ZalneRel, then open it in a viewer if asked. */
  boolean save(String name, String b64, boolean open) {
    Saver s = new Saver();
    s.name = Files.safeName(name);
    try {
      Files.open(this, s);
      try { s.out.write(Base64.decode(b64, Base64.DEFAULT)); } finally { s.out.close(); }
      Files.finish(this, s);
      if (open) Files.view(this, s);
      return true;
    } catch (Exception e) { return false; }
  }

  /** A setting that BgService reads: store it, then start or stop the service to match. */
  void setting(SharedPreferences.Editor e) { e.apply(); BgService.sync(this); }

  void voice(boolean on, String label) {
    Intent i = new Intent(this, VoiceService.class).putExtra("label", label);
    if (!on) stopService(i);
    else if (Build.VERSION.SDK_INT >= 26) startForegroundService(i);
    else startService(i);
  }

  /** The page's window.ZalneRel; its methods run on a WebView thread. */
  final class Bridge {
    final MainActivity a = MainActivity.this;

    @JavascriptInterface public void ready() {
      WebPack.get(a).pageReady();
      runOnUiThread(new Runnable() { @Override public void run() { pageUp = true; handOver(); } });
    }
    @JavascriptInterface public void token(String t) { setting(BgService.prefs(a).edit().putString("token", t)); }
    @JavascriptInterface public void background(boolean on) { setting(BgService.prefs(a).edit().putBoolean("bg", on)); }
    @JavascriptInterface public void notifyConfig(String json) { setting(BgService.prefs(a).edit().putString("bgcfg", json)); }
    @JavascriptInterface public void lock(boolean on) { Lock.set(a, on); }
    @JavascriptInterface public void linkOpen() { Link.get(a).pageOpen(); }
    @JavascriptInterface public boolean linkSend(String b64) { return Link.get(a).pageSend(b64); }
    @JavascriptInterface public void linkClose() { Link.get(a).pageClose(); }
    @JavascriptInterface public boolean save(String name, String b64, boolean open) { return a.save(name, b64, open); }
    @JavascriptInterface public void fullscreen(final boolean on) {
      runOnUiThread(new Runnable() { @Override public void run() {
        isFull = on;
        if (Build.VERSION.SDK_INT >= 30) Modern.fullscreen(getWindow(), web, on);
      } });
    }
    @JavascriptInterface public void barIcons(final boolean dark) {
      runOnUiThread(new Runnable() { @Override public void run() { if (Build.VERSION.SDK_INT >= 30) Modern.barIcons(getWindow(), dark); } });
    }
    @JavascriptInterface public void audioRoute(String pref) { Earpiece.route(a, pref); }
    @JavascriptInterface public void voicePcm(long uid, String b64) { Earpiece.push(uid, Base64.decode(b64, Base64.DEFAULT)); }
    @JavascriptInterface public void callStart(String label) { voice(true, label); }
    @JavascriptInterface public void callEnd() { voice(false, null); }
    @JavascriptInterface public void notify(String tag, String title, String body, String cid) { Notifier.message(a, tag, title, body, cid); }
    // As in the background, no ring while a call runs.
    @JavascriptInterface public void ring(String cid, String who) { if (!VoiceService.running) Notifier.ring(a, cid, who); }
    @JavascriptInterface public void cancel(String tag) { Notifier.cancel(a, tag); }
    @JavascriptInterface public void cancelAll() { Notifier.cancelAll(a); }
  }
}

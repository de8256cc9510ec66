package app.zalnerel.mobile;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// Background service: while the page is closed, it holds one connection just to receive
// messages and rings and post native notifications. While the page is open or starting,
// the page owns the connection and the service idles.
public class BgService extends Service {
  static volatile boolean running = false;
  private static BgService self;

  volatile boolean stop;
  Thread loop;
  final Object signal = new Object();
  long me;
  String myName = "", myStatus = "online";
  final Map<Long, String[]> users = new HashMap<>();   // uid -> name, display
  final Map<Long, String> guilds = new HashMap<>();
  final Map<Long, String> avatars = new HashMap<>();   // uid -> avatar
  final Map<Long, String> icons = new HashMap<>();     // gid -> server icon
  // Picture downloads in progress over the link (file_get), keyed by file id.
  final Map<String, ByteArrayOutputStream> picBuf = new HashMap<>();
  final List<Object[]> waitPics = new ArrayList<>();   // [file ids, runnable, deadline]
  PowerManager.WakeLock wake;

  static SharedPreferences prefs(Context c) { return c.getSharedPreferences("zalnerel", Context.MODE_PRIVATE); }

  static boolean wanted(Context c) {
    SharedPreferences p = prefs(c);
    return p.getBoolean("bg", true) && p.getString("token", "").length() > 0;
  }

  /** Start/stop to match the setting. Safe to call from anywhere. */
  static void sync(Context c) {
    // The application context means the service start is not tied to the caller's lifetime.
    c = c.getApplicationContext();
    Intent i = new Intent(c, BgService.class);
    if (wanted(c)) {
      try {
        // A start can be refused, for example from the background, so failures are ignored. The
        // setting is applied on the next sync.
        if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
        else c.startService(i);
      } catch (Exception ignored) {}
    } else if (running) {
      c.stopService(i);
    }
  }

  /** Poke the loop to retry now (e.g. after the page closes). */
  static void poke() {
    BgService s = self;
    if (s != null) synchronized (s.signal) { s.signal.notifyAll(); }
  }

  @Override public void onCreate() {
    super.onCreate();
    self = this;
    running = true;
    Notifier.channels(this);
    // Android 14+ requires a foreground service type.
    try {
      if (Build.VERSION.SDK_INT >= 34)
        startForeground(8, Notifier.background(this,
            "Connected, so messages reach you while ZalneRel is closed"),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
      else
        startForeground(8, Notifier.background(this,
            "Connected, so messages reach you while ZalneRel is closed"));
    } catch (Exception e) { stopSelf(); return; }
    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    if (pm != null) {
      wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ZalneRel:bg");
      // Not reference counted, so one release frees it no matter how many timed acquires came
      // before.
      wake.setReferenceCounted(false);
    }
    // When the page comes online or starts connecting, give up our socket, then wake the loop.
    Link.pageListener = new Runnable() {
      @Override public void run() {
        // Close our socket only if the page is taking over, then wake the loop to re-evaluate.
        if (Link.get(BgService.this).pageOnline() || pageStarting()) { Link.Conn c = conn; if (c != null) c.close(); }
        poke();
      }
    };
    loop = new Thread(new Runnable() { @Override public void run() { runLoop(); } }, "zalnerel background");
    loop.setDaemon(true);
    loop.start();
  }

  @Override public int onStartCommand(Intent in, int f, int id) {
    // The setting is off or there is no token, so stop and do not ask to be restarted.
    if (!wanted(this)) { stopSelf(); return START_NOT_STICKY; }
    poke();
    return START_STICKY;
  }

  @Override public void onDestroy() {
    // Set stop before closing the connection, so the loop does not reconnect after the close.
    stop = true;
    running = false;
    self = null;
    Link.pageListener = null;
    Link.Conn c = conn;
    if (c != null) c.close();
    poke();
    if (wake != null && wake.isHeld()) wake.release();
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent i) { return null; }

  volatile Link.Conn conn;

  // True while a page session is starting or open; it then owns the connection.
  boolean pageStarting() {
    Link.Session s = Link.get(this).cur;
    return s != null && !s.closed;
  }

  // Writer of the signed-in session; null until the session is ready.
  volatile OutputStream out;
  // True only once the session is ready, so actions never go out mid-handshake.
  volatile boolean signedIn;

  void sleep(long ms) {
    synchronized (signal) { try { signal.wait(ms); } catch (InterruptedException ignored) {} }
  }

  void runLoop() {
    long backoff = 3000, lastCheck = 0;
    while (!stop) {
      // Check for app updates once an hour, even in the background.
      if (System.currentTimeMillis() - lastCheck > 3600000L) { lastCheck = System.currentTimeMillis(); Updater.get(this).check(false); }
      if (!wanted(this)) { stopSelf(); return; }
      // Idle while the page owns the connection. poke() cuts the minute short.
      if (pageStarting() || MainActivity.visible) { sleep(60000); continue; }
      // Short grace period before claiming the connection.
      sleep(2500);
      // Check again after the grace period in case the page started or became visible meanwhile.
      if (stop || pageStarting() || MainActivity.visible) continue;
      long startedAt = System.currentTimeMillis();
      try { session(); backoff = 3000; }
      catch (Exception e) {
        // If it stayed up for a minute it was healthy, so back off from scratch.
        if (System.currentTimeMillis() - startedAt > 60000) backoff = 3000;
      }
      conn = null;
      // The page has claimed the connection, so skip the backoff and go back to idling.
      if (stop || pageStarting()) continue;
      sleep(backoff);
      // Backoff doubles up to two minutes: 3, 6, 12, 24, 48, 96, 120 s.
      backoff = Math.min(backoff * 2, 120000);
    }
  }

  void session() throws Exception {
    Link.Conn c = Link.open(this, new Link.Cancel() {
      @Override public boolean cancelled() { return stop || pageStarting(); }
    });
    conn = c;
    // The page may have started while the connection was opening. If so, give the socket back at
    // once.
    if (stop || pageStarting()) { c.close(); return; }
    // A read that waits 200 s with no data throws, which ends the session and triggers a
    // reconnect.
    c.tls.setSoTimeout(200000);
    final OutputStream out = c.tls.getOutputStream();
    // Not signed in until "ready".
    this.out = null; signedIn = false;
    picOut = out;
    // Offsets from the previous socket can never match the new one.
    synchronized (picBuf) { picBuf.clear(); }   // fresh connection, drop stale fetches
    InputStream in = c.tls.getInputStream();
    String token = prefs(this).getString("token", "");
    String ver = "?";
    try { ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) {}
    send(out, new Proto.Pkt("hello").s("client", "ZalneRel Android (background)")
        .s("ver", 19L).s("plat", "android").s("bg", 1L).s("appv", ver));
    // Keep-alive ping every eight minutes while this connection is current.
    final Link.Conn held = c;
    Thread ping = new Thread(new Runnable() { @Override public void run() {
      // Exits once conn is replaced or cleared, or on the first failed write.
      while (!stop && conn == held) {
        // The modulo keeps t below 2,000,000,000, within signed 32-bit range.
        try { Thread.sleep(480000); send(out, new Proto.Pkt("ping").s("t", System.currentTimeMillis() % 2000000000L)); }
        catch (Exception e) { break; }
      }
    } }, "zalnerel bg ping");
    ping.setDaemon(true);
    ping.start();
    try {
      while (!stop) {
        Proto.Pkt p = Proto.read(in);
        if (p == null) break;
        // Keeps the CPU awake up to 3 s to handle each packet.
        if (wake != null) wake.acquire(3000);
        if (p.t.equals("error")) {
          // resume failing means this token is dead: drop it and stop.
          if (p.g("ctx").equals("resume")) { prefs(this).edit().remove("token").apply(); stop = true; stopSelf(); break; }
          continue;
        }
        if (p.t.equals("auth_ok")) { me = p.gi("uid"); myName = p.g("name"); myStatus = p.g("status"); }
        else if (p.t.equals("msg")) { apply(p); onMessage(p); }
        else if (p.t.equals("ring")) onRing(p);
        else if (p.t.equals("hello_ok") || p.t.equals("app_update")) {
          // Both carry version hints.
          if (p.gi("andv") > 0) Updater.get(this).hint((int) p.gi("andv"));
          if (p.gi("webv") > 0) WebPack.get(this).check((int) p.gi("webv"));
          if (p.t.equals("hello_ok"))   // resume the session after hello_ok
            send(out, new Proto.Pkt("resume").s("token", token));
        }
        else if (p.t.equals("ready")) {
          apply(p);
          // Only now count the socket as live.
          this.out = out;
          signedIn = true;
          // Queued actions go out only once the session is ready.
          flushPending(out);
        }
        else if (p.t.equals("file_data")) onPicData(p, out);
        else if (p.t.equals("file_err")) { synchronized (picBuf) { picBuf.remove(p.g("fid")); } postWaiting(false); }
        // The call stopped ringing: remove its notification.
        else if (p.t.equals("ring_end")) Notifier.cancel(this, "ring" + p.gi("cid"));
        else apply(p);
      }
    } finally {
      this.out = null; signedIn = false; picOut = null; c.close();
      // Picture fetches can no longer complete, so post everything that is waiting.
      postWaiting(true);
    }
  }

  // Send the actions queued while no session was signed in.
  void flushPending(final OutputStream out) {
    SharedPreferences p = prefs(this);
    String raw = p.getString("pendingActs", "[]");
    if (raw.equals("[]")) return;
    // Cleared before sending, so each queued action is sent at most once.
    p.edit().remove("pendingActs").apply();
    JSONArray arr = new JSONArray();
    int i = 0;
    try {
      arr = new JSONArray(raw);
      for (; i < arr.length(); i++) send(out, toPkt(arr.getJSONObject(i)));
    } catch (Exception e) {
      // The write failed: the actions not sent yet wait for the next session.
      for (; i < arr.length(); i++) queue(this, arr.optJSONObject(i));
    }
  }

  // Append an action to the queue that the next ready session sends. Read-append-write: the
  // existing queue is parsed, the action is added at its end, and the whole array is saved back.
  static void queue(Context c, JSONObject act) {
    SharedPreferences p = prefs(c);
    try { p.edit().putString("pendingActs", new JSONArray(p.getString("pendingActs", "[]")).put(act).toString()).apply(); }
    catch (Exception ignored) {}
  }

  // Send a notification action on the signed-in session; false if there is none. An action whose
  // write fails is queued for the next session.
  static boolean sendNow(JSONObject act) {
    final BgService s = self;
    if (s == null || !s.signedIn) return false;
    final OutputStream out = s.out;
    if (out == null) return false;
    // The write runs on its own thread, so the caller's thread never does network I/O.
    new Thread(new Runnable() { @Override public void run() {
      try { send(out, toPkt(act)); } catch (Exception e) { queue(s, act); }
    } }, "zalnerel notif action").start();
    return true;
  }

  // Rebuild a wire packet from an action JSON {t, p:{...}}.
  static Proto.Pkt toPkt(JSONObject j) throws Exception {
    Proto.Pkt q = new Proto.Pkt(j.getString("t"));
    JSONObject pp = j.optJSONObject("p");
    if (pp != null) for (Iterator<String> it = pp.keys(); it.hasNext();) {
      // Every value is sent as a string.
      String k = it.next(); q.s(k, pp.optString(k));
    }
    return q;
  }

  static void send(OutputStream out, Proto.Pkt p) throws Exception {
    byte[] frame = Proto.encode(p);
    // Locking on the stream keeps frames from the loop, the ping thread and action threads from
    // interleaving.
    synchronized (out) { out.write(frame); out.flush(); }
  }

  void apply(Proto.Pkt p) {
    for (Map<String, byte[]> m : p.r) {
      final String k = Proto.str(m, "k");
      if (k.equals("u")) {
        long u = Proto.num(Proto.str(m, "uid"));
        users.put(u, new String[]{ Proto.str(m, "name"), Proto.str(m, "display") });
        if (m.containsKey("avatar")) avatars.put(u, Proto.str(m, "avatar"));
        // An "offline" status for yourself is ignored, so myStatus keeps its last other value.
        if (u == me && m.containsKey("status")) { String st = Proto.str(m, "status"); if (!st.equals("offline")) myStatus = st; }
      } else if (k.equals("g")) {
        long gid = Proto.num(Proto.str(m, "gid"));
        guilds.put(gid, Proto.str(m, "name"));
        if (m.containsKey("icon")) icons.put(gid, Proto.str(m, "icon"));
      }
      else if (k.equals("c")) chans.put(Proto.num(Proto.str(m, "cid")),
          new String[]{ Proto.str(m, "gid"), Proto.str(m, "name"), Proto.str(m, "type"), Proto.str(m, "req") });
    }
  }

  String dname(long uid) {
    if (uid == 0) return "ZalneRel";
    String[] u = users.get(uid);
    if (u == null) return "Someone";
    // The display name wins; the user name is used when it is empty.
    return u[1].length() > 0 ? u[1] : u[0];
  }

  @SuppressWarnings("unchecked")
  void onMessage(Proto.Pkt p) {
    Map<String, byte[]> m = null;
    // The first record carrying a mid is the message itself.
    for (Map<String, byte[]> mm : p.r) if (mm.containsKey("mid")) { m = mm; break; }
    if (m == null) return;
    long uid = Proto.num(Proto.str(m, "uid"));
    long cid = Proto.num(Proto.str(m, "cid"));
    if (cid == 0) cid = p.gi("cid");
    if (uid == me) return;                       // never notify for your own messages
    if ("dnd".equals(myStatus)) return;          // Do Not Disturb mutes background alerts too
    // Notification settings stored in prefs.
    JSONObject cfg;
    try { cfg = new JSONObject(prefs(this).getString("bgcfg", "{}")); } catch (Exception e) { cfg = new JSONObject(); }
    if (!cfg.optBoolean("notify", true)) return;
    String[] ch = chans.get(cid);
    // For a channel that is not known yet, a packet gid of 0 means a DM.
    boolean isDm = ch == null ? p.gi("gid") == 0 : "dm".equals(ch[2]);
    // Never notify for a channel with the req flag set.
    if (ch != null && "1".equals(ch[3])) return;
    String body = Proto.str(m, "content");
    boolean ev = "1".equals(Proto.str(m, "ev"));
    // A ping is an @name mention, @everyone when the ev flag is set, or a reply to one of your
    // messages. Messages from uid 0 never ping.
    boolean ping = uid != 0 && (mentionsMe(body, ev) || (Proto.num(Proto.str(m, "reply")) != 0 && Proto.num(Proto.str(m, "ru")) == me));
    // Muted suppresses server activity notifications but a direct ping can still punch through.
    JSONObject mc = cfg.optJSONObject("mutedChans"), mg = cfg.optJSONObject("mutedGuilds");
    long chGid = ch != null ? Proto.num(ch[0]) : p.gi("gid");
    boolean muted = (mc != null && mc.has(String.valueOf(cid))) || (!isDm && mg != null && mg.has(String.valueOf(chGid)));
    JSONObject persons = cfg.optJSONObject("dmPeople"), srv = cfg.optJSONObject("srvList");
    boolean show;
    if (isDm) {
      // dmMode 2 hides all DMs, and dmMode 1 shows only listed people. A muted DM channel is
      // hidden even when it pings.
      show = !(cfg.optInt("dmMode", 0) == 2)
          && !((cfg.optInt("dmMode", 0) == 1) && (persons == null || !persons.has(String.valueOf(uid))))
          && !(mc != null && mc.has(String.valueOf(cid)));
    } else {
      boolean inList = srv != null && srv.has(String.valueOf(chGid));
      show = cfg.optInt("srvMode", 0) != 2                    // none mode, never
          && !(cfg.optInt("srvMode", 0) == 1 && !inList)      // only-listed mode, not in list = no
          && (ping || (cfg.optBoolean("srvEvery", true) && !muted));
    }
    if (!show) return;

    String who = dname(uid);
    String where = "Direct message";
    if (!isDm && ch != null) { String gn = guilds.get(chGid); where = "#" + ch[1] + (gn != null ? ", " + gn : ""); }

    String bodyOut = plain(chanNames(body));     // resolve <#cid> mentions
    if (bodyOut.length() == 0) {
      int files = Proto.str(m, "att").length() == 0 ? 0 : Proto.str(m, "att").split("\u001e").length;
      bodyOut = files == 0 ? "New message" : "Sent " + files + (files == 1 ? " file" : " files");
    }
    // Long previews are cut to 140 characters plus "...".
    if (bodyOut.length() > 140) bodyOut = bodyOut.substring(0, 140) + "...";
    final String toMid = Proto.str(m, "mid"), where2 = where, body2 = bodyOut;
    // Pictures to show: the sender's avatar and, outside DMs, the server icon.
    final String avSender = str(avatars.get(uid));
    final String avGuild = isDm ? "" : str(icons.get(chGid));
    final long chidF = cid;
    withPics(new String[]{ avSender, avGuild }, new Runnable() { @Override public void run() {
      Notifier.message2(BgService.this, "c" + chidF, who, where2, body2, String.valueOf(chidF), toMid,
          uid, avSender, avGuild);
    } });
  }

  static String str(String s) { return s == null ? "" : s; }

  // ── Avatars and icons: fetched over the link with file_get. ──
  volatile OutputStream picOut;

  // Post a ring notification unless a call is already running.
  void onRing(Proto.Pkt p) {
    if (VoiceService.running) return;
    final long cid = p.gi("cid"), fuid = p.gi("uid");
    final String who = dname(fuid);
    final String av = str(avatars.get(fuid));
    withPics(new String[]{ av }, new Runnable() { @Override public void run() {
      if (VoiceService.running) return;   // a call may have started while the avatar was loading
      Notifier.ring2(BgService.this, String.valueOf(cid), who, fuid, av);
    } });
  }

  /** Ask for any uncached pictures over the link; run now if none or the link's down. */
  void withPics(String[] urls, final Runnable runnable) {
    OutputStream out = picOut;
    boolean pending = false;
    for (String u : urls) {
      // Skip invalid URLs and pictures that are already cached.
      if (!Pics.valid(u) || Pics.have(this, u)) continue;
      if (out == null) { pending = true; continue; }
      boolean fresh;
      // Check and insert under one lock, so two notifications wanting the same picture start only
      // one fetch.
      synchronized (picBuf) { fresh = !picBuf.containsKey(u); if (fresh) picBuf.put(u, new ByteArrayOutputStream()); }
      if (fresh) {
        try {
          send(out, new Proto.Pkt("file_get").s("fid", u).s("off", 0L));
          pending = true;
        } catch (Exception e) { synchronized (picBuf) { picBuf.remove(u); pending = true; } }
      } else pending = true;   // already being fetched
    }
    // With the link down the fetches can never complete, so post now. Missing pictures are simply
    // left out.
    if (!pending || out == null) { runnable.run(); return; }
    // The deadline is 4 s out. The delayed postWaiting at 4.1 s runs after it, so the entry has
    // expired by then.
    synchronized (waitPics) { waitPics.add(new Object[]{ urls, runnable, System.currentTimeMillis() + 4000 }); }
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      @Override public void run() { postWaiting(false); }
    }, 4100);
  }

  void onPicData(Proto.Pkt p, OutputStream out) {
    String fid = p.g("fid");
    long off = p.gi("off"), size = p.gi("size");
    // The chunk is the first record's "d"; when missing it is treated as empty.
    byte[] chunk = p.r.isEmpty() ? null : p.r.get(0).get("d");
    if (chunk == null) chunk = new byte[0];
    byte[] done = null;
    synchronized (picBuf) {
      ByteArrayOutputStream buf = picBuf.get(fid);
      // A chunk is taken only for a fetch in progress and only at the exact next offset.
      // Duplicate, out-of-order or unrequested chunks are dropped.
      if (buf == null || off != buf.size()) return;
      // Pictures over 4 MiB are abandoned. Removing the buffer makes waiters treat the fetch as
      // finished, so they post without that picture.
      if (size > 4 * 1024 * 1024) {
        picBuf.remove(fid);
      } else {
        buf.write(chunk, 0, chunk.length);
        // Request the next chunk at the current length, e.g. size 10000 after 4096 bytes asks for
        // off 4096. An empty chunk ends the fetch even if it is short of size.
        if (buf.size() < size && chunk.length > 0) {
          try { send(out, new Proto.Pkt("file_get").s("fid", fid).s("off", buf.size())); } catch (Exception e) {}
          return;
        }
        picBuf.remove(fid);
        done = buf.toByteArray();
      }
    }
    if (done != null) Pics.put(this, fid, done);
    postWaiting(false);
  }

  /** Post anything done (all its pictures ready) or past its deadline (notify without pics). */
  void postWaiting(boolean all) {
    List<Runnable> ready = new ArrayList<>();
    long now = System.currentTimeMillis();
    synchronized (waitPics) {
      for (Iterator<Object[]> it = waitPics.iterator(); it.hasNext();) {
        Object[] w = it.next();
        boolean go = all || now >= (Long) w[2];
        if (!go) {
          boolean done = true;
          synchronized (picBuf) {
            // A picture is outstanding only while its buffer exists. Finishing, failing and
            // exceeding the size limit all remove it.
            for (String u : (String[]) w[0]) if (Pics.valid(u) && picBuf.containsKey(u)) done = false;
          }
          go = done;
        }
        if (go) { it.remove(); ready.add((Runnable) w[1]); }
      }
    }
    // Runnables run outside both locks, and one that throws does not stop the rest.
    for (Runnable r : ready) { try { r.run(); } catch (Exception ignored) {} }
  }

  boolean mentionsMe(String body, boolean everyone) {
    if (myName == null || myName.length() == 0) return false;
    String b = body.toLowerCase(), tag = "@" + myName.toLowerCase();
    // A match counts only when followed by the end of the text or a character that cannot continue
    // a name. "@ann," matches "@ann", but "@anna" and "@ann.b" do not.
    for (int i = b.indexOf(tag); i >= 0; i = b.indexOf(tag, i + 1)) {
      int end = i + tag.length();
      if (end >= b.length()) return true;
      char nx = b.charAt(end);
      if (!Character.isLetterOrDigit(nx) && nx != '_' && nx != '.') return true;
    }
    return everyone && b.contains("@everyone");
  }

  // Resolve <#cid> to a plain #name so the notification reads like text.
  // Unknown channels and DMs collapse to #----.
  final Map<Long, String[]> chans = new HashMap<>();  // cid -> [gid, name, type, req]

  String chanNames(String s) {
    // At most 19 digits, the length of a long.
    Matcher m = Pattern.compile("<#(\\d{1,19})>").matcher(s);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      String[] ch = chans.get(Proto.num(m.group(1)));
      String rep = ch == null || "dm".equals(ch[2]) ? "#----" : "#" + ch[1];
      // Quoted so that a "$" or "\" in a channel name is not read as a group reference.
      m.appendReplacement(sb, Matcher.quoteReplacement(rep));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  // Reduce markdown-ish text to a readable single-line preview for the tray.
  static String plain(String s) {
    // Spoilers are replaced first, lazily, and may span lines. Newlines are flattened only
    // afterwards.
    s = s.replaceAll("\\|\\|[\\s\\S]*?\\|\\|", "[spoiler]");
    s = s.replace('\n', ' ');
    s = s.replaceAll("(\\*\\*|__|~~)", "").replaceAll("[*`]", "");
    // Only one leading quote marker is removed.
    if (s.startsWith("> ")) s = s.substring(2);
    return s.trim();
  }
}

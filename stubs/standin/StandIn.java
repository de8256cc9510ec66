/*
 * STAND-IN for the ZalneRel server, which can't be had here. Not the real server: a small
 * replacement for tests and manual runs, on localhost.
 *
 * - Link: TLS (the key the build made, target/standin.p12) carrying the app's Proto frames. Users,
 *   servers and channels come from data.txt beside this file; pictures from pics/.
 *   hello -> hello_ok (andv, webv); resume -> auth_ok + ready (u, g, c records), or error
 *   ctx=resume for an unknown token; msg_send -> msg to the channel's other members; ack is
 *   printed; call_decline -> ring_end; file_get -> file_data chunks, or file_err.
 * - Content: HTTPS with web.json + web.zip (built from www/, signed with a key made at start,
 *   which the app must refuse) and android.json + ZalneRel.apk (target/resources.ap_).
 * - Console: commands typed as the other users (see HELP).
 */
package standin;

import app.zalnerel.mobile.Proto;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class StandIn {
  static final String DIR = "stubs/standin/", HELP = "commands, typed as another user:\n"
      + "  msg <uid> <cid> <text>   uid sends text to channel cid\n"
      + "  ring <uid> <cid>         uid rings the other members of channel cid\n"
      + "  end <cid>                the ring in channel cid stops\n"
      + "  drop                     every link connection is closed";
  // Message ids stay new across restarts, as the app remembers the ones it has shown.
  static final AtomicLong mids = new AtomicLong(System.currentTimeMillis());

  // uid -> [name, display, token, avatar]; gid -> [name, icon]; cid -> [gid, name, type, members]
  final Map<Long, String[]> users = new LinkedHashMap<>(), guilds = new LinkedHashMap<>(), chans = new LinkedHashMap<>();
  final List<Client> clients = Collections.synchronizedList(new ArrayList<Client>());
  /** Every packet the link received, and every content path asked for, in order. */
  public final List<Proto.Pkt> got = Collections.synchronizedList(new ArrayList<Proto.Pkt>());
  public final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
  /** What the content server serves, by path. */
  public final Map<String, byte[]> files = new HashMap<>();
  final SSLServerSocket link;
  final HttpsServer content;
  final int andv, webv;

  /** Ports of 0 take free ones; andv and webv are the versions it offers. */
  public StandIn(int linkPort, int contentPort, int andv, int webv) throws Exception {
    // Set before the link accepts, as hello_ok carries them.
    this.andv = andv;
    this.webv = webv;
    for (String line : Files.readAllLines(new File(DIR + "data.txt").toPath())) {
      String[] f = line.trim().split("\\s+");
      if (f[0].equals("u")) users.put(Long.parseLong(f[1]), Arrays.copyOfRange(f, 2, 6));
      else if (f[0].equals("g")) guilds.put(Long.parseLong(f[1]), Arrays.copyOfRange(f, 2, 4));
      else if (f[0].equals("c")) chans.put(Long.parseLong(f[1]), Arrays.copyOfRange(f, 2, 6));
    }
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("target/standin.p12")) { ks.load(in, "standin".toCharArray()); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, "standin".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    InetAddress lo = InetAddress.getLoopbackAddress();
    link = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(linkPort, 50, lo);
    thread(this::accept);

    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(zip)) {
      for (File f : new File(DIR + "www").listFiles()) { z.putNextEntry(new ZipEntry(f.getName())); z.write(Files.readAllBytes(f.toPath())); }
    }
    byte[] pack = zip.toByteArray(), apk = Files.readAllBytes(new File("target/resources.ap_").toPath());
    KeyPairGenerator kg = KeyPairGenerator.getInstance("EC");
    kg.initialize(256);
    Signature sig = Signature.getInstance("SHA256withECDSA");
    sig.initSign(kg.generateKeyPair().getPrivate());
    sig.update(pack);
    files.put("/download/web.zip", pack);
    files.put("/web.json", String.format("{\"version\": %d, \"minapk\": 0, \"size\": %d, \"sha256\": \"%s\", \"sig\": \"%s\", \"url\": \"https://content.example/download/web.zip\"}",
        webv, pack.length, sha256(pack), Base64.getEncoder().encodeToString(sig.sign())).getBytes(StandardCharsets.UTF_8));
    files.put("/ZalneRel.apk", apk);
    files.put("/android.json", String.format("{\"version\": %d, \"url\": \"https://content.example/ZalneRel.apk\", \"sha256\": \"%s\"}",
        andv, sha256(apk)).getBytes(StandardCharsets.UTF_8));
    content = HttpsServer.create(new InetSocketAddress(lo, contentPort), 0);
    content.setHttpsConfigurator(new HttpsConfigurator(tls));
    content.createContext("/", ex -> {
      asked.add(ex.getRequestURI().getPath());
      byte[] b = files.get(ex.getRequestURI().getPath());
      ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
      if (b != null) ex.getResponseBody().write(b);
      ex.close();
    });
    content.start();
  }

  public int linkPort() { return link.getLocalPort(); }
  public int contentPort() { return content.getAddress().getPort(); }

  static String sha256(byte[] b) throws Exception {
    StringBuilder sb = new StringBuilder();
    for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) sb.append(String.format("%02x", x & 0xff));
    return sb.toString();
  }

  static void thread(Runnable r) { Thread t = new Thread(r, "stand-in"); t.setDaemon(true); t.start(); }

  void accept() {
    try {
      while (true) { final Client c = new Client(link.accept()); clients.add(c); thread(c::serve); }
    } catch (Exception e) { /* closed */ }
  }

  /** One link connection; uid is 0 until it resumes. */
  final class Client {
    final Socket s;
    volatile long uid;
    Client(Socket s) { this.s = s; }

    void send(Proto.Pkt p) {
      try { OutputStream o = s.getOutputStream(); synchronized (this) { o.write(Proto.encode(p)); o.flush(); } }
      catch (Exception e) { close(); }
    }

    void close() { clients.remove(this); try { s.close(); } catch (Exception ignored) {} }

    void serve() {
      try {
        InputStream in = s.getInputStream();
        for (Proto.Pkt p; (p = Proto.read(in)) != null;) { got.add(p); handle(p); }
      } catch (Exception e) { /* dropped */ }
      close();
    }

    void handle(Proto.Pkt p) throws Exception {
      long cid = p.gi("cid");
      if (p.t.equals("hello")) send(new Proto.Pkt("hello_ok").s("andv", andv).s("webv", webv));
      else if (p.t.equals("resume")) resume(p.g("token"));
      else if (uid == 0) send(new Proto.Pkt("error").s("ctx", p.t).s("msg", "not signed in"));
      else if (p.t.equals("msg_send")) say(uid, cid, p.g("content"));
      else if (p.t.equals("ack")) log(name(uid) + " read up to " + p.g("mid") + " in " + cid);
      else if (p.t.equals("call_decline")) { log(name(uid) + " declined the call in " + cid); end(cid); }
      else if (p.t.equals("file_get")) fileGet(p.g("fid"), (int) p.gi("off"));
    }

    void resume(String token) {
      for (Map.Entry<Long, String[]> u : users.entrySet()) {
        if (!u.getValue()[2].equals(token)) continue;
        uid = u.getKey();
        log(name(uid) + " signed in");
        send(new Proto.Pkt("auth_ok").s("uid", uid).s("name", u.getValue()[0]).s("status", "online"));
        Proto.Pkt ready = new Proto.Pkt("ready");
        for (Map.Entry<Long, String[]> e : users.entrySet())
          ready.r.add(rec("k", "u", "uid", "" + e.getKey(), "name", e.getValue()[0], "display", e.getValue()[1], "avatar", e.getValue()[3]));
        for (Map.Entry<Long, String[]> e : guilds.entrySet())
          ready.r.add(rec("k", "g", "gid", "" + e.getKey(), "name", e.getValue()[0], "icon", e.getValue()[1]));
        for (Map.Entry<Long, String[]> e : chans.entrySet())
          if (member(e.getKey(), uid)) ready.r.add(rec("k", "c", "cid", "" + e.getKey(), "gid", e.getValue()[0], "name", e.getValue()[1], "type", e.getValue()[2]));
        send(ready);
        return;
      }
      send(new Proto.Pkt("error").s("ctx", "resume").s("msg", "unknown token"));
    }

    void fileGet(String fid, int off) throws Exception {
      File f = new File(DIR + "pics", fid);
      if (!fid.matches("\\w+\\.png") || !f.isFile()) { send(new Proto.Pkt("file_err").s("fid", fid)); return; }
      byte[] b = Files.readAllBytes(f.toPath());
      int from = Math.min(Math.max(off, 0), b.length);
      Proto.Pkt p = new Proto.Pkt("file_data").s("fid", fid).s("off", from).s("size", b.length);
      p.r.add(rec());
      p.r.get(0).put("d", Arrays.copyOfRange(b, from, Math.min(b.length, from + 4096)));
      send(p);
    }
  }

  static Map<String, byte[]> rec(String... kv) {
    Map<String, byte[]> m = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1].getBytes(StandardCharsets.UTF_8));
    return m;
  }

  boolean member(long cid, long uid) {
    String[] c = chans.get(cid);
    return c != null && Arrays.asList(c[3].split(",")).contains("" + uid);
  }

  String name(long uid) { String[] u = users.get(uid); return u == null ? "user " + uid : u[0]; }

  static void log(String s) { System.out.println("[stand-in] " + s); }

  /** To every connection of the channel's members but from. */
  void toMembers(long cid, long from, Proto.Pkt p) {
    for (Client c : new ArrayList<>(clients)) if (c.uid != 0 && c.uid != from && member(cid, c.uid)) c.send(p);
  }

  /** User uid sends text to channel cid. */
  public void say(long uid, long cid, String text) {
    String[] c = chans.get(cid);
    if (c == null || !member(cid, uid)) { log("no channel " + cid + " for " + name(uid)); return; }
    long mid = mids.incrementAndGet();
    Proto.Pkt p = new Proto.Pkt("msg").s("cid", cid).s("gid", c[0]);
    p.r.add(rec("mid", "" + mid, "uid", "" + uid, "cid", "" + cid, "content", text));
    log(name(uid) + " -> " + c[1] + ": " + text + " (mid " + mid + ")");
    toMembers(cid, uid, p);
  }

  /** User uid rings the other members of channel cid. */
  public void ring(long uid, long cid) { log(name(uid) + " rings in " + cid); toMembers(cid, uid, new Proto.Pkt("ring").s("cid", cid).s("uid", uid)); }

  /** The ring in channel cid stops. */
  public void end(long cid) { log("ring ends in " + cid); toMembers(cid, 0, new Proto.Pkt("ring_end").s("cid", cid)); }

  /** Close every link connection, as a server restart would. */
  public void drop() { for (Client c : new ArrayList<>(clients)) c.close(); }

  public void stop() { drop(); try { link.close(); } catch (Exception ignored) {} content.stop(0); }

  /** Arguments: the app and web versions to offer, 1 and 1 when not given. */
  public static void main(String[] args) throws Exception {
    StandIn s = new StandIn(7443, 8443, args.length > 0 ? Integer.parseInt(args[0]) : 1, args.length > 1 ? Integer.parseInt(args[1]) : 1);
    log("link on localhost:" + s.linkPort() + ", content on https://localhost:" + s.contentPort());
    log(HELP);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null;) {
      String[] w = line.trim().split("\\s+", 4);
      try {
        if (w[0].equals("msg") && w.length == 4) s.say(Long.parseLong(w[1]), Long.parseLong(w[2]), w[3]);
        else if (w[0].equals("ring") && w.length == 3) s.ring(Long.parseLong(w[1]), Long.parseLong(w[2]));
        else if (w[0].equals("end") && w.length == 2) s.end(Long.parseLong(w[1]));
        else if (w[0].equals("drop")) s.drop();
        else if (w[0].length() > 0) log(HELP);
      } catch (NumberFormatException e) { log(HELP); }
    }
  }
}

/*
 * The link to the ZalneRel server: one TLS socket carrying Proto frames, to the host:port of the
 * setting "server". BgService opens its own connection through open. The page's connection is a
 * Session: the bridge's linkOpen, linkSend and linkClose drive it, and every frame read is handed
 * to the page's ocLink as base64 (null once the connection ends). pageListener runs on every change
 * of the page's session, so BgService can give up its socket while the page owns the link.
 */
package app.zalnerel.mobile;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class Link {
  interface Cancel { boolean cancelled(); }

  static final class Conn {
    final SSLSocket tls;
    Conn(SSLSocket tls) { this.tls = tls; }
    void close() { try { tls.close(); } catch (Exception ignored) {} }
  }

  /** Runs whenever the page's session starts, comes online or closes. */
  static volatile Runnable pageListener;
  private static Link inst;
  final Context ctx;
  /** The page's current session; closed ones stay until the next linkOpen. */
  volatile Session cur;

  private Link(Context c) { ctx = c.getApplicationContext(); }
  static synchronized Link get(Context c) { if (inst == null) inst = new Link(c); return inst; }

  /** Connect to the server; gives up with an exception once cancelled. */
  static Conn open(Context c, Cancel cancel) throws Exception {
    String addr = BgService.prefs(c).getString("server", "link.zalnerel.example:443");
    int colon = addr.lastIndexOf(':');
    String host = addr.substring(0, colon);
    int port = Integer.parseInt(addr.substring(colon + 1));
    if (cancel.cancelled()) throw new IOException("cancelled");
    Socket plain = new Socket();
    try {
      plain.connect(new InetSocketAddress(host, port), 15000);
      SSLSocket s = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(plain, host, port, true);
      s.startHandshake();
      if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, s.getSession())) throw new SSLException("not " + host);
      if (cancel.cancelled()) throw new IOException("cancelled");
      return new Conn(s);
    } catch (Exception e) { plain.close(); throw e; }   // closes the TLS layer's socket too
  }

  boolean pageOnline() { Session s = cur; return s != null && s.online && !s.closed; }

  static void changed() { Runnable r = pageListener; if (r != null) r.run(); }

  /** The page's connection, relayed frame by frame. */
  final class Session implements Runnable {
    volatile boolean online, closed;
    volatile Conn conn;

    @Override public void run() {
      try {
        Conn c = open(ctx, new Cancel() { @Override public boolean cancelled() { return closed; } });
        conn = c;
        // Closed while connecting: close() saw no connection, so close it here.
        if (closed) { c.close(); return; }
        InputStream in = c.tls.getInputStream();
        for (Proto.Pkt p; (p = Proto.read(in)) != null;) {
          toPage("'" + Base64.encodeToString(Proto.encode(p), Base64.NO_WRAP) + "'");
          if (!online && p.t.equals("ready")) { online = true; changed(); }
        }
      } catch (Exception ignored) {}
      toPage("null");
      close();
    }

    void close() {
      if (closed) return;
      closed = true;
      Conn c = conn;
      if (c != null) c.close();
      changed();
    }
  }

  static void toPage(String arg) {
    MainActivity a = MainActivity.current;
    if (a != null) a.js("window.ocLink && ocLink(" + arg + ")");
  }

  /** linkOpen: replace any session of the page's with a new one. */
  void pageOpen() {
    pageClose();
    Session s = new Session();
    cur = s;
    changed();
    new Thread(s, "zalnerel link").start();
  }

  /** linkSend: write one base64 frame; false when the page has no connection. */
  boolean pageSend(String b64) {
    Session s = cur;
    Conn c = s == null ? null : s.conn;
    if (c == null || s.closed) return false;
    try {
      OutputStream out = c.tls.getOutputStream();
      byte[] frame = Base64.decode(b64, Base64.DEFAULT);
      synchronized (out) { out.write(frame); out.flush(); }
      return true;
    } catch (Exception e) { s.close(); return false; }
  }

  /** linkClose, and the page going away. */
  void pageClose() { Session s = cur; if (s != null) s.close(); }
}

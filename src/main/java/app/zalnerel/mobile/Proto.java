/*
 * The link's wire format. A frame is a 4-byte big-endian length, then its body: the packet type,
 * the header fields and the records. Keys are short strings; every value is length-prefixed raw
 * bytes, header values UTF-8 text, numbers decimal text. Plain Java, so the stand-in server shares
 * it.
 */
package app.zalnerel.mobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Proto {
  /** One packet: type t, header fields, and records (record field "d" carries file bytes). */
  public static final class Pkt {
    public final String t;
    final Map<String, String> h = new LinkedHashMap<>();
    public final List<Map<String, byte[]>> r = new ArrayList<>();

    public Pkt(String t) { this.t = t; }
    public Pkt s(String k, String v) { h.put(k, v); return this; }
    public Pkt s(String k, long v) { return s(k, String.valueOf(v)); }
    /** A header field; "" when absent. */
    public String g(String k) { String v = h.get(k); return v == null ? "" : v; }
    /** A numeric header field; 0 when absent or not a number. */
    public long gi(String k) { return num(g(k)); }
  }

  /** The next packet, or null at the end of the stream. */
  public static Pkt read(InputStream in) throws IOException {
    DataInputStream d = new DataInputStream(in);
    int len;
    try { len = d.readInt(); } catch (EOFException e) { return null; }
    byte[] body = new byte[len];
    d.readFully(body);
    d = new DataInputStream(new ByteArrayInputStream(body));
    Pkt p = new Pkt(d.readUTF());
    for (int n = d.readInt(); n > 0; n--) p.s(d.readUTF(), new String(value(d), StandardCharsets.UTF_8));
    for (int k = d.readInt(); k > 0; k--) {
      Map<String, byte[]> m = new LinkedHashMap<>();
      for (int n = d.readInt(); n > 0; n--) m.put(d.readUTF(), value(d));
      p.r.add(m);
    }
    return p;
  }

  static byte[] value(DataInputStream d) throws IOException {
    byte[] v = new byte[d.readInt()];
    d.readFully(v);
    return v;
  }

  /** One whole frame, length included. */
  public static byte[] encode(Pkt p) {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(bo);
    try {
      d.writeInt(0);   // the length, filled in below
      d.writeUTF(p.t);
      d.writeInt(p.h.size());
      for (Map.Entry<String, String> e : p.h.entrySet()) field(d, e.getKey(), e.getValue().getBytes(StandardCharsets.UTF_8));
      d.writeInt(p.r.size());
      for (Map<String, byte[]> m : p.r) {
        d.writeInt(m.size());
        for (Map.Entry<String, byte[]> e : m.entrySet()) field(d, e.getKey(), e.getValue());
      }
    } catch (IOException e) { throw new IllegalStateException(e); }   // memory streams don't fail
    byte[] f = bo.toByteArray();
    ByteBuffer.wrap(f).putInt(f.length - 4);
    return f;
  }

  static void field(DataOutputStream d, String k, byte[] v) throws IOException {
    d.writeUTF(k); d.writeInt(v.length); d.write(v);
  }

  /** A record field as UTF-8 text; "" when absent. */
  public static String str(Map<String, byte[]> m, String k) {
    byte[] v = m.get(k);
    return v == null ? "" : new String(v, StandardCharsets.UTF_8);
  }

  /** A decimal number; 0 when it isn't one. */
  public static long num(String s) {
    try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; }
  }
}

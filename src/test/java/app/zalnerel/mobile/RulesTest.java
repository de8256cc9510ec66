/*
 * Exercises BgService's decisions with no connection: whether an incoming message posts a
 * notification under a given config, how mentions, channel references and markup are rendered, and
 * how picture chunks are taken. offline builds a created service as user 1, ann, with three
 * channels. shown writes the config, feeds one msg packet to onMessage and clears the tray after
 * reading it. A last test round-trips Proto frames.
 */
package app.zalnerel.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules the background jobs rest on, on a BgService that is not connected. */
public class RulesTest extends Harness {
  /**
   * Each shown call takes the next id, so no two test messages share one.
   */
  static long mid = 1000;

  BgService offline() {
    BgService s = (bg = Robolectric.buildService(BgService.class).create()).get();
    s.me = 1; s.myName = "ann";
    s.chans.put(100L, new String[]{ "10", "general", "text", "" });
    s.chans.put(101L, new String[]{ "0", "bob", "dm", "" });
    // Channels 100 and 102 sit in server 10, which the mute and server-list configs refer to;
    // 102's last field is "1", and its messages are expected not to notify.
    s.chans.put(102L, new String[]{ "10", "gen$\\x", "text", "1" });
    return s;
  }

  /** Whether a message from uid in cid reaches the tray under the notification config cfg. */
  boolean shown(BgService s, String cfg, long uid, long cid, String text) {
    prefs().edit().putString("bgcfg", cfg).apply();
    Proto.Pkt p = new Proto.Pkt("msg");
    Map<String, byte[]> m = new HashMap<>();
    for (String[] kv : new String[][]{ { "mid", "" + ++mid }, { "uid", "" + uid }, { "cid", "" + cid }, { "content", text } }) m.put(kv[0], kv[1].getBytes());
    p.r.add(m);
    s.onMessage(p);
    boolean posted = posted("c" + cid, 1) != null;
    // Clearing the tray keeps one call's notification from counting for the next.
    Notifier.cancelAll(app);
    return posted;
  }

  @Test public void notificationConfigFilters() {
    BgService s = offline();
    assertTrue(shown(s, "{}", 2, 100, "hello"));
    // uid 1 is the service's own user, so its messages are skipped.
    assertFalse(shown(s, "{}", 1, 100, "my own"));
    assertFalse(shown(s, "{}", 2, 102, "request channel"));
    assertFalse(shown(s, "{\"notify\":false}", 2, 101, "off"));
    // Mutes: a ping punches through a muted server, not a muted DM.
    assertFalse(shown(s, "{\"mutedGuilds\":{\"10\":1}}", 2, 100, "hello"));
    assertTrue(shown(s, "{\"mutedGuilds\":{\"10\":1}}", 2, 100, "hey @ann"));
    assertFalse(shown(s, "{\"mutedChans\":{\"101\":1}}", 2, 101, "hey @ann"));
    // dmMode: 1 listed people only, 2 none.
    assertTrue(shown(s, "{\"dmMode\":1,\"dmPeople\":{\"2\":1}}", 2, 101, "hi"));
    assertFalse(shown(s, "{\"dmMode\":1,\"dmPeople\":{\"3\":1}}", 2, 101, "hi"));
    assertFalse(shown(s, "{\"dmMode\":2}", 2, 101, "hi"));
    // srvMode: 1 listed servers only, 2 none even when pinged; srvEvery off leaves pings only.
    assertTrue(shown(s, "{\"srvMode\":1,\"srvList\":{\"10\":1}}", 2, 100, "hi"));
    assertFalse(shown(s, "{\"srvMode\":1,\"srvList\":{\"11\":1}}", 2, 100, "hi"));
    assertFalse(shown(s, "{\"srvMode\":2}", 2, 100, "@ann"));
    assertFalse(shown(s, "{\"srvEvery\":false}", 2, 100, "hi"));
    assertTrue(shown(s, "{\"srvEvery\":false}", 2, 100, "hi @ann"));
    s.myStatus = "dnd";
    // Status dnd silences a message the empty config otherwise shows.
    assertFalse(shown(s, "{}", 2, 100, "hello"));
  }

  @Test public void mentionsAndPreviews() {
    BgService s = offline();
    assertTrue(s.mentionsMe("hi @Ann, you", false));
    assertTrue(s.mentionsMe("hi @ann", false));
    // A mention must end at the name: "@anna" and "@ann.b" fail, while case is ignored and a comma
    // may follow. The second argument decides whether @everyone counts.
    assertFalse(s.mentionsMe("hi @anna", false));
    assertFalse(s.mentionsMe("mail @ann.b", false));
    assertFalse(s.mentionsMe("@everyone", false));
    assertTrue(s.mentionsMe("@everyone", true));
    // Unknown channel 9 and DM 101 both become #----; the $ and backslash in 102's name come
    // through as written.
    assertEquals("#general, #----, #----, #gen$\\x", s.chanNames("<#100>, <#101>, <#9>, <#102>"));
    // A spoiler spanning a newline becomes [spoiler] and the bold, code and strike markers are
    // dropped; only a leading "> " is removed.
    assertEquals("[spoiler] bold code quoted", BgService.plain("||a\nb|| **bold** `code` ~~quoted~~"));
    assertEquals("quote > kept", BgService.plain("> quote > kept"));
  }

  @Test public void pictureChunksTakeOnlyTheNextOffsetAndAreCappedInSize() throws Exception {
    BgService s = offline();
    ByteArrayOutputStream sent = new ByteArrayOutputStream();
    s.picBuf.put("a.png", new ByteArrayOutputStream());
    // A chunk is taken only at the offset equal to the bytes already buffered, here 0.
    s.onPicData(chunk("a.png", 5, 10, new byte[5]), sent);   // wrong offset: dropped
    assertEquals(0, s.picBuf.get("a.png").size());
    s.onPicData(chunk("a.png", 0, 10, new byte[]{ 1, 2, 3, 4, 5 }), sent);
    Proto.Pkt next = Proto.read(new ByteArrayInputStream(sent.toByteArray()));
    assertEquals("file_get", next.t);
    // After 5 of 10 bytes the service writes a file_get for offset 5 to the given stream; the
    // chunk that reaches 10 bytes stores the picture.
    assertEquals(5, next.gi("off"));
    s.onPicData(chunk("a.png", 5, 10, new byte[]{ 6, 7, 8, 9, 10 }), sent);
    assertTrue(Pics.have(app, "a.png"));

    s.picBuf.put("big.png", new ByteArrayOutputStream());
    final boolean[] ran = { false };
    // A waiting entry is fids, job and deadline; Long.MAX_VALUE keeps it from timing out in the
    // test.
    s.waitPics.add(new Object[]{ new String[]{ "big.png" }, (Runnable) () -> ran[0] = true, Long.MAX_VALUE });
    // A declared size of 5<<20, 5,242,880 bytes, is over the cap: the buffer is dropped, nothing
    // is stored, and the waiting job still runs.
    s.onPicData(chunk("big.png", 0, 5 << 20, new byte[4096]), sent);
    assertFalse(s.picBuf.containsKey("big.png") || Pics.have(app, "big.png"));
    assertTrue("the waiting notification goes out without it", ran[0]);
  }

  static Proto.Pkt chunk(String fid, long off, long size, byte[] d) {
    Proto.Pkt p = new Proto.Pkt("file_data").s("fid", fid).s("off", off).s("size", size);
    p.r.add(new HashMap<String, byte[]>());
    p.r.get(0).put("d", d);
    return p;
  }

  @Test public void protoRoundTrip() throws Exception {
    Proto.Pkt p = new Proto.Pkt("msg").s("cid", 5L).s("text", "héllo");
    p.r.add(new HashMap<String, byte[]>());
    p.r.get(0).put("d", new byte[]{ 0, -1, 7 });
    ByteArrayOutputStream two = new ByteArrayOutputStream();
    two.write(Proto.encode(p));
    two.write(Proto.encode(new Proto.Pkt("ping")));
    ByteArrayInputStream in = new ByteArrayInputStream(two.toByteArray());
    // Frames written back to back are read one at a time, and a read at end of stream gives null.
    Proto.Pkt q = Proto.read(in);
    assertEquals("msg", q.t);
    assertEquals(5, q.gi("cid"));
    assertEquals("héllo", q.g("text"));
    // g gives "" for a missing key, and num gives 0 for text that is not a whole number.
    assertEquals("", q.g("none"));
    assertArrayEquals(new byte[]{ 0, -1, 7 }, q.r.get(0).get("d"));
    assertEquals("ping", Proto.read(in).t);
    assertNull(Proto.read(in));
    assertEquals(0, Proto.num("12a"));
  }
}

package app.zalnerel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** The background connection to the stand-in server, as BgService runs it. */
public class BackgroundTest extends Harness {
  @Test public void signsInAndAgainAfterTheServerDropsIt() throws Exception {
    BgService s = startBg("tok-ann");
    await(() -> s.signedIn);
    assertEquals(1, s.me);
    server.drop();
    // The first sign-in was one "resume", so a count of 2 shows the service connected again after
    // the drop.
    await(() -> count("resume") == 2 && s.signedIn);
  }

  @Test public void aMessageBecomesANotificationWithAvatarAndActions() throws Exception {
    BgService s = startBg("tok-ann");
    await(() -> s.signedIn);
    server.say(2, 100, "**hi** @ann, see <#100>");
    await(() -> posted("c100", 1) != null);
    Notification n = posted("c100", 1);
    assertEquals("Bob", n.extras.getString(Notification.EXTRA_TITLE));
    // The expected text drops the bold markers and shows the channel mention <#100> as "#general".
    assertEquals("hi @ann, see #general", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("#general, Lounge", n.extras.getString(Notification.EXTRA_SUB_TEXT));
    assertEquals("Reply", n.actions[0].title);
    assertEquals("Mark as read", n.actions[1].title);
    // The sender's avatar and the server's icon came over the link and are in the cache.
    assertTrue(Pics.have(app, "av2.png") && Pics.have(app, "ic10.png"));
    assertNotNull(n.getLargeIcon());
  }

  @Test public void aRingRingsUntilItEndsAndNotDuringACall() throws Exception {
    BgService s = startBg("tok-ann");
    await(() -> s.signedIn);
    server.ring(2, 101);
    await(() -> posted("ring101", 1) != null);
    assertEquals("Bob is calling you", posted("ring101", 1).extras.getString(Notification.EXTRA_TEXT));
    assertEquals("Accept", posted("ring101", 1).actions[0].title);
    server.end(101);
    // posted returns null once the ring notification has been cancelled after the call ends.
    await(() -> posted("ring101", 1) == null);

    // Creating VoiceService sets VoiceService.running, so a ring that arrives during the call is
    // expected to post nothing.
    ServiceController<VoiceService> call = Robolectric.buildService(VoiceService.class).create();
    server.ring(2, 101);
    server.say(2, 101, "pick up");   // handled after the ring
    await(() -> posted("c101", 1) != null);
    // The message follows the ring, so once its notification exists the ring has been handled, and
    // its absence shows it was skipped.
    assertNull(posted("ring101", 1));
    call.destroy();
  }

  static Intent action(String what, String cid, String mid) {
    // The tag "c" + cid matches the tag of the conversation's message notification.
    return new Intent(what).setClassName("app.zalnerel.mobile", NotifAction.class.getName())
        .putExtra("tag", "c" + cid).putExtra("cid", cid).putExtra("mid", mid);
  }

  @Test public void notificationActionsGoOverTheSession() throws Exception {
    BgService s = startBg("tok-ann");
    await(() -> s.signedIn);
    Intent reply = action(NotifAction.REPLY, "100", "77");
    Bundle typed = new Bundle();
    typed.putCharSequence("reply", " on my way ");
    RemoteInput.addResultsToIntent(new RemoteInput[]{ new RemoteInput.Builder("reply").build() }, reply, typed);
    app.sendBroadcast(reply);
    app.sendBroadcast(action(NotifAction.DECLINE, "101", null));
    await(() -> count("msg_send") == 1 && count("call_decline") == 1);
    // Replying is expected to acknowledge the message with mid 77 as well as send the typed text,
    // trimmed.
    assertEquals("77", server.got.stream().filter(p -> p.t.equals("ack")).findFirst().get().g("mid"));
    assertEquals("on my way", server.got.stream().filter(p -> p.t.equals("msg_send")).findFirst().get().g("content"));
  }

  @Test public void withoutASessionActionsGoToThePageElseWaitInTheQueue() throws Exception {
    MainActivity page = Robolectric.buildActivity(MainActivity.class).setup().get();
    app.sendBroadcast(action(NotifAction.READ, "100", "5"));
    shadowOf(android.os.Looper.getMainLooper()).idle();
    // While a page is current, the action goes to the page's ocNotifAction and nothing is queued.
    assertTrue(shadowOf(page.web).getLastEvaluatedJavascript().startsWith("window.ocNotifAction && ocNotifAction("));
    assertEquals("[]", prefs().getString("pendingActs", "[]"));

    // With no page and a stored token, the next action is queued in "pendingActs" and BgService is
    // started.
    MainActivity.current = null;
    prefs().edit().putString("token", "tok-ann").apply();
    app.sendBroadcast(action(NotifAction.READ, "100", "6"));
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertTrue(prefs().getString("pendingActs", "").contains("\"mid\":\"6\""));
    assertEquals(BgService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    // The activity's setup ran onStart, which set visible, so it is cleared as if the app had been
    // left.
    MainActivity.visible = false;
    startBg("tok-ann");
    await(() -> count("ack") == 1);
    assertEquals("6", server.got.stream().filter(p -> p.t.equals("ack")).findFirst().get().g("mid"));
    // Once the queued ack has gone out, the queue's key is removed.
    assertFalse(prefs().contains("pendingActs"));
  }

  @Test public void bootStartsTheService() {
    prefs().edit().putString("token", "tok-ann").apply();
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals(BgService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  @Test public void aRefusedTokenIsDroppedAndTheServiceStops() throws Exception {
    BgService s = startBg("tok-gone");
    await(() -> !prefs().contains("token"));
    await(() -> shadowOf(s).isStoppedBySelf());
    assertFalse(s.signedIn);
  }

  @Test public void thePagesOwnSessionTakesOverTheLink() throws Exception {
    BgService s = startBg("tok-ann");
    await(() -> s.signedIn);
    Link link = Link.get(app);
    link.pageOpen();
    // Opening the page's session makes BgService give up its own socket: signedIn turns false and
    // its conn is null.
    await(() -> !s.signedIn && s.conn == null && link.cur.conn != null);
    // The page signs in through its own session; frames pass both ways.
    assertTrue(link.pageSend(Base64.encodeToString(Proto.encode(new Proto.Pkt("resume").s("token", "tok-ann")), 0)));
    await(link::pageOnline);
    // Two resumes: BgService's earlier sign-in, then the one the page sent through its session.
    assertEquals(2, count("resume"));
    link.pageClose();
    // A third resume shows that BgService signed in again after the page closed its session.
    await(() -> count("resume") == 3 && s.signedIn);
  }
}

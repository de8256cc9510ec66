/*
 * Handles taps on notification action buttons. It builds a small JSON command {t, p} from the
 * intent's action and extras, hands it to deliver, then dismisses the notification by tag. deliver
 * tries the BgService socket first, then the open activity's page. Only when neither is available
 * does it append the command to the persisted pendingActs queue and wake the service. A reply
 * first sends an ack for the replied-to message, then the reply itself.
 */
package app.zalnerel.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/** Notification actions that act on the server and then dismiss: REPLY sends a message,
 *  READ marks the conversation read, DECLINE rejects an incoming call. Sent over the live
 *  socket when it's up, otherwise queued (persisted) so it still runs when the app is closed. */
public class NotifAction extends BroadcastReceiver {
    static final String READ = "app.zalnerel.mobile.READ";
    static final String DECLINE = "app.zalnerel.mobile.DECLINE";
    static final String REPLY = "app.zalnerel.mobile.REPLY";

    @Override public void onReceive(Context ctx, Intent in) {
        if (in == null || in.getAction() == null) return;
        String cid = in.getStringExtra("cid");
        String tag = in.getStringExtra("tag");
        // Without a conversation id no command can be built, so nothing is sent and the
        // notification stays up.
        if (cid == null) return;
        try {
            JSONObject msg = new JSONObject();
            JSONObject p = new JSONObject();
            if (REPLY.equals(in.getAction())) {
                android.os.Bundle res = android.app.RemoteInput.getResultsFromIntent(in);
                CharSequence text = res == null ? null : res.getCharSequence("reply");
                // A blank or missing reply returns before the cancel at the end, leaving the
                // notification in place.
                if (text == null || text.toString().trim().length() == 0) return;
                msg.put("t", "msg_send");
                p.put("cid", cid); p.put("content", text.toString().trim());
                p.put("nonce", String.valueOf(System.currentTimeMillis()));
                // Replying also reads the conversation, so acknowledge the message we
                // replied to.
                String rmid = in.getStringExtra("mid");
                if (rmid != null && rmid.length() > 0) {
                    JSONObject ackMsg = new JSONObject();
                    ackMsg.put("t", "ack");
                    JSONObject ackP = new JSONObject();
                    ackP.put("cid", cid); ackP.put("mid", rmid);
                    ackMsg.put("p", ackP);
                    deliver(ctx, ackMsg);
                }
            } else if (READ.equals(in.getAction())) {
                msg.put("t", "ack"); p.put("cid", cid);
                p.put("mid", in.getStringExtra("mid") == null ? "0" : in.getStringExtra("mid"));
            } else if (DECLINE.equals(in.getAction())) {
                msg.put("t", "call_decline"); p.put("cid", cid);
            } else return;
            msg.put("p", p);
            deliver(ctx, msg);
        } catch (Exception ignored) {}
        // Reached even when building the JSON threw, so the notification is dismissed either way.
        if (tag != null) Notifier.cancel(ctx, tag);
    }

    /** Send over the live socket, else through the open webview if there is one,
     *  otherwise queue it and wake BgService. */
    static void deliver(Context ctx, JSONObject msg) {
        if (BgService.sendNow(msg)) return;
        MainActivity act = MainActivity.current;
        // JSONObject.quote turns the command text into a JavaScript string literal, and the call
        // only runs if the page defines ocNotifAction.
        if (act != null) { act.js("window.ocNotifAction && ocNotifAction(" + JSONObject.quote(msg.toString()) + ")"); return; }
        /* The app is fully closed: persist the action and (re)start the service. */
        BgService.queue(ctx, msg);
        BgService.sync(ctx);
        BgService.poke();
    }
}

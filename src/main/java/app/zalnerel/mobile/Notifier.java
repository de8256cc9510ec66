/*
 * Builds and posts the app's system notifications. channels registers the channels on API 26+, and
 * builder picks the channel-aware constructor. open and action wrap intents for the activity or
 * for NotifAction. Message notifications keep a per-tag history of up to six bodies in the shared
 * lines map, shown as an inbox list once there are two or more. message2 also skips message ids
 * already seen through firstTime. Posts use a tag plus a fixed id, so a later post with the same
 * tag replaces the earlier one and cancel(tag) removes it; call and background only return a
 * Notification for the caller to post.
 */
package app.zalnerel.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Native Android notifications for inbound messages, incoming calls, call state,
 * the background connection and app updates. Each notification is tagged per
 * conversation/user so repeats replace/update rather than stacking.
 */
public class Notifier {
    /**
     * Recent message bodies per notification tag, shared by message and message2 and guarded by
     * synchronizing on the map itself. Entries live until cancel or cancelAll removes them.
     */
    private static final Map<String, List<String>> lines = new HashMap<>();
    static final String CH_MSG = "messages", CH_UPD = "updates", CH_CALL = "call", CH_RING = "ring", CH_BG = "background";
    /**
     * Avatar background colours, chosen by user id in letterAvatar.
     */
    static final int[] AV = { 0xFF34C77B, 0xFF16A6B6, 0xFFFF9F43, 0xFFB07CFF, 0xFFF6C544, 0xFF3D8BFF };

    static void channels(Context c) {
        // Channels exist only from API 26; earlier releases get priority and defaults on each
        // notification instead.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager mgr = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr == null) return;
        NotificationChannel m = new NotificationChannel(CH_MSG, "Messages", NotificationManager.IMPORTANCE_HIGH);
        m.setDescription("Direct messages and mentions");
        mgr.createNotificationChannel(m);
        NotificationChannel r = new NotificationChannel(CH_RING, "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
        r.setDescription("When someone calls you");
        mgr.createNotificationChannel(r);
        NotificationChannel voice = new NotificationChannel(CH_CALL, "Ongoing call", NotificationManager.IMPORTANCE_LOW);
        voice.setDescription("Shown while you're in a voice channel or call"); voice.setSound(null, null);
        mgr.createNotificationChannel(voice);
        // Re-creating an existing channel keeps the user's settings for it, so calling channels
        // again is harmless.
        mgr.createNotificationChannel(new NotificationChannel(CH_UPD, "Updates", NotificationManager.IMPORTANCE_DEFAULT));
        // Silent, minimal background-connection channel; the user can hide it from OS settings.
        NotificationChannel bg = new NotificationChannel(CH_BG, "Background connection", NotificationManager.IMPORTANCE_MIN);
        bg.setDescription("Keeps ZalneRel connected so messages arrive while it's closed. You can hide this notification here.");
        bg.setSound(null, null); bg.setShowBadge(false);
        mgr.createNotificationChannel(bg);
    }

    static int flags() {
        // IMMUTABLE is added only from API 23, where the flag first exists. UPDATE_CURRENT makes a
        // re-created intent replace the extras of an equal pending one.
        return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    static PendingIntent open(Context c, String cid, int reqCode) {
        Intent in = new Intent(c, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity instead of stacking a new one,
        // and the extras are delivered to it.
        in.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (cid != null && cid.length() > 0) in.putExtra("cid", cid);
        // Pending intents that differ only in extras count as equal, so callers pass a distinct
        // request code per conversation to keep one cid from overwriting another's.
        return PendingIntent.getActivity(c, reqCode, in, flags());
    }

    static Notification.Builder builder(Context c, String channel) {
        return Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, channel) : new Notification.Builder(c);
    }

    static NotificationManager nm(Context c) {
        return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Inbound message/mention. tag = per-conversation key for stable replacement. */
    static void message(Context c, String tag, String title, String body, String cid) {
        NotificationManager mgr = nm(c);
        if (mgr == null) return;
        List<String> hist; synchronized (lines) {
            List<String> h = lines.get(tag); if (h == null) { h = new ArrayList<>(); lines.put(tag, h); }
            // Appends the body and drops entries from the front beyond six, so a seventh message
            // evicts the first. The copy lets the builder read the history outside the lock.
            h.add(body); while (h.size() > 6) h.remove(0); hist = new ArrayList<>(h);
        }
        Notification.Builder b = builder(c, CH_MSG)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(title).setContentText(body)
                .setAutoCancel(true).setColor(0xFF3D8BFF)
                .setWhen(System.currentTimeMillis()).setShowWhen(true)
                .setContentIntent(open(c, cid, tag == null ? 0 : tag.hashCode()));
        // Two or more lines show as an inbox list with a count; a single line shows as expandable
        // big text.
        if (hist.size() > 1) {
            Notification.InboxStyle in = new Notification.InboxStyle();
            for (String l : hist) in.addLine(l);
            in.setSummaryText(hist.size() + " new messages");
            b.setStyle(in); b.setNumber(hist.size());
        } else b.setStyle(new Notification.BigTextStyle().bigText(body));
        // Stands in for the high-importance channel on releases without channels.
        if (Build.VERSION.SDK_INT < 26) { b.setPriority(Notification.PRIORITY_HIGH); b.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE); }
        b.setCategory(Notification.CATEGORY_MESSAGE);
        // Tag plus id 1 identifies the post, so the conversation's next message replaces it;
        // posting failures are swallowed.
        try { mgr.notify(tag, 1, b.build()); } catch (Exception ignored) {}
    }

    /** Incoming call ring. */
    static void ring(Context c, String cid, String who) {
        NotificationManager mgr = nm(c);
        if (mgr == null) return;
        Notification.Builder b = builder(c, CH_RING)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(who + " is calling").setContentText("Tap to answer in ZalneRel")
                .setAutoCancel(true).setColor(0xFF23A55A)
                .setContentIntent(open(c, cid, ("ring" + cid).hashCode()));
        // Ring notifications remove themselves after 45 s on API 26+.
        if (Build.VERSION.SDK_INT >= 26) b.setTimeoutAfter(45000);
        if (Build.VERSION.SDK_INT < 26) { b.setPriority(Notification.PRIORITY_MAX); b.setDefaults(Notification.DEFAULT_ALL); }
        b.setCategory(Notification.CATEGORY_CALL);
        // Uses the same "ring"+cid tag as ring2, so either one replaces the other for the same
        // conversation.
        try { mgr.notify("ring" + cid, 1, b.build()); } catch (Exception ignored) {}
    }

    /** Round coloured avatar showing the first letter of the name. */
    static Bitmap letterAvatar(Context ctx, String nick, long uid) {
        // 64 dp converted to pixels: at density 3.0 the bitmap is 192 × 192.
        int px = (int) (64 * ctx.getResources().getDisplayMetrics().density);
        Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The colour index is the user id modulo six, e.g. uid 9 gives index 3.
        p.setColor(AV[(int) (Math.abs(uid) % AV.length)]);
        cv.drawCircle(px / 2f, px / 2f, px / 2f, p);
        String ch = nick == null || nick.length() == 0 ? "?" : nick.substring(0, 1).toUpperCase();
        p.setColor(Color.WHITE); p.setTextSize(px * 0.42f); p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        p.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = p.getFontMetrics();
        // Centres the glyph vertically. Ascent is negative and descent positive, so with ascent
        // −40 and descent 10 the baseline sits 15 px below the centre.
        cv.drawText(ch, px / 2f, px / 2f - (fm.ascent + fm.descent) / 2f, p);
        return bmp;
    }

    static int mutableFlags() { // RemoteInput results require a MUTABLE pending intent
        return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
    }

    static PendingIntent action(Context c, String what, String tag, String cid, String mid, boolean mutable) {
        Intent in = new Intent(c, NotifAction.class); in.setAction(what); in.putExtra("tag", tag); in.putExtra("cid", cid);
        if (mid != null) in.putExtra("mid", mid);
        // The request code hashes action plus tag, so Reply and Mark-as-read for one conversation
        // stay separate pending intents. A repost for the same tag updates their extras in place.
        return PendingIntent.getBroadcast(c, (what + tag).hashCode(), in,
                mutable ? mutableFlags() : flags());
    }

    /**
     * Message ids already notified, kept in insertion order so the oldest can be evicted; guarded
     * by synchronizing on the set.
     */
    private static final java.util.LinkedHashSet<String> shown = new java.util.LinkedHashSet<>();
    /** Stable per-message key: true only the first time a message id is seen. */
    static boolean firstTime(String mid) {
        if (mid == null || mid.length() == 0 || mid.equals("0")) return true; // unknown id → fail open
        synchronized (shown) {
            if (!shown.add(mid)) return false;
            // Caps the set at 300 by removing the first-inserted id on each pass, so the 301st id
            // evicts the oldest one.
            while (shown.size() > 300) { java.util.Iterator<String> it = shown.iterator(); it.next(); it.remove(); }
            return true;
        }
    }

    /** Message with avatar + Reply + Mark-as-read. */
    static void message2(Context c, String tag, String title, String subtitle, String body, String cid, String mid, long authorId) {
        // Delegates with empty strings for both author avatar fields.
        message2(c, tag, title, subtitle, body, cid, mid, authorId, "", "");
    }

    static void message2(Context c, String tag, String title, String subtitle, String body, String cid, String mid, long authorId,
                         String authorAv, String authorDef) {
        NotificationManager mgr = nm(c);
        // The duplicate check runs before the history update, so a re-delivered message neither
        // reposts nor adds a second line.
        if (mgr == null || !firstTime(mid)) return; // never re-post a message already shown
        List<String> hist; synchronized (lines) {
            List<String> h = lines.get(tag); if (h == null) { h = new ArrayList<>(); lines.put(tag, h); }
            h.add(body); while (h.size() > 6) h.remove(0); hist = new ArrayList<>(h);
        }
        Notification.Builder b = builder(c, CH_MSG)
                .setSmallIcon(R.drawable.ic_stat)
                .setLargeIcon(Pics.large(c, title, authorId, authorAv, authorDef))
                .setContentTitle(title).setContentText(body)
                .setSubText(subtitle)
                .setAutoCancel(true).setColor(0xFF3D8BFF)
                .setWhen(System.currentTimeMillis()).setShowWhen(true)
                .setContentIntent(open(c, cid, tag == null ? 0 : tag.hashCode()));
        if (hist.size() > 1) {
            Notification.InboxStyle in = new Notification.InboxStyle();
            for (String l : hist) in.addLine(l);
            // The summary joins the subtitle and the count, e.g. "general, 3 new messages".
            in.setSummaryText(subtitle + ", " + hist.size() + " new messages");
            b.setStyle(in); b.setNumber(hist.size());
        } else b.setStyle(new Notification.BigTextStyle().bigText(body));
        // Inline reply needs API 24; below that only Mark as read is offered.
        if (Build.VERSION.SDK_INT >= 24) {
            android.app.RemoteInput in = new android.app.RemoteInput.Builder("reply")
                    .setLabel("Message " + title).build();
            // The "reply" result key is the one NotifAction reads, and the intent is mutable so
            // the system can fill in the typed text.
            b.addAction(new Notification.Action.Builder(0, "Reply",
                    action(c, NotifAction.REPLY, tag, cid, mid, true)).addRemoteInput(in).build());
        }
        // Mark as read carries this message id, which NotifAction sends as the ack's mid.
        b.addAction(new Notification.Action.Builder(0, "Mark as read",
                action(c, NotifAction.READ, tag, cid, mid, false)).build());
        if (Build.VERSION.SDK_INT < 26) { b.setPriority(Notification.PRIORITY_HIGH); b.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE); }
        b.setCategory(Notification.CATEGORY_MESSAGE);
        try { mgr.notify(tag, 1, b.build()); } catch (Exception ignored) {}
    }

    /** Incoming call as a full ringing notification: caller avatar + Answer + Decline. */
    static void ring2(Context c, String cid, String who, long callerId) {
        ring2(c, cid, who, callerId, "");
    }

    static void ring2(Context c, String cid, String who, long callerId, String callerAv) {
        NotificationManager mgr = nm(c);
        if (mgr == null) return;
        // One tag is shared by the notification, its content intent and the Decline action, so
        // Decline cancels this exact notification.
        String tag = "ring" + cid;
        Intent ans = new Intent(c, MainActivity.class);
        ans.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The answer extra is what tells Accept apart from a plain tap, which opens the same
        // activity without it.
        ans.putExtra("cid", cid); ans.putExtra("answer", "1");
        // A request code separate from the content intent's keeps the two activity intents from
        // collapsing into one pending intent.
        PendingIntent ansP = PendingIntent.getActivity(c, ("ans" + cid).hashCode(), ans, flags());
        Notification.Builder b = builder(c, CH_RING)
                .setSmallIcon(R.drawable.ic_stat)
                .setLargeIcon(Pics.large(c, who, callerId, callerAv, ""))
                .setContentTitle(who).setContentText(who + " is calling you")
                .setSubText("Incoming call")
                .setAutoCancel(true).setColor(0xFF23A55A)
                .setContentIntent(open(c, cid, tag.hashCode()))
                .addAction(new Notification.Action.Builder(0, "Accept", ansP).build())
                .addAction(new Notification.Action.Builder(0, "Decline",
                        action(c, NotifAction.DECLINE, tag, cid, null, false)).build());
        if (Build.VERSION.SDK_INT >= 26) b.setTimeoutAfter(45000);
        if (Build.VERSION.SDK_INT >= 26) b.setColorized(false);
        if (Build.VERSION.SDK_INT < 26) { b.setPriority(Notification.PRIORITY_MAX); b.setDefaults(Notification.DEFAULT_ALL); }
        b.setCategory(Notification.CATEGORY_CALL);
        try { mgr.notify(tag, 1, b.build()); } catch (Exception ignored) {}
    }

    /** Remove a conversation's cached lines + system notification. */
    static void cancel(Context c, String tag) {
        // Clears the cached history first, so the conversation's next message starts a fresh list.
        synchronized (lines) { lines.remove(tag); }
        NotificationManager mgr = nm(c); if (mgr != null) mgr.cancel(tag, 1);
    }

    /** Clear every posted notification and all cached per-conversation lines. */
    static void cancelAll(Context c) {
        synchronized (lines) { lines.clear(); }
        NotificationManager mgr = nm(c);
        if (mgr != null) { try { mgr.cancelAll(); } catch (Exception ignored) {} }
    }

    /** Persistent ongoing-call notification. */
    static Notification call(Context c, String label) {
        // The notification is returned rather than posted, for the caller to post. A null or empty
        // label falls back to a prompt to return to the app.
        Notification.Builder b = builder(c, CH_CALL)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle("Voice connected").setContentText(label == null || label.length() == 0 ? "Tap to return to ZalneRel" : label)
                .setOngoing(true).setColor(0xFF23A55A)
                .setContentIntent(open(c, null, 99));
        return b.build();
    }

    /** The silent persistent background-connection notification. Taps open the app. */
    static Notification background(Context c, String text) {
        // Fixed request code 98 keeps this pending intent separate from call's 99 and update's 97.
        Notification.Builder b = builder(c, CH_BG)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle("ZalneRel").setContentText(text)
                .setOngoing(true).setShowWhen(false).setColor(0xFF3D8BFF)
                .setContentIntent(open(c, null, 98));
        // Minimum priority mirrors the min-importance channel on releases before channels.
        if (Build.VERSION.SDK_INT < 26) b.setPriority(Notification.PRIORITY_MIN);
        return b.build();
    }

    /** App-update notification (optional intent is opened on tap). */
    static void update(Context c, String title, String text, Intent openIntent) {
        NotificationManager mgr = nm(c);
        if (mgr == null) return;
        // A supplied intent is wrapped as-is under request code 7; otherwise a tap just opens the
        // app.
        PendingIntent pi = openIntent != null ? PendingIntent.getActivity(c, 7, openIntent, flags()) : open(c, null, 97);
        Notification.Builder b = builder(c, CH_UPD)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(title).setContentText(text)
                .setAutoCancel(true).setColor(0xFF3D8BFF)
                .setContentIntent(pi);
        // Fixed tag "update" with id 2, so each update notice replaces the previous one.
        try { mgr.notify("update", 2, b.build()); } catch (Exception ignored) {}
    }
}

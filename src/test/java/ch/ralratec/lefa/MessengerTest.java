/*
 * Robolectric tests of the Messenger activity: the list of other users, one conversation, sending,
 * polling the server every 5 s through SyncMessages, notifications, and coming back after process
 * death. Before each test the users are synced and AsyncTask work runs inline, so a poll finishes
 * within the looper time that poll advances. The rows helper lays out a list and renders it as a
 * string, either as user names or as message side, text and time; serverMessage and the server's
 * beforeAnswer hook show what actually reached the server.
 */
package ch.ralratec.lefa;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import ch.ralratec.lefa.activities.CombinedView;
import ch.ralratec.lefa.activities.LEFA;
import ch.ralratec.lefa.activities.Messenger;
import ch.ralratec.lefa.classes.Message;
import ch.ralratec.lefa.data.SyncMessages;
import ch.ralratec.lefa.fragments.UserFragment;
import ch.ralratec.lefa.itemadapter.MessagesAdapter;
import lefa.ralratec.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessengerTest extends LefaTest {

    @Before
    public void usersSynced() throws Exception {
        // The assertion requires sync to return an empty string.
        assertEquals("", sync(true));
        // SyncMessages runs on the main thread, so a poll ends within idleFor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private Messenger open(Intent i) {
        return Robolectric.buildActivity(Messenger.class, i).setup().get();
    }

    /** Messenger as the main screen's menu opens it for the user logged in. */
    private Messenger open(long userId) {
        // Opens the main screen for the given user and follows the intent its messenger menu item
        // starts, as the app itself does.
        CombinedView main = openMain(userId, 10);
        shadowOf(main).clickMenuItem(R.id.menu_messenger);
        return open(shadowOf(main).getNextStartedActivity());
    }

    /** Lets the 5 s timer start one SyncMessages run. */
    private static void poll() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** The rows of a list: user names ("*" = selected) or messages ("<"/">" side, text, time). */
    private static String rows(Messenger m, int container) {
        RecyclerView rv = m.findViewById(container).findViewById(R.id.message_view);
        // Measuring and laying out the list in 1000 by 3000 pixels makes the RecyclerView create
        // view holders for its positions; without a layout, findViewHolderForAdapterPosition
        // returns null. A list without an adapter gives "".
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 3000);
        StringBuilder b = new StringBuilder();
        for (int p = 0; rv.getAdapter() != null && p < rv.getAdapter().getItemCount(); p++) {
            View v = rv.findViewHolderForAdapterPosition(p).itemView;
            TextView name = v.findViewById(R.id.NAME);
            // User rows have a NAME view and end the item there; message rows do not, and fall
            // through to the bubble gravity.
            if (name != null) {
                b.append(v.findViewById(R.id.selected_overlay).getVisibility() == View.VISIBLE ? "*" : "")
                        .append(name.getText()).append('|');
                continue;
            }
            // A bubble with END gravity is written ">", any other gravity "<", followed by text, a
            // space and the time text, so "Hallo" at 10:05 with status s gives "<Hallo 10:05 s|".
            int g = ((FrameLayout.LayoutParams) v.findViewById(R.id.message).getLayoutParams()).gravity;
            b.append(g == Gravity.END ? ">" : "<").append(((TextView) v.findViewById(R.id.message_line_text)).getText())
                    .append(' ').append(((TextView) v.findViewById(R.id.message_line_time)).getText()).append('|');
        }
        return b.toString();
    }

    private static String messages(Messenger m) {
        return rows(m, R.id.MessagesFragment);
    }

    private JSONObject serverMessage(String content) throws Exception {
        JSONArray t = server.table("messages");
        // Returns the first server message whose Content matches, or null; optString keeps rows
        // without Content from throwing.
        for (int i = 0; i < t.length(); i++) {
            if (content.equals(t.getJSONObject(i).optString("Content"))) {
                return t.getJSONObject(i);
            }
        }
        return null;
    }

    /** What another user's LEFA sends (L22). */
    private void sendFromElsewhere(long from, long to, String content) throws Exception {
        // The UUID is the content itself, so each test's contents must differ; the assertion
        // requires the server to accept the message.
        assertTrue(RestfullClient.sendData(server.lefaUrl() + "InsertOrUpdateMessage", new JSONObject()
                .put("UUID", content).put("SenderId", from).put("RecipientId", to).put("Sent", 1).put("Content", content)));
    }

    private static List<Notification> notifications(Context c) {
        return shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void listsTheOtherUsersChoosesTheFirstAndSwitches() {
        Messenger m = open(1);
        poll();
        // User 1 sees the four other users with the first marked "*"; split drops the trailing
        // empty part, so a length of 2 means two messages.
        assertEquals("*Beat Beispiel|Carla Gesperrt|Dieter Büro|Eva Süd|", rows(m, R.id.MessengerUserFragment));
        assertEquals(2, messages(m).split("\\|").length);

        ((RecyclerView) m.findViewById(R.id.MessengerUserFragment).findViewById(R.id.message_view))
                .findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals("Beat Beispiel|Carla Gesperrt|Dieter Büro|*Eva Süd|", rows(m, R.id.MessengerUserFragment));
        assertEquals("", messages(m));
    }

    @Test
    public void showsTheConversationAndMarksReceivedMessagesRead() throws Exception {
        Messenger m = open(2);
        poll();
        // Beat's own message on the left, Anna's on the right; time of creation, s = sent, r = read.
        assertEquals("<Bitte Herrn Meier um 10 Uhr mobilisieren. 08:59 sr|>Erledigt. 09:34 sr|", messages(m));
        // After the first poll the message is shown but still unread on the server; only the next
        // poll carries the read mark there.
        assertEquals(0, serverMessage("Erledigt.").getInt("Read"));

        poll();
        JSONObject read = serverMessage("Erledigt.");
        assertEquals(1, read.getInt("Read"));
        // The read time reaches the server (it was stored as HH:mm and read back as null).
        assertTrue(read.optString("TimeRead").matches("\\d\\d\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d"));
    }

    @Test
    public void sendsAMessage() throws Exception {
        Messenger m = open(1);
        ((EditText) m.findViewById(R.id.message_input)).setText("Hallo Beat");
        m.findViewById(R.id.send_button).performClick();
        // Right after sending, the message shows without status and the server does not have it;
        // the list holds only it because no poll has loaded the conversation yet.
        assertTrue(messages(m).matches("<Hallo Beat \\d\\d:\\d\\d\\|"));
        assertEquals(null, serverMessage("Hallo Beat"));

        poll();
        // The poll loads the earlier messages ahead of it and marks it " s"; the server row
        // carries sender 1, recipient 2 and Sent 1.
        assertTrue(messages(m).matches(".*\\|<Hallo Beat \\d\\d:\\d\\d s\\|"));
        JSONObject sent = serverMessage("Hallo Beat");
        assertEquals(1, sent.getInt("SenderId"));
        assertEquals(2, sent.getInt("RecipientId"));
        assertEquals(1, sent.getInt("Sent"));
    }

    @Test
    public void anArrivingMessageShowsOrNotifiesAndTheNotificationOpensMessenger() throws Exception {
        Messenger m = open(1);
        poll();
        sendFromElsewhere(2, 1, "Von Beat");
        poll();
        // A message from the open partner arrives already marked "sr" and raises no notification.
        assertTrue(messages(m).matches(".*\\|>Von Beat \\d\\d:\\d\\d sr\\|"));
        // From the open partner: no notification.
        assertEquals(0, notifications(app).size());

        sendFromElsewhere(5, 1, "Von Eva");
        poll();
        // A message from Eva leaves Beat's conversation at three messages and raises exactly one
        // notification.
        assertEquals(3, messages(m).split("\\|").length);
        List<Notification> n = notifications(app);
        assertEquals(1, n.size());
        assertEquals("hallo", n.get(0).extras.getString(Notification.EXTRA_TEXT));

        // The notification's intent opens Messenger with the first user selected, and the first
        // intent of its back stack is LEFA.
        Messenger opened = open(shadowOf(n.get(0).contentIntent).getSavedIntent());
        assertEquals("*Beat Beispiel|Carla Gesperrt|Dieter Büro|Eva Süd|", rows(opened, R.id.MessengerUserFragment));
        // Back from there leads to the manifest's parent, which starts without extras: LEFA's login.
        Intent[] stack = shadowOf(n.get(0).contentIntent).getSavedIntents();
        assertEquals(LEFA.class.getName(), stack[0].getComponent().getClassName());
    }

    @Test
    public void aPollStampsTheTimeBeforeItAsksForChangedMessages() throws Exception {
        sendFromElsewhere(2, 1, "Von Beat");
        List<Long> asked = new CopyOnWriteArrayList<>();
        // The hook records the time just before each server answer; it is reset to null afterwards
        // so later requests are not counted.
        server.beforeAnswer(() -> asked.add(System.currentTimeMillis()));
        new SyncMessages(null, app, 1).execute();
        idle();
        server.beforeAnswer(null);
        // A message changed on the server from the first question on is newer than the stamp.
        long stamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").parse(prefs().getString("LAST_MESSAGES_UPDATE", "")).getTime();
        assertEquals(3, asked.size());
        assertTrue(stamp <= asked.get(0));
    }

    @Test
    public void aMessageTheServerDidNotTakeGoesWithTheNextPoll() throws Exception {
        String address = prefs().getString("ip_address", "");
        prefs().edit().putString("ip_address", "127.0.0.1:9").commit();
        Messenger m = open(1);
        ((EditText) m.findViewById(R.id.message_input)).setText("Später");
        m.findViewById(R.id.send_button).performClick();
        poll();
        assertTrue(messages(m).matches("<Später \\d\\d:\\d\\d\\|"));

        prefs().edit().putString("ip_address", address).commit();
        poll();
        // With the real address back, the next poll sends the message left over, and the row ends
        // in " s".
        assertTrue(messages(m).endsWith(" s|"));
        assertEquals(1, serverMessage("Später").getInt("Sent"));
    }

    @Test
    public void aDeletedMessagesRowShowsTheNextMessageInItsOwnColour() {
        Messenger m = open(1);
        RecyclerView rv = m.findViewById(R.id.MessagesFragment).findViewById(R.id.message_view);
        Message deleted = new Message();
        deleted.setAuthorType(1);
        deleted.setDeleted(true);
        Message kept = new Message();
        kept.setAuthorType(1);
        // The adapter is built without an owner and with two messages of author type 1; view type
        // 1 is used for the holder.
        MessagesAdapter a = new MessagesAdapter(null, Arrays.asList(deleted, kept));
        MessagesAdapter.ViewHolder row = a.createViewHolder(rv, 1);
        a.bindViewHolder(row, 0);
        View bubble = row.itemView.findViewById(R.id.message);
        // A deleted message's bubble is red; binding the same holder to the kept message must
        // replace that colour with holo_blue_light.
        assertEquals(0xffff0000, ((ColorDrawable) bubble.getBackground()).getColor());
        // The row is recycled for a message that is not deleted.
        a.bindViewHolder(row, 1);
        assertEquals(m.getColor(android.R.color.holo_blue_light), ((ColorDrawable) bubble.getBackground()).getColor());
    }

    @Test
    public void aResumeWithoutStopKeepsOnePollingLoop() throws Exception {
        CombinedView main = openMain(1, 10);
        shadowOf(main).clickMenuItem(R.id.menu_messenger);
        ActivityController<Messenger> c = Robolectric.buildActivity(Messenger.class, shadowOf(main).getNextStartedActivity()).setup();
        // Two polls let the loop settle before requests are counted.
        poll();
        poll();
        AtomicInteger asked = new AtomicInteger();
        server.beforeAnswer(asked::incrementAndGet);
        poll();
        // Counts the server requests that one 5 s poll makes.
        int once = asked.getAndSet(0);
        assertTrue(once > 0);
        // A dialog over the screen pauses it without stopping it.
        c.pause().resume();
        poll();
        // After pause and resume, one poll must make the same number of requests, so resume has
        // not started a second loop beside the running one.
        assertEquals(once, asked.get());
    }

    @Test
    public void theUsersComeBackAfterProcessDeath() throws Exception {
        CombinedView main = openMain(1, 10);
        shadowOf(main).clickMenuItem(R.id.menu_messenger);
        ActivityController<Messenger> c = Robolectric.buildActivity(Messenger.class, shadowOf(main).getNextStartedActivity()).setup();
        Messenger m = restoreAfterProcessDeath(c, CombinedView.class, Messenger.class, UserFragment.class);
        // The check ignores which user is marked selected after the restore; clicking Eva
        // afterwards must still select her and show an empty conversation.
        assertEquals("Beat Beispiel|Carla Gesperrt|Dieter Büro|Eva Süd|", rows(m, R.id.MessengerUserFragment).replace("*", ""));
        ((RecyclerView) m.findViewById(R.id.MessengerUserFragment).findViewById(R.id.message_view))
                .findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals("Beat Beispiel|Carla Gesperrt|Dieter Büro|*Eva Süd|", rows(m, R.id.MessengerUserFragment));
        assertEquals("", messages(m));
    }
}

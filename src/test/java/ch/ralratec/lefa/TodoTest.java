package ch.ralratec.lefa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.FutureTask;

import ch.ralratec.lefa.activities.CombinedView;
import ch.ralratec.lefa.data.SyncToDos;
import lefa.ralratec.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The to-do page (drawer "actions"): list, confirmation dialog, to-do sync. */
public class TodoTest extends LefaTest {

    /**
     * Set by page(); list() looks up fragments in this activity, so it may only be called after
     * page().
     */
    CombinedView cv;

    @Before
    public void onWifi() {
        // SyncToDos syncs on Wi-Fi only.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    /** Anna Muster logs in, taps patient row pat (0 Keller, 1 Meier, 2 Schmid) and opens the drawer's to-dos. */
    RecyclerView page(int pat) throws Exception {
        // The initial sync must come back with an empty result before the main screen is opened,
        // so the patient and to-do rows already exist locally.
        assertEquals("", sync(true));
        cv = openMain(1, 10);
        // Clicking a patient row makes that patient the active one, and the drawer's to-do entry
        // works on that patient.
        list(R.id.PatientFragment).findViewHolderForAdapterPosition(pat).itemView.performClick();
        NavigationView nav = cv.findViewById(R.id.nav_view);
        // The actions item is checked visible before it is triggered, so a hidden item fails here
        // instead of in a later lookup.
        assertTrue(nav.getMenu().findItem(R.id.actions).isVisible());
        nav.getMenu().performIdentifierAction(R.id.actions, 0);
        // The page loads its rows in the background; without settle() the returned list could
        // still be empty.
        settle();
        return list(R.id.Content3rdFragment);
    }

    /** Waits for the AsyncTasks started so far (the app's shared DB handle must not be used meanwhile). */
    static void settle() throws Exception {
        // The first idle() runs pending main-thread work, which may queue AsyncTasks.
        idle();
        FutureTask<Void> after = new FutureTask<>(() -> null);
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this empty task starts only
        // after every task queued before it has finished; get() blocks until then.
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get();
        // Runs the onPostExecute callbacks those tasks posted back to the main thread, so the UI
        // shows their results.
        idle();
    }

    RecyclerView list(int pane) {
        // Each pane's fragment holds its rows in a RecyclerView with id message_view.
        RecyclerView rv = cv.getSupportFragmentManager().findFragmentById(pane).getView().findViewById(R.id.message_view);
        // Without a measure and a layout pass no view holders exist, and
        // findViewHolderForAdapterPosition would return null; 800x2000 is big enough for the few
        // rows these tests use.
        rv.measure(0, 0);
        rv.layout(0, 0, 800, 2000);
        return rv;
    }

    /**
     * Throws a NullPointerException if the position has no laid-out holder or the row has no view
     * with that id.
     */
    static String cell(RecyclerView rv, int pos, int id) {
        return ((TextView) rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(id)).getText().toString();
    }

    static int tint(RecyclerView rv, int pos) {
        return ((ColorDrawable) rv.findViewHolderForAdapterPosition(pos).itemView.getBackground()).getColor();
    }

    /** The row showing this name (the list order of two overdue to-dos is not asserted). */
    static int row(RecyclerView rv, String name) {
        // Linear scan over the adapter, returning the first row whose name cell matches; every row
        // must fit in the laid-out area for its holder to exist.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            if (cell(rv, i, R.id.NAME_CELL).equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not shown");
    }

    static AlertDialog tap(RecyclerView rv, int pos) {
        rv.findViewHolderForAdapterPosition(pos).itemView.performClick();
        // Lets the click's main-thread work run so the dialog is shown before it is fetched as the
        // latest one.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps row pos and answers the dialog: remarks, with employee, done or not done, OK. */
    static AlertDialog confirm(RecyclerView rv, int pos, String remarks, boolean done) throws Exception {
        AlertDialog d = tap(rv, pos);
        ((EditText) d.findViewById(R.id.action_remarks)).setText(remarks);
        ((CheckBox) d.findViewById(R.id.checkBoxEmployee)).setChecked(true);
        // radioButton1 answers "done" and radioButton2 "not done"; the tests expect status code
        // "d" or "x" on the saved to-do.
        d.findViewById(done ? R.id.radioButton1 : R.id.radioButton2).performClick();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the save and any sync it starts, so callers can assert on both the database
        // and the server.
        settle();
        return d;
    }

    JSONObject serverToDo(long id) throws Exception {
        // Returns the live JSONObject held in the fake server's table, so put() on it changes the
        // server's data; null when no row has that id.
        JSONArray all = server.table("todos");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getLong("ToDoId") == id) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    String local(long id, String column) {
        // Opens its own helper and closes both cursor and helper, so it must only run once
        // settle() has finished the app's background tasks.
        DBHelperLefa db = new DBHelperLefa(app).openReadWrite();
        Cursor c = db.getToDoRecord(id);
        String v = c.getString(c.getColumnIndex(column));
        c.close();
        db.close();
        return v;
    }

    /** Another device changes to-do id on the server now. */
    void changeOnServer(long id, String key, Object value) throws Exception {
        // The 17-digit yyyyMMddHHmmssSSS stamp uses the same form that LAST_TODO_UPDATE is later
        // checked against, and the current time makes the row newer than any earlier sync.
        serverToDo(id).put(key, value).put("Modified", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
    }

    @Test
    public void pageListsThePatientsOpenToDos() throws Exception {
        RecyclerView rv = page(1);
        assertEquals("Meier, Hans", CombinedView.getActivePatient().getFullName());
        // Only the two open to-dos of this patient are listed.
        assertEquals(2, rv.getAdapter().getItemCount());
        int pos = row(rv, "Blutdruck messen");
        row(rv, "Medikamente abgeben");
        // The two status cells of a due to-do show "o" and "X".
        assertEquals("o", cell(rv, pos, R.id.VISUMCARE_CELL));
        assertEquals("X", cell(rv, pos, R.id.AB_CELL));
        assertEquals(ContextCompat.getColor(app, R.color.todo_background), tint(rv, pos));
        // Schmid: the done "Duschen" is left out, the future "Verbandwechsel" follows the separator.
        list(R.id.PatientFragment).findViewHolderForAdapterPosition(2).itemView.performClick();
        settle();
        rv = list(R.id.Content3rdFragment);
        assertEquals(2, rv.getAdapter().getItemCount());
        // Position 0 is the separator row labelled "Zukünftig", so the future to-do sits at
        // position 1.
        assertEquals("Zukünftig", cell(rv, 0, R.id.NAME_CELL));
        assertEquals("Verbandwechsel", cell(rv, 1, R.id.NAME_CELL));
        // A future to-do keeps a transparent background (color 0), unlike the tinted due rows
        // above.
        assertEquals(0, tint(rv, 1));
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Tapping a future to-do shows this toast instead of opening the confirmation dialog.
        assertEquals("Die Massnahme liegt in der Zukunft", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void confirmingStoresTheToDoAndItLeavesTheList() throws Exception {
        // With automatic sync off, the confirmation stays local; the server row below keeps status
        // "o".
        prefs().edit().putBoolean("automatic_sync", false).commit();
        RecyclerView rv = page(1);
        AlertDialog d = confirm(rv, row(rv, "Blutdruck messen"), "ruhig", true);
        assertEquals("Meier, Hans", shadowOf(d).getTitle());
        assertEquals("Blutdruck messen", ((TextView) d.findViewById(R.id.enter_quantity_view)).getText().toString());
        // The dialog shows the to-do's scheduled time in H:mm form.
        assertEquals("8:00", ((TextView) d.findViewById(R.id.textTime)).getText().toString());
        rv = list(R.id.Content3rdFragment);
        // The confirmed to-do leaves the list and only the other one remains.
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Medikamente abgeben", cell(rv, 0, R.id.NAME_CELL));
        assertEquals("d", local(1, "StatusCode"));
        assertEquals("ruhig", local(1, "Remarks"));
        // The local row records the confirming employee's id, 1001, and the employee flag as "1".
        assertEquals("1001", local(1, "UserId"));
        assertEquals("1", local(1, "IsWithEmployee"));
        assertEquals("o", serverToDo(1).getString("StatusCode"));
    }

    @Test
    public void autoSyncSendsTheConfirmationAndPullsChanges() throws Exception {
        RecyclerView rv = page(1);
        // Answers "not done" with remarks containing a dash and umlaut, which must reach the
        // server unchanged.
        confirm(rv, row(rv, "Blutdruck messen"), "schläft – später", false);
        JSONObject t = serverToDo(1);
        assertEquals("x", t.getString("StatusCode"));
        assertEquals("schläft – später", t.getString("Remarks"));
        // TimeOfToDo is only checked to end with the scheduled 08:00; its date part is not
        // asserted.
        assertTrue(t.getString("TimeOfToDo").endsWith("08:00"));
        assertEquals(1001, t.getLong("UserId"));
        assertTrue(t.getBoolean("IsWithEmployee"));
        // Pulled back: the local row is the server's and no longer marked modified.
        assertEquals("x", local(1, "StatusCode"));
        // After the sync pulls the row back, the local UserId is null because the server's row
        // replaced the locally modified one.
        assertNull(local(1, "UserId"));
        // Stamped in Sync's {since} form (was dd.MM.yy HH:mm).
        assertTrue(prefs().getString("LAST_TODO_UPDATE", "").matches("\\d{17}"));
        // To-do 6 is handed to Anna on the server: the next to-do sync pulls it, a swipe shows it.
        changeOnServer(6, "ParaId", 101);
        // Confirming the remaining row (to-do 2) starts a to-do sync that both sends it and pulls
        // the change to to-do 6.
        confirm(list(R.id.Content3rdFragment), 0, "", true);
        assertEquals("d", serverToDo(2).getString("StatusCode"));
        assertEquals("101", local(6, "ParaId"));
        // The RecyclerView's parent is the page's SwipeRefreshLayout.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list(R.id.Content3rdFragment).getParent();
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // Advances the main looper by one second so delayed work queued by the refresh runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        // The pulled to-do 6 now appears in the list at position 1.
        assertEquals("Gewicht kontrollieren", cell(list(R.id.Content3rdFragment), 1, R.id.NAME_CELL));
    }

    @Test
    public void mainSyncRefreshesThePageAndATapConfirmsTheShownToDo() throws Exception {
        // Periodic sync with a one-minute interval; the test relies only on its first run.
        prefs().edit().putBoolean("periodic_sync", true).putString("sync_intervall_minutes", "1").commit();
        page(1);
        // The server marks to-do 1 done after the page has loaded, so only the periodic sync can
        // bring this change in.
        changeOnServer(1, "StatusCode", "d");
        // The periodic sync's first run, 5 s after resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        settle();
        assertEquals("d", local(1, "StatusCode"));
        RecyclerView rv = list(R.id.Content3rdFragment);
        // The page was refreshed by that sync: to-do 1 left the list.
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Medikamente abgeben", cell(rv, 0, R.id.NAME_CELL));
        AlertDialog d = tap(rv, 0);
        // The dialog belongs to the to-do now shown at position 0, not to the row that was there
        // before the refresh.
        assertEquals("Medikamente abgeben", ((TextView) d.findViewById(R.id.enter_quantity_view)).getText().toString());
    }

    @Test
    public void aConfirmationMadeOfflineIsSentByTheNextToDoSync() throws Exception {
        RecyclerView rv = page(1);
        // The original care address is kept so it can be restored after the failing sync.
        String care = prefs().getString("ip_address_care", "");
        // Pointing the care address at local port 9 makes the sync after this confirmation fail to
        // reach the fake server.
        prefs().edit().putString("ip_address_care", "127.0.0.1:9").commit();
        confirm(rv, row(rv, "Blutdruck messen"), "", true);
        // The confirmation is still only local: UserId stays set and the server row keeps "o".
        assertEquals("1001", local(1, "UserId"));
        assertEquals("o", serverToDo(1).getString("StatusCode"));
        prefs().edit().putString("ip_address_care", care).commit();
        // With the address restored, the next confirmation's sync sends both the pending to-do 1
        // and to-do 2.
        confirm(list(R.id.Content3rdFragment), 0, "", true);
        assertEquals("d", serverToDo(1).getString("StatusCode"));
        assertEquals("d", serverToDo(2).getString("StatusCode"));
        // Once pulled back, the local row no longer carries the UserId.
        assertNull(local(1, "UserId"));
    }

    @Test
    public void aToDoSyncPullsMoreThan500ChangesInBatches() throws Exception {
        assertEquals("", sync(true));
        // Adds 501 copies of to-do 3 (ids 100 to 600), each handed to ParaId 101 with a fresh
        // Modified stamp, more than one batch of 500.
        for (int id = 100; id <= 600; id++) {
            server.table("todos").put(new JSONObject(serverToDo(3).toString()).put("ToDoId", id));
            changeOnServer(id, "ParaId", 101);
        }
        // Another device changes to-do 3 at each request, last while the second batch is asked for.
        int[] n = {0};
        // The hook runs before each server answer and changes to-do 3 again, so every request sees
        // a newer change.
        server.beforeAnswer(() -> {
            try {
                changeOnServer(3, "Remarks", "Nr. " + ++n[0]);
            } catch (Exception e) {
                // The hook cannot throw checked exceptions, so failures are wrapped.
                throw new IllegalStateException(e);
            }
        });
        // Runs SyncToDos directly and blocks on its result; the callback is ignored and the sync
        // must report true.
        assertTrue(new SyncToDos(ok -> { }, app).execute().get());
        // Removes the hook so the checks and the next sync see a stable server.
        server.beforeAnswer(null);
        DBHelperLefa db = new DBHelperLefa(app).openReadWrite();
        Cursor c = db.getToDoRecords("4712", "101", "o");
        // 502 rows are open for ParaId 101, which includes all 501 copies, so no batch was lost.
        assertEquals(502, c.getCount());
        c.close();
        db.close();
        // The next to-do sync pulls that last change.
        assertTrue(new SyncToDos(ok -> { }, app).execute().get());
        assertEquals(serverToDo(3).getString("Remarks"), local(3, "Remarks"));
    }
}

/*
 * Drives the combined patient and services screen under Robolectric against the stub server in
 * `server`, recording, editing, moving, splitting and deleting services and checking both the
 * visible rows and the server's patServices table. Each test first calls main, which syncs, opens
 * the screen, selects a patient and stores the activity in cv; the pane helpers read their lists
 * through cv. Rows are compared as flat strings built by text, which joins every TextView's text
 * with "|" in depth-first order, so the assertions follow the layout's view order. The helpers
 * that click call idle so that queued main-looper work has run before the next step reads the UI
 * or the server.
 */
package ch.ralratec.lefa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import ch.ralratec.lefa.activities.CombinedView;
import ch.ralratec.lefa.activities.LEFA;
import ch.ralratec.lefa.data.GetData;
import lefa.ralratec.R;
import lefastub.LefaServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Service recording on the "lefa" page: services pane (PANE) and catalog (CAT). */
public class ServiceRecordingTest extends LefaTest {

    /**
     * Ids of the fragment containers whose inner android.R.id.list holds the patient's services
     * (PANE) and the service catalog (CAT).
     */
    static final int PANE = R.id.Content2ndFragment, CAT = R.id.Content3rdFragment;
    /**
     * Toast expected when the server cannot be reached and a record is kept in the device
     * database; both lines are compared as one string joined by a newline.
     */
    static final String STORED = "Leistung nicht an den Server gesendet\nLeistung auf dem Gerät gespeichert";
    /**
     * Set by main; every pane helper dereferences it, so they fail until main has run.
     */
    CombinedView cv;

    /** Syncs, opens the main screen for Anna Muster and taps the patient's row. */
    void main(String patient) throws Exception {
        // sync returns an empty string on success; any other result fails the test before the
        // screen opens.
        assertEquals("", sync(true));
        cv = openMain(1, 10);
        // The patient rows are read only once an active patient exists, which shows that the
        // patient list has been filled.
        waitFor(() -> CombinedView.getActivePatient() != null);
        RecyclerView rv = cv.findViewById(R.id.PatientFragment).findViewById(R.id.message_view);
        // RecyclerView creates view holders only in a layout pass; without this measure and
        // layout, findViewHolderForAdapterPosition returns null and itemView throws.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 3000);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View row = rv.findViewHolderForAdapterPosition(i).itemView;
            // Matches on a prefix of the flattened row, and clicks every row that matches, not
            // only the first.
            if (text(row).startsWith(patient)) {
                row.performClick();
            }
        }
        idle();
    }

    /**
     * A TextView adds its text plus "|", a ViewGroup adds its children's results in order, and any
     * other view adds nothing; e.g. a row with TextViews "2" and "Stk" gives "2|Stk|".
     */
    static String text(View v) {
        String s = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s += text(((ViewGroup) v).getChildAt(i));
        }
        return s;
    }

    /**
     * Each adapter row is wrapped in brackets, e.g. "[Körperpflege|Min|][Mobilisation|Min|]"; a
     * list without an adapter gives "". Passing a null convertView makes getView build a fresh
     * view, so rows that are off screen are included too.
     */
    static String rows(ListView lv) {
        String s = "";
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            s += "[" + text(lv.getAdapter().getView(i, null, lv)) + "]";
        }
        return s;
    }

    ListView list(int pane) {
        return cv.findViewById(pane).findViewById(android.R.id.list);
    }

    String rows(int pane) {
        return rows(list(pane));
    }

    /** Taps the first row of the list that shows the text. */
    static void tap(ListView lv, String row) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // A substring match, so a short text can also hit a longer row; only the first hit is
            // tapped.
            if (text(lv.getAdapter().getView(i, null, lv)).contains(row)) {
                // Clicks with a null view, passing the position as both position and id.
                lv.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // No matching row fails with the list's full contents in the message.
        throw new AssertionError(row + " not in " + rows(lv));
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps a row in the latest dialog's list. */
    static void pick(String row) {
        // The list sits in the dialog's own layout under R.id.listview, not in an AlertDialog
        // list.
        tap((ListView) dialog().findViewById(R.id.listview), row);
    }

    /** Taps a catalog row and returns the entry dialog. */
    AlertDialog entry(String service) {
        tap(list(CAT), service);
        return dialog();
    }

    /** Sets the time in the entry dialog's time picker, then confirms the entry. */
    static void at(AlertDialog entry, int hour, int minute) {
        // Clicking the time text opens a second dialog with the time picker; after idle, dialog()
        // returns that picker dialog, not the entry dialog.
        entry.findViewById(R.id.textTime).performClick();
        idle();
        TimePicker p = dialog().findViewById(R.id.timePicker1);
        p.setHour(hour);
        p.setMinute(minute);
        // The picker dialog is confirmed first and the entry dialog, kept in the parameter,
        // second; by this point dialog() no longer refers to the entry dialog.
        ok(dialog());
        ok(entry);
    }

    void catalog(String name) {
        cv.findViewById(CAT).findViewById(R.id.button).performClick();
        idle();
        // The catalog button opens a chooser whose adapter items are the catalog names.
        ListView l = dialog().getListView();
        for (int i = 0; i < l.getCount(); i++) {
            // Items are compared with equals, so the name must match exactly; when nothing
            // matches, nothing is clicked and the current catalog stays.
            if (l.getAdapter().getItem(i).equals(name)) {
                shadowOf(dialog()).clickOnItem(i);
            }
        }
        idle();
    }

    /**
     * Setting the text runs the field's text listeners, which filter the catalog; idle lets the
     * filtered list settle.
     */
    void search(String s) {
        ((EditText) cv.findViewById(CAT).findViewById(R.id.search_input)).setText(s);
        idle();
    }

    /** Checks the rows in the list's action mode, then picks the action item (0: none). */
    static Menu cab(ListView lv, int item, String... rows) {
        // Checking rows starts the list's multi-choice action mode. Every row containing one of
        // the texts is checked, and at least one must match, or the mode read below is null.
        for (String row : rows) {
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                if (text(lv.getAdapter().getView(i, null, lv)).contains(row)) {
                    lv.setItemChecked(i, true);
                }
            }
        }
        idle();
        // ListView keeps the action mode in the private field mChoiceActionMode, read here by
        // reflection.
        Menu m = ReflectionHelpers.<ActionMode>getField(lv, "mChoiceActionMode").getMenu();
        // A nonzero item is a menu id that is then run; 0 only leaves the mode open with the rows
        // checked.
        if (item != 0) {
            m.performIdentifierAction(item, 0);
            idle();
        }
        return m;
    }

    void menu(int id) {
        ((Toolbar) cv.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** A service record of the server: number, service, case, user, time of service (today if no date). */
    static void put(LefaServer server, int nr, int service, int caseId, int user, String time) throws Exception {
        // The record has quantity 1 and price 0. A time of at most five characters, such as
        // "00:10", becomes TODAY plus a space plus the time, while a longer one such as "01.01.20
        // 10:00" is kept; the result is stored as both time of service and time of documentation.
        server.table("patServices").put(new JSONObject().put("ServiceNumber", nr).put("ServiceId", service)
                .put("CaseId", caseId).put("UserId", user).put("Quantity", 1).put("Price", 0)
                .put("TimeOfService", time = time.length() > 5 ? time : TODAY + " " + time).put("TimeOfDocumentation", time));
    }

    /** The server's records as "ServiceId/CaseId/Quantity/Price/time of service". */
    static String served(LefaServer server) throws Exception {
        // Records are listed in table order, each followed by a space.
        JSONArray t = server.table("patServices");
        String s = "";
        for (int i = 0; i < t.length(); i++) {
            JSONObject r = t.getJSONObject(i);
            // substring(9) drops the date and its space, e.g. "01.01.20 10:00" gives "10:00"; the
            // price comes out as a double such as "5.0".
            s += r.getLong("ServiceId") + "/" + r.getLong("CaseId") + "/" + r.getLong("Quantity") + "/"
                    + r.getDouble("Price") + "/" + r.getString("TimeOfService").substring(9) + " ";
        }
        return s;
    }

    boolean onDevice() {
        // True while services not yet sent remain in the device database.
        return GetData.hasLocalPatServices(app);
    }

    @Test
    public void paneListsThePatientsServicesInDetailAndRefreshesOnSwipe() throws Exception {
        prefs().edit().putBoolean("pat_service_view_detailed", true).commit();
        main("Meier");
        // The detailed row pattern allows any two-digit date, so it does not depend on the day the
        // test runs.
        assertTrue(rows(PANE).matches("\\[2\\|2 Stk\\|Inkontinenzmaterial\\|\\d\\d\\.\\d\\d\\.\\d\\d 10:00\\|AM\\|]"));
        // Added on the server after the pane loaded, so only the reload below can show it.
        put(server, 9, 1004, 1, 2, "00:10");
        // A row checked in the action mode: the reload closes the mode on the main thread.
        cab(list(PANE), 0, "Inkontinenzmaterial");
        SwipeRefreshLayout swipe = cv.findViewById(PANE).findViewById(R.id.swipe_container);
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling onRefresh
        // directly stands in for the swipe gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // Moves the main looper's clock on by two seconds so that the reload's posted work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(rows(PANE).endsWith("[0.0|0.0 Fr|Verbandmaterial|" + TODAY + " 00:10|BB|]"));
        // A null field shows that the reload ended the action mode opened above.
        assertNull(ReflectionHelpers.getField(list(PANE), "mChoiceActionMode"));
    }

    @Test
    public void recordFromTheCatalogInEachFormOfTheEntryDialog() throws Exception {
        main("Meier");
        catalog("Material");
        // The trailing "|" requires the name to end at its text view, so a row whose name only
        // starts with it does not match.
        AlertDialog d = entry("Inkontinenzmaterial|");
        assertTrue(text(d.getWindow().getDecorView()).startsWith("Meier, Hans||Inkontinenzmaterial, 2.50 Fr.|1|"));
        ((NumberPicker) d.findViewById(R.id.numberPicker1)).setValue(3);
        ok(d);
        d = entry("Verbandmaterial");
        ((EditText) d.findViewById(R.id.price_edit)).setText("12.5");
        ok(d);
        // a price the dialog refuses gives its message and records nothing
        String s = served(server);
        d = entry("Verbandmaterial");
        ((EditText) d.findViewById(R.id.price_edit)).setText("12,5");
        ok(d);
        // "12,5" uses a decimal comma, which the dialog rejects with this toast.
        assertEquals("Keine gültige Zahl...", ShadowToast.getTextOfLatestToast());
        assertEquals(s, served(server));
        ok(entry("Inkontinenzset"));
        catalog("Grundpflege");
        at(entry("Körperpflege"), 0, 0);
        at(entry("Mobilisation"), 0, 3);
        s = served(server);
        // Each expected value is a "ServiceId/CaseId/Quantity/Price/" prefix, followed by the time
        // for the timed services; contains is used, so the order in the table does not matter.
        for (String r : new String[] {"1003/1/3/0.0/", "1004/1/1/12.5/", "1003/1/2/2.0/", "1007/1/1/1.0/", "1001/1/1/0.0/00:00", "1002/1/3/0.0/00:03"}) {
            assertTrue(r + " not in " + s, s.contains(r));
        }
        assertTrue(rows(PANE).contains("[3|3 Min|Mobilisation|]"));
    }

    @Test
    public void subServicesWithAFractionalFactorAndAServiceWithoutSubServiceIds() throws Exception {
        // 2.5 pieces of material per set
        server.table("services").getJSONObject(5).put("SubServiceIds", "1003:2.5,1007:1");
        main("Meier");
        // Clears the sub-service ids of 1003 in the device database after main has synced, so 1003
        // must be handled as a service without sub-services.
        LefaLoginTest.execSQL("UPDATE Services SET SubServiceIds = NULL WHERE ServiceId = 1003");
        catalog("Material");
        AlertDialog d = entry("Inkontinenzset");
        ((NumberPicker) d.findViewById(R.id.numberPicker1)).setValue(2);
        ok(d);
        // Two sets at a factor of 2.5 give 2 × 2.5 = 5 pieces of service 1003.
        assertTrue(served(server), served(server).contains("1003/1/5/5.0/"));
        d = entry("Inkontinenzmaterial|");
        assertTrue(text(d.getWindow().getDecorView()).contains("|Inkontinenzmaterial, 2.50 Fr.|"));
        ok(d);
        // Recording 1003 directly gives one record of quantity 1 instead of failing on the missing
        // sub-service ids.
        assertTrue(served(server), served(server).contains("1003/1/1/"));
    }

    @Test
    public void searchByNameOrCodeChooseACatalogAndLongPressForAll() throws Exception {
        main("Meier");
        assertEquals("[Körperpflege|Min|][Mobilisation|Min|]", rows(CAT));
        // Lower-case "mobil" finds "Mobilisation", so the search ignores case.
        search("mobil");
        assertEquals("[Mobilisation|Min|]", rows(CAT));
        search("Körper");
        // The search text "Körper" stays in effect when the catalog changes, so Favoriten shows
        // only the matching entry.
        catalog("Favoriten");
        assertEquals("[Körperpflege|Min|]", rows(CAT));
        catalog("Material");
        // "MA02" matches by service code; the row's unit text is empty, hence the "||".
        search("MA02");
        assertEquals("[Verbandmaterial||]", rows(CAT));
        // A long press returns true when it is consumed; it switches the button to all catalogs.
        assertTrue(cv.findViewById(CAT).findViewById(R.id.button).performLongClick());
        assertEquals("Alle Kataloge", ((TextView) cv.findViewById(CAT).findViewById(R.id.button)).getText());
        search("");
        // An empty search in all catalogs lists all seven services.
        assertEquals(7, list(CAT).getCount());
    }

    @Test
    public void favouritesOfThePatientAreEditedAndUploaded() throws Exception {
        prefs().edit().putBoolean("prefs_favorites_patient", true).commit();
        main("Meier");
        catalog("Favoriten");
        assertEquals("[Inkontinenzmaterial|Stk|][Körperpflege|Min|]", rows(CAT));
        catalog("Material");
        cab(list(CAT), R.id.menu_add_to_favorites, "Einlage|Stk");
        catalog("Favoriten");
        assertEquals("[Einlage|Stk|][Inkontinenzmaterial|Stk|][Körperpflege|Min|]", rows(CAT));
        cab(list(CAT), R.id.menu_remove_from_favorites, "Körperpflege");
        assertEquals("[Einlage|Stk|][Inkontinenzmaterial|Stk|]", rows(CAT));
        // a server that refuses the change (patient unknown there) gets it with the next sync
        JSONObject meier = (JSONObject) server.table("patients").remove(0);
        sync(false);
        // The same JSONObject is put back, so the assertion below reads what the second sync wrote
        // into it.
        server.table("patients").put(meier);
        assertEquals("", sync(false));
        // Favourites are stored as service ids separated by semicolons.
        assertEquals("1003;1007", meier.getString("Favourites"));
    }

    @Test
    public void serviceWithoutPatientFromTheOverflowMenuAlsoWithNoPatientSelected() throws Exception {
        main("Meier");
        ((TextView) cv.findViewById(R.id.search_input)).setText("Zz");
        idle();
        assertNull(CombinedView.getActivePatient());
        // Item -1008 leads to service 1008, as the record checked below shows.
        menu(-1008);
        assertTrue(text(dialog().getWindow().getDecorView()).contains("|Teambesprechung|"));
        ok(dialog());
        // Without a patient, the record is stored with case id -1.
        assertTrue(served(server).contains("1008/-1/1/0.0/"));
    }

    @Test
    public void editOwnRecordOnlyAnotherUsersGivesNotModify() throws Exception {
        // A record of user 2 at 00:10, which the screen treats as another user's entry.
        put(server, 9, 1004, 1, 2, "00:10");
        main("Meier");
        tap(list(PANE), "Inkontinenzmaterial");
        NumberPicker np = dialog().findViewById(R.id.numberPicker1);
        // The edit dialog opens with the stored quantity of 2.
        assertEquals(2, np.getValue());
        np.setValue(4);
        ok(dialog());
        // startsWith shows that the first record was changed in place to quantity 4 and not
        // appended as a new record.
        assertTrue(served(server).startsWith("1003/1/4/5.0/10:00 "));
        assertTrue(rows(PANE).startsWith("[4|4 Stk|Inkontinenzmaterial|]"));
        tap(list(PANE), "Verbandmaterial");
        assertEquals("Eintrag eines anderen Benutzers kann nicht geändert werden", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAfterConfirmationNotWithAnotherUsersRecord() throws Exception {
        put(server, 9, 1004, 1, 2, "00:10");
        main("Meier");
        Menu m = cab(list(PANE), 0, "Verbandmaterial");
        // Delete is disabled while another user's record is checked.
        assertFalse(m.findItem(R.id.delete).isEnabled());
        // Unchecks that row so that only the next row is selected for the delete.
        list(PANE).clearChoices();
        cab(list(PANE), R.id.delete, "Inkontinenzmaterial");
        // The confirmation names the record's time and service.
        assertTrue(text(dialog().getWindow().getDecorView()).contains("10:00 Inkontinenzmaterial"));
        ok(dialog());
        assertEquals("1004/1/1/0.0/00:10 ", served(server));
        assertEquals("[0.0|0.0 Fr|Verbandmaterial|]", rows(PANE));
    }

    @Test
    public void moveToAnotherPatient() throws Exception {
        main("Meier");
        cab(list(PANE), R.id.move_service, "Inkontinenzmaterial");
        pick("Schmid, Erika");
        // The move keeps service, quantity, price and time and changes only the case id from 1 to
        // 2.
        assertTrue(served(server).startsWith("1003/2/2/5.0/10:00 "));
        // The pane is empty because its only record now belongs to the other patient.
        assertEquals("", rows(PANE));
    }

    @Test
    public void aMoveTheServerRefusesIsReported() throws Exception {
        main("Meier");
        // With the record gone from the server, the move request fails.
        server.table("patServices").remove(0);
        cab(list(PANE), R.id.move_service, "Inkontinenzmaterial");
        pick("Schmid, Erika");
        assertEquals("Verbindung zum Server unterbrochen", ShadowToast.getTextOfLatestToast());
        // The failed request leaves the app in offline mode.
        assertFalse(CombinedView.getOnlineMode());
    }

    @Test
    public void splitATimeServiceHalfwayNotWithoutPredecessor() throws Exception {
        prefs().edit().putBoolean("pat_service_view_detailed", true).commit();
        // Three time services for case 1: one on another day, then 1001 at 00:10 and 1002 at
        // 00:40.
        put(server, 10, 1001, 1, 1, "01.01.20 10:00");
        put(server, 11, 1001, 1, 1, "00:10");
        put(server, 12, 1002, 1, 1, "00:40");
        main("Meier");
        // the day's first entry and an entry of another day have no predecessor
        for (String row : new String[] {"00:10", "01.01.20"}) {
            // Resets the toasts so each round checks the toast of its own split.
            ShadowToast.reset();
            cab(list(PANE), R.id.split_service, row);
            pick("Mobilisation");
            assertEquals("Teilen nicht möglich: keine vorherige Zeitleistung", ShadowToast.getTextOfLatestToast());
        }
        cab(list(PANE), R.id.split_service, "00:40");
        pick("Körperpflege");
        // The 30 minutes from the predecessor at 00:10 to the record at 00:40 are halved: the new
        // Körperpflege record gets 15 minutes at 00:10 + 15 = 00:25, and the Mobilisation record
        // keeps 00:40 with 15 minutes.
        assertTrue(served(server).endsWith("1002/1/15/0.0/00:40 1001/1/15/0.0/00:25 "));
        assertTrue(rows(PANE).endsWith("[15|15 Min|Körperpflege|" + TODAY + " 00:25|AM|][15|15 Min|Mobilisation|" + TODAY + " 00:40|AM|]"));
    }

    @Test
    public void changeTheServiceToOneOfTheSameType() throws Exception {
        put(server, 11, 1001, 1, 1, "00:10");
        main("Meier");
        cab(list(PANE), R.id.menu_edit, "Körperpflege");
        // The chooser offers only services with the same unit, here minutes.
        assertEquals("[Körperpflege|Min|][Mobilisation|Min|]", rows((ListView) dialog().findViewById(R.id.listview)));
        pick("Mobilisation");
        // The record keeps its 00:10 time under the new service id, and no 1001 record remains.
        assertTrue(served(server).endsWith(" 1002/1/1/0.0/00:10 "));
        assertFalse(served(server).contains("1001/"));
    }

    @Test
    public void offlineRecordsAreKeptOnTheDeviceUntilTheNextSync() throws Exception {
        main("Meier");
        // The port is kept so the server can be restarted where the app expects it.
        int port = server.getPort();
        server.stop();
        catalog("Material");
        ok(entry("Einlage"));
        assertEquals(STORED, ShadowToast.getTextOfLatestToast());
        assertFalse(CombinedView.getOnlineMode());
        ok(entry("Einlage"));
        assertEquals("[1|1 Stk|Einlage|][1|1 Stk|Einlage|]", rows(PANE));
        // Both offline entries are stored as rows in the device's PatServices table.
        assertEquals(2, LefaLoginTest.count("PatServices", "Code = 'MA04'"));
        // A freshly started LEFA shows the section for services waiting on the device.
        assertEquals(View.VISIBLE, Robolectric.buildActivity(LEFA.class).setup().get().findViewById(R.id.servicesOnDeviceLayout).getVisibility());
        // Restarted on the same port with this installation's id, so the next sync reaches it.
        server = LefaServer.start(port, null, Installation.id(app));
        assertEquals("", sync(false));
        // Both waiting records arrive, each with its own time of service.
        assertTrue(served(server).matches(".* 1007/1/1/0.0/\\S+ 1007/1/1/0.0/\\S+ "));
        assertFalse(onDevice());
        assertEquals(View.GONE, Robolectric.buildActivity(LEFA.class).setup().get().findViewById(R.id.servicesOnDeviceLayout).getVisibility());
    }

    @Test
    public void anotherHelperClosingDuringTheUploadSendsEachWaitingServiceOnce() throws Exception {
        main("Meier");
        int port = server.getPort();
        server.stop();
        catalog("Material");
        ok(entry("Einlage"));
        ok(entry("Einlage"));
        server = LefaServer.start(port, null, Installation.id(app));
        // as LEFA's user list does on the UI thread while the start sync uploads
        server.beforeAnswer(() -> new DBHelperLefa(app).openReadWrite().close());
        assertEquals("", sync(false));
        // Splitting on "1007/" gives one more part than there are occurrences, so exactly two
        // records were sent: none was lost or sent twice.
        assertEquals(2, served(server).split("1007/").length - 1);
        assertFalse(onDevice());
    }

    @Test
    public void manualSendWhenAutomaticSyncIsOff() throws Exception {
        // With automatic sync off, a recorded service stays on the device until it is sent by
        // hand.
        prefs().edit().putBoolean("automatic_sync", false).commit();
        main("Meier");
        catalog("Material");
        ok(entry("Einlage"));
        assertTrue(onDevice());
        assertTrue(rows(PANE).endsWith("[1|1 Stk|Einlage|]"));
        // This menu item starts a sync with a progress dialog, which is captured before it goes
        // away.
        menu(R.id.get_catalog);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> !onDevice());
        assertTrue(served(server).contains("1007/1/1/0.0/"));
        // The sync runs to its end before the server stops.
        waitFor(() -> !progress.isShowing());
    }

    @Test
    public void barcodeScanResultReachesTheCatalog() throws Exception {
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new android.content.pm.ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        // Registers an activity for the scan intent so the app finds a scanner to start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        main("Meier");
        menu(R.id.menu_scan);
        // The scan is started for a result; its intent is taken from the activity's
        // started-activity queue.
        Intent scan = shadowOf(cv).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // Returns a scan result with the code "MA04" as if the scanner had finished.
        shadowOf(cv).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "MA04"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Contents: MA04"));
    }
}

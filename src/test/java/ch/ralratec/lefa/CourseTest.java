/*
 * Drives the course page through the real main activity under Robolectric. Static helpers log user
 * 1 in, pick a patient, open a drawer page, fill the nested entry dialogs and read list rows.
 * CurveTest reuses openPageWithoutPatient and add. Each test then compares the shown rows with the
 * server's "courses" table. An action mode is held statically in CombinedView, so it is reset
 * after every test.
 */
package ch.ralratec.lefa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

import ch.ralratec.lefa.activities.CombinedView;
import ch.ralratec.lefa.fragments.CourseFragment;
import lefa.ralratec.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The course page ("Verlauf") of patient Meier Hans (4711) as Anna Muster (user 1, visum AM). */
public class CourseTest extends LefaTest {

    /** Logs user 1 in, taps patient Meier Hans and opens the drawer page; returns the page's view. */
    static View openPage(LefaTest t, int pageId) throws Exception {
        // The sync has to return an empty string before the main screen opens, so the patient list
        // is filled from the synced data.
        assertEquals("", t.sync(true));
        CombinedView cv = t.openMain(1, 10);
        RecyclerView patients = cv.findViewById(R.id.PatientFragment).findViewById(R.id.message_view);
        // Position 1 is the patient whose case id is checked as 4711 next. row() lays the list out
        // first so the row exists.
        row(patients, 1).performClick();
        assertEquals("4711", CombinedView.getActivePatient().getExtCaseId());
        ((NavigationView) cv.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(pageId, 0);
        // Lets the fragment transaction run, so Content3rdFragment holds the new page.
        idle();
        return cv.getSupportFragmentManager().findFragmentById(R.id.Content3rdFragment).getView();
    }

    /**
     * In a new process (the given fragments' static patient cleared), a search that finds no patient,
     * then the drawer page; returns the page's view.
     */
    static View openPageWithoutPatient(LefaTest t, int pageId, Class<?>... fragments) throws Exception {
        // Static fields outlive a test. Nulling each listed fragment's patient makes the page open
        // as in a fresh process.
        for (Class<?> f : fragments) {
            ReflectionHelpers.setStaticField(f, "patient", null);
        }
        assertEquals("", t.sync(true));
        CombinedView cv = t.openMain(1, 10);
        ((TextView) cv.findViewById(R.id.search_input)).setText("Zz");
        waitFor(() -> CombinedView.getActivePatient() == null);
        ((NavigationView) cv.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(pageId, 0);
        idle();
        return cv.getSupportFragmentManager().findFragmentById(R.id.Content3rdFragment).getView();
    }

    /** Taps the page's add button; true if that opened a dialog. */
    static boolean add(View page) {
        // Keeps the latest dialog so a new one can be detected by identity. An add that shows
        // nothing leaves it unchanged.
        Dialog before = ShadowDialog.getLatestDialog();
        page.findViewById(R.id.imageButton).performClick();
        idle();
        return ShadowDialog.getLatestDialog() != before;
    }

    static View row(RecyclerView rv, int position) {
        // Measuring and laying out at 800x4000 px creates the view holders.
        // findViewHolderForAdapterPosition returns null for positions that are not laid out, and
        // itemView would then throw.
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 800, 4000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the action mode's menu item; false if it is disabled. */
    static boolean menu(int id) {
        // performIdentifierAction returns false for a disabled item. The tests use this to check
        // edit and delete rights.
        boolean done = CombinedView.getActionMode().getMenu().performIdentifierAction(id, 0);
        idle();
        return done;
    }

    /** Chooses a text block, a time and a date (days from today) in an entry dialog. */
    static void fill(AlertDialog d, int block, int hour, int minute, int days) {
        // Each step opens a nested dialog and dialog() returns the latest one, so the block list,
        // time picker and date picker are each filled and confirmed before the next one opens. The
        // block index is passed as both position and id.
        d.findViewById(R.id.button).performClick();
        idle();
        ((ListView) dialog().findViewById(R.id.listview)).performItemClick(null, block, block);
        idle();
        d.findViewById(R.id.textTime).performClick();
        idle();
        TimePicker tp = dialog().findViewById(R.id.timePicker1);
        tp.setHour(hour);
        tp.setMinute(minute);
        ok(dialog());
        d.findViewById(R.id.textDate).performClick();
        idle();
        // The date is relative to today, e.g. days = -1 is yesterday. Calendar months are
        // zero-based, as updateDate expects.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        ((DatePicker) dialog().findViewById(R.id.datePicker))
                .updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        ok(dialog());
    }

    /** dd.MM.yy of today plus days. */
    static String day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        // Same form as the list shows, e.g. day(-2) is the day before yesterday with a two-digit
        // year.
        return new SimpleDateFormat("dd.MM.yy").format(c.getTime());
    }

    static JSONObject find(JSONArray table, String key, Object value) {
        for (int i = 0; i < table.length(); i++) {
            // Compares as strings, so value 1 matches whether the JSON holds a number or text.
            // Returns the first match, or null.
            if (table.optJSONObject(i).optString(key).equals(String.valueOf(value))) {
                return table.optJSONObject(i);
            }
        }
        return null;
    }

    /** An action mode left open would be finished by the next test's pages (static in CombinedView). */
    @After
    public void forgetActionMode() {
        CombinedView.setActionMode(null);
    }

    @Test
    public void listShowsNewestDayFirstWithSeparatorsAndMarks() throws Exception {
        View page = openPage(this, R.id.course);
        RecyclerView rv = page.findViewById(R.id.message_view);

        // Three rows: yesterday's entry, a separator row holding only the older day, then that
        // day's entry. "!" marks an important entry.
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("! " + day(-1) + " 09:00, (AM): Sturz\nPatient beim Aufstehen gestürzt, keine Verletzung.",
                text(row(rv, 0), R.id.text));
        assertEquals(day(-2), text(row(rv, 1), R.id.text));
        assertEquals("* " + day(-2) + " 10:00, (BB): Eintritt\nEintrittsgespräch geführt.", text(row(rv, 2), R.id.text));
        // The separator above the list shows the newest day, yesterday.
        assertEquals(View.VISIBLE, page.findViewById(R.id.cardviewSeparator).getVisibility());
        assertEquals(day(-1), text(page, R.id.text));
    }

    @Test
    public void addEntryWithTextBlockDateAndTime() throws Exception {
        View page = openPage(this, R.id.course);
        page.findViewById(R.id.imageButton).performClick();
        idle();
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.title_text)).setText("Sturzgefahr");
        ((EditText) d.findViewById(R.id.text_edit)).setText("Bett tief.");
        ((CheckBox) d.findViewById(R.id.important_checkbox)).setChecked(true);
        // Text block 1 appends its text to the typed one, giving "Bett tief. Schmerzen"; the time
        // is 10:30 yesterday.
        fill(d, 1, 10, 30, -1);
        ok(d);

        assertEquals("! " + day(-1) + " 10:30, (AM): Sturzgefahr\nBett tief. Schmerzen",
                text(row((RecyclerView) page.findViewById(R.id.message_view), 0), R.id.text));
        JSONObject c = find(server.table("courses"), "Title", "Sturzgefahr");
        assertEquals("Bett tief. Schmerzen", c.getString("Text"));
        assertEquals(day(-1) + " 10:30", c.getString("EventDate"));
        assertTrue(c.getBoolean("IsImportant"));
        // The saved entry carries the logged-in user's visum, the patient's case id 4711 and
        // external user id 1001.
        assertEquals("AM|4711|1001", c.getString("Visum") + "|" + c.getString("ExtCaseId") + "|" + c.getString("ExtUserId"));
    }

    @Test
    public void editsOnlyOwnEntries() throws Exception {
        View page = openPage(this, R.id.course);
        RecyclerView rv = page.findViewById(R.id.message_view);

        // Beat Beispiel's entry, alone or with an own one: edit and delete are disabled.
        row(rv, 2).performLongClick();
        assertFalse(menu(R.id.menu_edit));
        row(rv, 0).performLongClick();
        assertFalse(menu(R.id.menu_delete));
        // A tap on row 2 deselects it and leaves only the own entry of row 0, so edit is enabled.
        row(rv, 2).performClick();
        assertTrue(menu(R.id.menu_edit));
        AlertDialog d = dialog();
        // The dialog opens on "Sturz", the own entry that is still selected.
        assertEquals("Sturz", text(d.getWindow().getDecorView(), R.id.title_text));
        ((EditText) d.findViewById(R.id.text_edit)).setText("Nur erschrocken.");
        ok(d);

        assertTrue(text(row(rv, 0), R.id.text).endsWith("Sturz\nNur erschrocken."));
        // CourseId 1 is the entry shown in row 0.
        assertEquals("Nur erschrocken.", find(server.table("courses"), "CourseId", 1).getString("Text"));
        // The time was not touched: it stays.
        assertEquals(day(-1) + " 09:00", find(server.table("courses"), "CourseId", 1).getString("EventDate"));
    }

    @Test
    public void deleteAfterConfirmation() throws Exception {
        View page = openPage(this, R.id.course);
        RecyclerView rv = page.findViewById(R.id.message_view);
        row(rv, 0).performLongClick();
        assertTrue(menu(R.id.menu_delete));
        AlertDialog d = dialog();
        assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString()
                .endsWith(day(-1) + " 09:00 Sturz"));
        ok(d);

        // One row remains: with yesterday's entry gone, the older day is now the newest and its
        // separator row leaves the list.
        assertEquals(1, rv.getAdapter().getItemCount());
        assertTrue(text(row(rv, 0), R.id.text).contains("Eintritt"));
        // Deletion sets a flag on the server row; the row stays in the table.
        assertTrue(find(server.table("courses"), "CourseId", 1).getBoolean("IsDeleted"));
    }

    @Test
    public void refusedDeleteIsReportedAndEntryStays() throws Exception {
        RecyclerView rv = openPage(this, R.id.course).findViewById(R.id.message_view);
        row(rv, 0).performLongClick();
        assertTrue(menu(R.id.menu_delete));
        server.table("courses").remove(0); // gone on the server meanwhile: it refuses the save

        ok(dialog());
        // The refusal shows a toast, and the list keeps all three rows.
        assertEquals("Nicht gespeichert", ShadowToast.getTextOfLatestToast());
        assertEquals(3, rv.getAdapter().getItemCount());
    }

    @Test
    public void addWithoutPatientOpensNothing() throws Exception {
        assertFalse(add(openPageWithoutPatient(this, R.id.course, CourseFragment.class)));
    }

    /** Pull to refresh on an empty list, then another page within the two seconds of the spinner. */
    @Test
    public void leavingDuringTheRefreshOfAnEmptyList() throws Exception {
        // Empties the server table before the page loads, so the list starts empty.
        while (server.table("courses").length() > 0) {
            server.table("courses").remove(0);
        }
        View page = openPage(this, R.id.course);
        // The refresh listener is read from SwipeRefreshLayout's private field by reflection,
        // because the swipe gesture itself is not simulated.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(page.findViewById(R.id.swipe_container), "mListener");
        refresh.onRefresh();
        ((NavigationView) page.getRootView().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.qa, 0);
        // The QA page is opened while the refresh runs. After two seconds of main looper time the
        // spinner must be off, even though the course page is no longer shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(((SwipeRefreshLayout) page.findViewById(R.id.swipe_container)).isRefreshing());
    }
}

/*
 * Checks the curve page, a ListFragment, against the server's "curveValues" table. Helpers log
 * user 1 in, pick patient 4711, open the page and read each shown row as its cell texts joined by
 * "|". action() checks rows and calls the ListView's choice action mode menu; its return value
 * tells whether the item was enabled. Tests then compare rows and the stored server values.
 */
package ch.ralratec.lefa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import ch.ralratec.lefa.activities.CombinedView;
import lefa.ralratec.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The curve page: list, graph, add, edit and delete of curve values. */
public class CurveTest extends LefaTest {

    /** Logs in user 1, taps patient Meier (4711) and opens the drawer page; returns its fragment. */
    static Fragment page(LefaTest t, int drawerItem) throws Exception {
        t.sync(true);
        CombinedView cv = t.openMain(1, 10);
        RecyclerView rv = cv.findViewById(R.id.PatientFragment).findViewById(R.id.message_view);
        // Laying out the patient list creates its view holders. Without it,
        // findViewHolderForAdapterPosition(1) returns null.
        layout(rv);
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        ((NavigationView) cv.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(drawerItem, 0);
        idle();
        return cv.getSupportFragmentManager().findFragmentById(R.id.Content3rdFragment);
    }

    static void layout(View v) {
        // 800x3000 px lays out all rows the tests expect, and rows() reads only laid-out children.
        v.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 800, 3000);
    }

    /** The shown rows, each as its cells joined by "|". */
    static List<String> rows(ListFragment f, int... cells) {
        ListView lv = f.getListView();
        layout(lv);
        List<String> rows = new ArrayList<>();
        // getChildCount counts only attached rows, so rows beyond the laid-out height would not be
        // read.
        for (int i = 0; i < lv.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int j = 0; j < cells.length; j++) {
                TextView tv = lv.getChildAt(i).findViewById(cells[j]);
                // A hidden cell reads as empty. Example: a value without remark gives
                // "...|72|AM|", ending in "|".
                row.append(j > 0 ? "|" : "").append(tv.getVisibility() == View.VISIBLE ? tv.getText() : "");
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /**
     * The order here is the column order of the expected strings: name, unit, date, value, visum,
     * remarks.
     */
    private static final int[] CELLS = {R.id.NAME_CELL, R.id.UNIT_CELL, R.id.DATE_CELL, R.id.VALUE_CELL, R.id.VISUMCARE_CELL, R.id.REMARKS_CARE_CELL};

    private ListFragment curves() throws Exception {
        ListFragment f = (ListFragment) page(this, R.id.curve);
        // The adapter is set only once the data is loaded, so the test waits for it.
        waitFor(() -> f.getListAdapter() != null);
        return f;
    }

    static String day(int offset, String time) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("dd.MM.yy").format(c.getTime()) + " " + time;
    }

    private static AlertDialog dialog() {
        idle();
        // idle() first, so a dialog opened by the preceding click is showing before the latest one
        // is taken.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Starts the action mode with these rows checked (a long press and taps) and picks the menu item. */
    private static boolean action(ListFragment f, int item, int... positions) {
        ListView lv = f.getListView();
        for (int p : positions) {
            // On a modal multiple-choice ListView, checking an item starts the action mode, as a
            // long press would. mChoiceActionMode is private in ListView, so it is read by
            // reflection.
            lv.setItemChecked(p, true);
        }
        ActionMode mode = ReflectionHelpers.getField(lv, "mChoiceActionMode");
        return mode.getMenu().performIdentifierAction(item, 0);
    }

    private JSONObject value(long valueId) throws Exception {
        // Linear search by ValueId that reads the table afresh each pass; returns null when the id
        // is absent.
        for (int i = 0; i < server.table("curveValues").length(); i++) {
            JSONObject v = server.table("curveValues").getJSONObject(i);
            if (v.getLong("ValueId") == valueId) {
                return v;
            }
        }
        return null;
    }

    @Test
    public void curvePageListsThePatientsValues() throws Exception {
        // Rows are newest first across curves: Puls at 08:05 precedes Temperatur at 08:00 on the
        // same day.
        assertEquals(Arrays.asList("Puls|/min|" + day(-1, "08:05") + "|72|AM|",
                "Temperatur|°C|" + day(-1, "08:00") + "|37.5|AM|",
                "Temperatur|°C|" + day(-2, "08:00") + "|38.1|BB|fiebrig",
                "Temperatur|°C|" + day(-3, "08:00") + "|37.2|AM|"), rows(curves(), CELLS));
    }

    @Test
    public void tappingAValueDrawsTheGraphOfItsCurve() throws Exception {
        ListFragment f = curves();
        ListView lv = f.getListView();
        View graph = f.getView().findViewById(R.id.graph);
        // Rows 2 and 1 are both Temperatur. The graph shows that curve's three values, and tapping
        // row 0, the Puls value, hides it again.
        lv.performItemClick(null, 2, 0);
        lv.performItemClick(null, 1, 0);
        assertEquals(View.VISIBLE, graph.getVisibility());
        // One child after two taps: a new tap replaces the graph rather than adding a second one.
        assertEquals(1, ((android.view.ViewGroup) graph).getChildCount());
        View g = ((android.view.ViewGroup) graph).getChildAt(0);
        assertEquals("Temperatur", ReflectionHelpers.getField(g, "title"));
        // title and series are read from the graph view by reflection; the first series holds the
        // points.
        Object[] points = ReflectionHelpers.getField(((List<?>) ReflectionHelpers.getField(g, "series")).get(0), "values");
        assertEquals(3, points.length);
        lv.performItemClick(null, 0, 0);
        assertEquals(View.GONE, graph.getVisibility());
    }

    @Test
    public void addAValueWithDateAndTime() throws Exception {
        ListFragment f = curves();
        f.getView().findViewById(R.id.imageButton).performClick();
        ListView choice = dialog().findViewById(R.id.listview);
        // Three curves to choose from. Position 0 is Temperatur, stored as CurveId 1.
        assertEquals(3, choice.getAdapter().getCount());
        choice.performItemClick(null, 0, 0);
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.price_edit)).setText("36.8");
        d.findViewById(R.id.textTime).performClick();
        AlertDialog time = dialog();
        ((TimePicker) time.findViewById(R.id.timePicker1)).setCurrentHour(9);
        ((TimePicker) time.findViewById(R.id.timePicker1)).setCurrentMinute(15);
        time.getButton(Dialog.BUTTON_POSITIVE).performClick();
        d.findViewById(R.id.textDate).performClick();
        AlertDialog date = dialog();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -1);
        ((DatePicker) date.findViewById(R.id.datePicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        date.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Waits for five rows: the four listed before plus the new one.
        waitFor(() -> f.getListAdapter() != null && f.getListAdapter().getCount() == 5);
        assertEquals("Temperatur|°C|" + day(-1, "09:15") + "|36.8|AM|", rows(f, CELLS).get(0));
        // The server table holds six values beforehand, four of them listed for this patient; the
        // new one is expected under ValueId 7.
        JSONObject v = value(7);
        assertEquals("4711", v.getString("ExtCaseId"));
        assertEquals(1, v.getLong("CurveId"));
        assertEquals(36.8, v.getDouble("ValueNum"), 0.001);
    }

    @Test
    public void aValueThatIsNoNumberSavesNothingAndOfflineTheCurveDialogOpensEmpty() throws Exception {
        ListFragment f = curves();
        f.getView().findViewById(R.id.imageButton).performClick();
        ((ListView) dialog().findViewById(R.id.listview)).performItemClick(null, 1, 0);
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.price_edit)).setText("");
        // An empty text is no number: a toast appears and the table keeps its six rows.
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Keine g\u00fcltige Zahl...", ShadowToast.getTextOfLatestToast());
        assertEquals(6, server.table("curveValues").length());

        ((CombinedView) f.getActivity()).onCurveOnlineModeChanged(false);
        f.getView().findViewById(R.id.imageButton).performClick();
        assertNull(((ListView) dialog().findViewById(R.id.listview)).getAdapter());
    }

    @Test
    public void editOwnValueAndDeleteValuesAfterConfirmation() throws Exception {
        ListFragment f = curves();
        // Row 1 is the user's own value, ValueId 3. The edit changes the number and keeps its
        // date.
        assertTrue(action(f, R.id.menu_edit, 1));
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.price_edit)).setText("37.9");
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(f, R.id.VALUE_CELL).get(1).equals("37.9"));
        assertEquals(37.9, value(3).getDouble("ValueNum"), 0.001);
        assertEquals(day(-1, "08:00"), value(3).getString("Date"));

        // Rows 1 and 3 are ValueIds 3 and 1, both the user's. After confirmation both are flagged
        // deleted, and 72 and 38.1 remain.
        assertTrue(action(f, R.id.menu_delete, 1, 3));
        dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> f.getListAdapter().getCount() == 2);
        assertEquals(Arrays.asList("72", "38.1"), rows(f, R.id.VALUE_CELL));
        assertTrue(value(3).getBoolean("IsDeleted") && value(1).getBoolean("IsDeleted"));
    }

    @Test
    public void anotherUsersValuesCanBeNeitherEditedNorDeleted() throws Exception {
        ListFragment f = curves();
        // Row 2 holds a value by visum BB. Edit is disabled for it alone, and delete is disabled
        // when it is checked together with an own row.
        assertFalse(action(f, R.id.menu_edit, 2));
        // Unchecks all rows, so only rows 1 and 2 are checked for the delete.
        f.getListView().clearChoices();
        assertFalse(action(f, R.id.menu_delete, 1, 2));
        assertFalse(value(2).optBoolean("IsDeleted"));
    }

    @Test
    public void addWithoutPatientOpensNothing() throws Exception {
        // Uses CourseTest's helpers without resetting any fragment's static patient.
        assertFalse(CourseTest.add(CourseTest.openPageWithoutPatient(this, R.id.curve)));
    }
}

/*
 * Robolectric tests of the drugs page, the prescription page and the Richten activity, run against
 * the fake server that LefaTest provides as server.table. Each test opens a screen through the
 * main activity's page or menu, lets queued main-thread work finish with idle or waitFor, and then
 * compares list rows, joined cell by cell with "|", against strings built from day offsets. Some
 * tests first change a server table and then sync or refresh, so the check covers the path from
 * server data to the screen.
 */
package ch.ralratec.lefa;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import ch.ralratec.lefa.activities.CombinedView;
import ch.ralratec.lefa.activities.Richten;
import ch.ralratec.lefa.classes.Medication;
import ch.ralratec.lefa.fragments.PrescriptionFragment;
import ch.ralratec.lefa.fragments.RichtenFragment;
import ch.ralratec.lefa.itemadapter.PatMediItemAdapter;
import lefa.ralratec.R;

import static ch.ralratec.lefa.CurveTest.day;
import static ch.ralratec.lefa.CurveTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Medication, prescriptions and medication preparation (Richten). */
public class MedicationTest extends LefaTest {

    /**
     * Column order for rows(r, RICHTEN): each expected Richten string lists its cells in this
     * order, with the patient name first and no stop column, unlike the drugs page.
     */
    private static final int[] RICHTEN = {R.id.PATIENT_NAME, R.id.DRUG_NAME, R.id.DOSAGE_CELL, R.id.FLAG_CELL, R.id.VISUMPHYS_CELL,
            R.id.START_CELL, R.id.MO_CELL, R.id.MI_CELL, R.id.NA_CELL, R.id.AB_CELL, R.id.REMARKS_PHYS_CELL, R.id.REMARKS_CARE_CELL};

    /**
     * The page's adapter is set some time after the page opens, so waitFor holds until it exists;
     * reading rows before that would find no adapter.
     */
    private ListFragment drugs() throws Exception {
        ListFragment f = (ListFragment) CurveTest.page(this, R.id.drugs);
        waitFor(() -> f.getListAdapter() != null);
        return f;
    }

    /** Taps the menu "Medikamente richten" and starts the activity it asks for; returns its list. */
    private static ListFragment richten(CombinedView cv) {
        // The shadow click only records the intent the menu starts; building the activity from
        // that intent and calling setup runs it through create, start and resume, and idle lets
        // its list load before the fragment is read.
        shadowOf(cv).clickMenuItem(R.id.menu_medi_richten);
        Richten r = Robolectric.buildActivity(Richten.class, shadowOf(cv).getNextStartedActivity()).setup().get();
        idle();
        return (ListFragment) r.getSupportFragmentManager().findFragmentById(R.id.RichtenFragment);
    }

    /**
     * A row without a background counts as transparent; any other background must be a
     * ColorDrawable for the cast to hold.
     */
    private static int tint(View row) {
        return row.getBackground() == null ? Color.TRANSPARENT : ((ColorDrawable) row.getBackground()).getColor();
    }

    @Test
    public void drugsPageListsTheMedicationTintedAndRefreshes() throws Exception {
        ListFragment f = drugs();
        // Empty fields are empty cells: Morphin has no stop time and no daily counts, and only
        // Amoxicillin has a stop time and a care remark.
        assertEquals(Arrays.asList(
                "Paracetamol, Tabletten|500 mg||Dr. Graf|" + day(-30, "08:00") + "||1|1|0|1||",
                "Morphin, Tropfen|5 gtt|R U|Dr. Graf|" + day(-10, "08:00") + "||||||bei Schmerzen, max. 4x täglich|",
                "Amoxicillin, Kapseln|750 mg||Dr. Graf|" + day(-14, "08:00") + "|" + day(-5, "20:00") + "|1|0|0|1||abgesetzt"),
                rows(f, R.id.NAME_CELL, R.id.DOSAGE_CELL, R.id.FLAG_CELL, R.id.VISUMPHYS_CELL, R.id.START_CELL, R.id.STOP_CELL,
                        R.id.MO_CELL, R.id.MI_CELL, R.id.NA_CELL, R.id.AB_CELL, R.id.REMARKS_PHYS_CELL, R.id.REMARKS_CARE_CELL));
        ListView lv = f.getListView();
        // Row 0 (Paracetamol) has no tint, row 1 (Morphin, flag "R U") is pale pink at alpha 100,
        // and row 2 (Amoxicillin, with a stop time) is grey at alpha 80.
        assertEquals(Color.TRANSPARENT, tint(lv.getChildAt(0)));
        assertEquals(Color.argb(100, 255, 225, 240), tint(lv.getChildAt(1)));
        assertEquals(Color.argb(80, 200, 200, 200), tint(lv.getChildAt(2)));

        JSONArray medications = server.table("medications");
        // Copying row 0 through toString gives an independent JSONObject, so changing the id and
        // the name leaves the original untouched; the other fields come along, which is why the
        // new row reads "Vitamin D, Tabletten".
        medications.put(new JSONObject(medications.getJSONObject(0).toString()).put("MedicamentId", 9).put("Name", "Vitamin D"));
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(f.getView().findViewById(R.id.swipe_container), "mListener")).onRefresh();
        // The refresh listener is called through the SwipeRefreshLayout's private field; advancing
        // the main looper by 2 s runs the work it posts, and waitFor then holds until the fourth
        // row appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> f.getListAdapter().getCount() == 4);
        assertEquals("Vitamin D, Tabletten", rows(f, R.id.NAME_CELL).get(3));
    }

    @Test
    public void recycledRowsShowOnlyTheirOwnTintAndPatient() throws Exception {
        ListFragment f = drugs();
        ListAdapter a = f.getListAdapter();
        // Row 1 (Morphin) is tinted; passing it as convertView for row 0 must leave it
        // transparent, so a reused view may not keep an earlier row's tint.
        View row = a.getView(1, null, f.getListView());
        assertEquals(Color.TRANSPARENT, tint(a.getView(0, row, f.getListView())));
        ArrayList<Medication> medications = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            medications.add((Medication) a.getItem(i));
        }
        // The same reuse check with a new PatMediItemAdapter built from the page's own Medication
        // items.
        PatMediItemAdapter p = new PatMediItemAdapter(f.getActivity(), R.layout.pat_medi_multicolumns, medications);
        assertEquals(Color.TRANSPARENT, tint(p.getView(0, p.getView(1, null, f.getListView()), f.getListView())));

        ListFragment r = richten((CombinedView) f.getActivity());
        a = r.getListAdapter();
        // In Richten only the first row of a patient shows the name; reusing Meier's first row for
        // his second (Morphin) must clear the name to "".
        row = a.getView(1, null, r.getListView());
        assertEquals("Meier, Hans", ((TextView) row.findViewById(R.id.PATIENT_NAME)).getText().toString());
        assertEquals("", ((TextView) a.getView(2, row, r.getListView()).findViewById(R.id.PATIENT_NAME)).getText().toString());
    }

    @Test
    public void prescriptionPageShowsThePatientsPrescriptions() throws Exception {
        Fragment f = CurveTest.page(this, R.id.prescription);
        // Each prescription becomes "date, (doctor): ", a line break, its text, a blank line, and
        // then the care remark and a line break when there is one; the second entry has no remark
        // and ends with the blank line.
        assertEquals(day(-10, "09:00") + ", (Dr. Graf): \nBlutdruck täglich messen.\n\nwird gemacht\n"
                        + day(-2, "11:00") + ", (Dr. Graf): \nPhysiotherapie 2x pro Woche.\n\n",
                ((TextView) f.getView().findViewById(R.id.text_details)).getText().toString());
    }

    @Test
    public void prescriptionPageOpenedWithoutPatientKeepsTheAppOnline() throws Exception {
        // Clearing the static activePatient opens the page without a patient.
        ReflectionHelpers.setStaticField(PrescriptionFragment.class, "activePatient", null);
        sync(true);
        CombinedView cv = openMain(1, 10);
        TextView search = cv.findViewById(R.id.search_input);
        // "zzz" is a search that the test then follows with the prescription page; the page must
        // leave online mode on.
        search.setText("zzz");
        idle();
        ((android.support.design.widget.NavigationView) cv.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.prescription, 0);
        idle();
        assertTrue(CombinedView.getOnlineMode());
        // Searching "M" afterwards must show Meier's prescriptions on the same screen.
        search.setText("M");
        idle();
        assertTrue(((TextView) cv.findViewById(R.id.text_details)).getText().toString().contains("Blutdruck"));
    }

    @Test
    public void richtenGroupsTheMedicationOfTheUnitsPatients() throws Exception {
        ListFragment r = richten((CombinedView) drugs().getActivity());
        // Rows are grouped by patient, and a patient's second row has an empty name cell; dosage
        // shows only the number ("5", not "5 gtt") and the flag only "R".
        assertEquals(Arrays.asList(
                "Keller, Walter|Aspirin cardio, Tabletten|100||Dr. Keller|" + day(-10, "08:00") + "|1|0|0|0||",
                "Meier, Hans|Paracetamol, Tabletten|500||Dr. Graf|" + day(-30, "08:00") + "|1|1|0|1||",
                "|Morphin, Tropfen|5|R|Dr. Graf|" + day(-10, "08:00") + "|||||bei Schmerzen, max. 4x täglich|",
                "Schmid, Erika|Metformin, Tabletten|850||Dr. Keller|" + day(-20, "08:00") + "|1|0|1|0|zum Essen|"), rows(r, RICHTEN));
        android.support.v4.app.FragmentActivity a = r.getActivity();
        TabLayout tabs = a.findViewById(R.id.tabs);
        // The fragment is looked up again after each tab switch instead of reusing r; tab 1 has no
        // adapter at all, and tab 0 shows the four rows again.
        tabs.getTabAt(1).select();
        idle();
        assertNull(((ListFragment) a.getSupportFragmentManager().findFragmentById(R.id.RichtenFragment)).getListAdapter());
        tabs.getTabAt(0).select();
        idle();
        assertEquals(4, ((ListFragment) a.getSupportFragmentManager().findFragmentById(R.id.RichtenFragment)).getListAdapter().getCount());
    }

    @Test
    public void richtenWithoutPatientsOpensAnEmptyList() throws Exception {
        JSONArray patients = server.table("patients");
        // Emptying the patients table and syncing leaves the app with no patients; Richten then
        // sets no adapter (null) rather than an empty one.
        while (patients.length() > 0) {
            patients.remove(0);
        }
        sync(true);
        assertNull(richten(openMain(1, 10)).getListAdapter());
    }

    @Test
    public void richtenComesBackAfterProcessDeathAndSwitchesTabs() throws Exception {
        CombinedView cv = (CombinedView) drugs().getActivity();
        shadowOf(cv).clickMenuItem(R.id.menu_medi_richten);
        ActivityController<Richten> c = Robolectric.buildActivity(Richten.class, shadowOf(cv).getNextStartedActivity()).setup();
        // After the restore the list again has four rows, and tab 1 still leaves it without an
        // adapter.
        Richten a = restoreAfterProcessDeath(c, CombinedView.class, Richten.class, RichtenFragment.class);
        assertEquals(4, ((ListFragment) a.getSupportFragmentManager().findFragmentById(R.id.RichtenFragment)).getListAdapter().getCount());
        ((TabLayout) a.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        assertNull(((ListFragment) a.getSupportFragmentManager().findFragmentById(R.id.RichtenFragment)).getListAdapter());
    }
}

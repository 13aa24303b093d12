/*
 * Tests of the day overview screen (UserServices) and its four tabs. open() seeds five service
 * records on the fake server, syncs, opens the main screen and waits for an active patient. It
 * then triggers the toolbar's day overview item and builds the UserServices activity from the
 * intent the main screen started. tab() and menu() drive the screen and then idle(), while rows,
 * tap, cab, pick, ok, at, served and STORED come from ServiceRecordingTest. The tests cover
 * per-tab listing, editing, deleting, splitting, changing, refused recalculations and restoring
 * after process death.
 */
package ch.ralratec.lefa;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ch.ralratec.lefa.activities.CombinedView;
import ch.ralratec.lefa.activities.UserServices;
import ch.ralratec.lefa.fragments.UserServicesFragment;
import ch.ralratec.lefa.fragments.dialogs.ListDialogChangeService;
import ch.ralratec.lefa.fragments.dialogs.ListDialogSplitServices;
import lefa.ralratec.R;

import static ch.ralratec.lefa.ServiceRecordingTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The day overview (UserServices) with its four tabs. */
public class UserServicesTest extends LefaTest {

    /**
     * Set by open() and replaced whenever a test rebuilds or restores the activity; list(), tab()
     * and menu() always read the current one.
     */
    UserServices us;
    ActivityController<UserServices> usc;

    void open() throws Exception {
        // Five records at distinct times; the 09:40 one is missing from all tabs asserted below.
        put(server, 21, 1001, 1, 1, "08:00");
        put(server, 22, 1005, 2, 1, "08:30");
        put(server, 23, 1008, -1, 1, "09:00");
        put(server, 24, 1003, 1, 1, "09:30");
        put(server, 25, 1002, 1, 2, "09:40");
        assertEquals("", sync(true));
        CombinedView cv = openMain(1, 10);
        // Waits for the background load, so the toolbar action works on a selected patient.
        waitFor(() -> CombinedView.getActivePatient() != null);
        ((Toolbar) cv.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.day_overview, 0);
        idle();
        // The activity the toolbar item asked for is built and brought through its lifecycle by
        // setup().
        usc = Robolectric.buildActivity(UserServices.class, shadowOf(cv).getNextStartedActivity()).setup();
        us = usc.get();
        idle();
    }

    ListView list() {
        // The list lives inside the UserServicesFragment view under the platform's list id.
        return us.findViewById(R.id.UserServicesFragment).findViewById(android.R.id.list);
    }

    void tab(int i) {
        ((TabLayout) us.findViewById(R.id.tabs)).getTabAt(i).select();
        idle();
    }

    void menu(int id) {
        ((Toolbar) us.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    @Test
    public void fourTabsListTheirServicesAndOnlyTheDevicesTabShowsOtherUsers() throws Exception {
        open();
        // The first tab lists four records in time order, each row joined by the rows helper.
        assertEquals("[" + TODAY + " 08:00|Körperpflege|1|Min|Meier, Hans|][" + TODAY + " 08:30|Wundversorgung|||Schmid, Erika|]["
                + TODAY + " 09:00|Teambesprechung|1|Min||][" + TODAY + " 09:30|Inkontinenzmaterial|1|Stk|Meier, Hans|]", rows(list()));
        // The row recycled from a patient's record shows no patient for the team meeting.
        ListAdapter a = list().getAdapter();
        // A view created for a record that has a patient is handed back as the convert view for
        // the team meeting row at position 2.
        View row = a.getView(0, null, list());
        // The reused view's patient cell must be cleared rather than keep the first record's
        // patient.
        assertEquals("", ((TextView) a.getView(2, row, list()).findViewById(R.id.PATIENT_CELL)).getText().toString());
        tab(1);
        assertEquals("[" + TODAY + " 08:00|Körperpflege|1|Min|Meier, Hans|][" + TODAY + " 09:00|Teambesprechung|1|Min||]", rows(list()));
        tab(2);
        assertEquals("[" + TODAY + " 08:30|Wundversorgung|||Schmid, Erika|]", rows(list()));
        // A record written straight into the local database before the last tab is opened, so only
        // that tab's load can show it.
        new DBHelperLefa(app).openReadWrite().insertPatServiceRecord(1004, 1, 3.5, null, 502, 2, 2, TODAY + " 07:00", TODAY + " 07:00");
        tab(3);
        // The last tab shows the record together with the name of the user who entered it.
        assertEquals("[" + TODAY + " 07:00|Verbandmaterial|1||Schmid, Erika|Beat Beispiel|]", rows(list()));
        tap(list(), "Verbandmaterial");
        // Records of another user can only be viewed; a tap shows this toast.
        assertEquals("Eintrag eines anderen Benutzers kann nicht geändert werden", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordsAreEditedDeletedSplitChangedAndRecordedWithoutPatient() throws Exception {
        open();
        tap(list(), "Inkontinenzmaterial");
        ((NumberPicker) dialog().findViewById(R.id.numberPicker1)).setValue(3);
        ok(dialog());
        cab(list(), R.id.delete, "Wundversorgung");
        ok(dialog());
        cab(list(), R.id.split_service, "Teambesprechung");
        pick("Teambesprechung");
        cab(list(), R.id.menu_edit, "Körperpflege");
        pick("Mobilisation");
        // The toolbar item with id -1008 opens a time dialog, which at() answers with 10:00.
        menu(-1008);
        at(dialog(), 10, 0);
        // The order of records the server received; each entry joins several record fields and the
        // time with slashes.
        assertEquals("1003/1/2/5.0/10:00 1008/-1/30/0.0/09:00 1003/1/3/0.0/09:30 1002/1/1/0.0/09:40 1008/-1/30/0.0/08:30 "
                + "1002/1/1/0.0/08:00 1008/-1/30/0.0/10:00 ", served(server));
        assertEquals("[" + TODAY + " 08:00|Mobilisation|1|Min|Meier, Hans|][" + TODAY + " 08:30|Teambesprechung|30|Min||]["
                + TODAY + " 09:00|Teambesprechung|30|Min||][" + TODAY + " 09:30|Inkontinenzmaterial|3|Stk|Meier, Hans|]["
                + TODAY + " 10:00|Teambesprechung|30|Min||]", rows(list()));
    }

    @Test
    public void aRecalculationTheServerRefusesIsKeptLocallyWithItsMessage() throws Exception {
        open();
        // With the server stopped, both recalculations fail to upload and must be kept locally.
        server.stop();
        menu(-1008);
        at(dialog(), 10, 0);
        menu(-1008);
        at(dialog(), 10, 20);
        // The STORED toast reports that the last one was saved on the device only.
        assertEquals(STORED, ShadowToast.getTextOfLatestToast());
        assertEquals("[" + TODAY + " 10:00|Teambesprechung|1|Min||][" + TODAY + " 10:20|Teambesprechung|20|Min||]", rows(list()));
    }

    @Test
    public void dayOverviewAndItsOpenListDialogsComeBackAfterProcessDeath() throws Exception {
        open();
        // CombinedView's statics are kept: DataHandling and GetData read them for every load and save.
        Class<?>[] statics = {UserServices.class, UserServicesFragment.class, ListDialogChangeService.class,
                ListDialogSplitServices.class};
        // The change dialog is left open when the process dies.
        cab(list(), R.id.menu_edit, "Körperpflege");
        us = restoreAfterProcessDeath(usc, statics);
        // The restored list reloads the same four records.
        assertEquals(4, list().getAdapter().getCount());
        // The restored dialog still works: picking a service changes the record.
        pick("Mobilisation");
        tab(1);
        assertEquals("[" + TODAY + " 08:00|Mobilisation|1|Min|Meier, Hans|][" + TODAY + " 09:00|Teambesprechung|60|Min||]", rows(list()));

        // A fresh activity from the same intent for the second scenario, with the split dialog
        // open.
        usc = Robolectric.buildActivity(UserServices.class, usc.getIntent()).setup();
        us = usc.get();
        cab(list(), R.id.split_service, "Teambesprechung");
        us = restoreAfterProcessDeath(usc, statics);
        pick("Teambesprechung");
        assertEquals("[" + TODAY + " 08:00|Mobilisation|1|Min|Meier, Hans|][" + TODAY + " 08:30|Teambesprechung|30|Min||]["
                + TODAY + " 09:00|Teambesprechung|30|Min||]", rows(list()));
    }

    @Test
    public void restoredWithoutTheMainScreensSettingsTheDayOverviewListsTheDevicesRecords() throws Exception {
        open();
        // Another record written straight into the local database before the process dies.
        new DBHelperLefa(app).openReadWrite().insertPatServiceRecord(1004, 1, 3.5, null, 502, 2, 1, TODAY + " 07:00", TODAY + " 07:00");
        // A new process has neither the main screen's settings nor its online mode: the screen works offline.
        us = restoreAfterProcessDeath(usc, CombinedView.class, UserServices.class, UserServicesFragment.class);
        // Only the device's own record is listed; the records synced from the server are not.
        assertEquals("[" + TODAY + " 07:00|Verbandmaterial|1||Schmid, Erika|]", rows(list()));
    }
}

/*
 * Drives CombinedView, the main screen, through Robolectric against the stub server that LefaTest
 * starts. Most tests sync first, then open the screen and check patient rows, panes, drawer items,
 * toolbar options and dialogs. Small helpers find views by id, and list gives the RecyclerView a
 * layout pass so that row holders exist. Static state of CombinedView (active patient, online
 * mode) and PatientFragment (station) is read or set directly, so a check depends on the calls
 * made earlier in the same test. Process death is simulated by clearing the statics of the named
 * classes and rebuilding from the saved state.
 */
package ch.ralratec.lefa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ch.ralratec.lefa.activities.CombinedView;
import ch.ralratec.lefa.classes.OrgUnits;
import ch.ralratec.lefa.classes.Service;
import ch.ralratec.lefa.data.Sync;
import ch.ralratec.lefa.fragments.CatalogFragment;
import ch.ralratec.lefa.fragments.CourseFragment;
import ch.ralratec.lefa.fragments.CurveFragment;
import ch.ralratec.lefa.fragments.MediFragment;
import ch.ralratec.lefa.fragments.PatientDetailsFragment;
import ch.ralratec.lefa.fragments.PatientFragment;
import ch.ralratec.lefa.fragments.PatientServicesFragment;
import ch.ralratec.lefa.fragments.PrescriptionFragment;
import ch.ralratec.lefa.fragments.QuestionFragment;
import ch.ralratec.lefa.fragments.TodoFragment;
import ch.ralratec.lefa.fragments.WoundFragment;
import ch.ralratec.lefa.fragments.dialogs.CurveEditDialogTimePick;
import ch.ralratec.lefa.fragments.dialogs.ListDialog;
import ch.ralratec.lefa.fragments.dialogs.ListDialogCurveCategories;
import lefa.ralratec.R;
import lefastub.LefaServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The main screen (CombinedView): patients, search, stations, rows, warnings, details, drawer, connection, org unit, photo. */
public class MainScreenTest extends LefaTest {

    /**
     * Measures and lays out the recycler at 800 by 3000 pixels on each call. Without a layout pass
     * the RecyclerView binds no holders, and findViewHolderForAdapterPosition returns null.
     */
    private static RecyclerView list(CombinedView cv) {
        RecyclerView rv = cv.findViewById(R.id.PatientFragment).findViewById(R.id.message_view);
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 800, 3000);
        return rv;
    }

    /**
     * Depends on the layout pass done by list. A position that has no bound holder makes this line
     * throw instead of returning a view.
     */
    private static View row(CombinedView cv, int i) {
        return list(cv).findViewHolderForAdapterPosition(i).itemView;
    }

    /** The names of the patient rows as shown. */
    private static List<String> rows(CombinedView cv) {
        List<String> names = new ArrayList<>();
        // Stops at once on a null adapter, so no adapter yields an empty list. The list is looked
        // up and laid out again on every round.
        for (int i = 0; list(cv).getAdapter() != null && i < list(cv).getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(cv, i).findViewById(R.id.FULLNAME)).getText().toString());
        }
        return names;
    }

    /**
     * Idles the main looper after the click, so that work posted by the click has run before the
     * test asserts.
     */
    private static void tap(View v) {
        v.performClick();
        idle();
    }

    private static Fragment pane(CombinedView cv, int id) {
        return cv.getSupportFragmentManager().findFragmentById(id);
    }

    private static Menu drawer(CombinedView cv) {
        return ((NavigationView) cv.findViewById(R.id.nav_view)).getMenu();
    }

    private static MenuItem option(CombinedView cv, int id) {
        return ((Toolbar) cv.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static int statusColour(CombinedView cv) {
        // Assumes the status line's background is a ColorDrawable. The tests compare its colour
        // with Color.GREEN once the screen is online.
        return ((ColorDrawable) cv.findViewById(R.id.status_line_all).getBackground()).getColor();
    }

    /** Opens the main screen offline (a login without connection); then Wi-Fi comes up and LEFA tests the connection. */
    private CombinedView openOfflineThenWifi(String lefaUrl) {
        // Uses user 1 in unit 10 with no STATION_ID extra, unlike mainController. The URL is a
        // parameter, so a test can point it at a port where no server listens.
        Intent i = new Intent(app, CombinedView.class).putExtra("USERID", 1L).putExtra("URL", lefaUrl)
                .putExtra("ONLINE_MODE", false).putExtra("ORGANISATION_UNIT", 10).putExtra("START_PAGE", "");
        CombinedView cv = Robolectric.buildActivity(CombinedView.class, i).setup().get();
        idle();
        // The shadowed active network becomes Wi-Fi only after setup, so the screen was created
        // offline and testConnection sees the new type.
        shadowOf(((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo())
                .setConnectionType(ConnectivityManager.TYPE_WIFI);
        cv.testConnection();
        return cv;
    }

    @Test
    public void mainScreenShowsTheUnitsPatientsAndTheLefaPage() throws Exception {
        // An empty result means every sync step worked, so the data checked below came from the
        // stub server.
        assertEquals("", sync(true));
        CombinedView cv = openMain(1, 10);
        idle();
        assertNotNull(cv.getSupportActionBar());
        // After an online open the status line is green and the LEFA drawer item is shown.
        assertEquals(Color.GREEN, statusColour(cv));
        assertTrue(drawer(cv).findItem(R.id.lefa).isVisible());
        // Unit 10 by name, without the patient who left and the deleted one; the first row is active.
        assertEquals(Arrays.asList("Keller, Walter", "Meier, Hans", "Schmid, Erika"), rows(cv));
        assertEquals("Keller, Walter", CombinedView.getActivePatient().getFullName());
        // With Keller active the info pane starts hidden.
        assertEquals(View.GONE, pane(cv, R.id.PatientInfoFragment).getView().getVisibility());
        assertTrue(pane(cv, R.id.Content2ndFragment) instanceof PatientServicesFragment);
        assertEquals(View.VISIBLE, cv.findViewById(R.id.Content2ndFragment).getVisibility());
        assertTrue(pane(cv, R.id.Content3rdFragment) instanceof CatalogFragment);
    }

    @Test
    public void searchFiltersByFirstNameAndTheClearIconEmptiesIt() throws Exception {
        sync(true);
        // Search mode "2" matches the start of the first name: "E" keeps only Erika, "H" keeps
        // only Hans, and "S" keeps no one.
        prefs().edit().putString("search_mode", "2").commit();
        CombinedView cv = openMain(1, 10);
        idle();
        TextView search = cv.findViewById(R.id.search_input);
        // The active patient's row stays highlighted when the result moves it to another row.
        tap(row(cv, 2));
        search.setText("E");
        idle();
        // With "E" only Schmid, Erika remains, now at row 0. She was tapped at row 2, so the
        // highlight moved with her.
        assertEquals(View.VISIBLE, row(cv, 0).findViewById(R.id.selected_overlay).getVisibility());
        search.setText("H");
        idle();
        assertEquals(Arrays.asList("Meier, Hans"), rows(cv));
        // No first name starts with S: the list empties, no patient is active.
        search.setText("S");
        idle();
        assertEquals(Arrays.asList(), rows(cv));
        assertNull(CombinedView.getActivePatient());
        // imageView1 is the clear icon. Emptying the text brings back all three patients of unit
        // 10.
        tap(cv.findViewById(R.id.imageView1));
        assertEquals("", search.getText().toString());
        assertEquals(3, rows(cv).size());
        // While a sync waits on the server, a search does not wait for it.
        CountDownLatch answer = holdAnswers();
        Sync running = new Sync(app);
        running.execute(false);
        search.setText("H");
        try {
            // A zero timeout throws unless the sync has already finished. The server holds its
            // answer, so a TimeoutException proves setText returned while the sync was still
            // running.
            running.get(0, TimeUnit.MILLISECONDS);
            fail("the search waited for the sync");
        } catch (TimeoutException stillRunning) {
        }
        // Releasing the latch lets the sync end, and get waits for it. The "H" filter must still
        // apply after the sync's data reaches the list.
        answer.countDown();
        running.get();
        idle();
        assertEquals(Arrays.asList("Meier, Hans"), rows(cv));
    }

    /**
     * Taps the station button, then clicks every dialog entry equal to name. If no entry matches,
     * nothing is clicked and the station stays as it was.
     */
    private static void chooseStation(Button button, String name) {
        tap(button);
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (lv.getAdapter().getItem(i).equals(name)) {
                shadowOf(lv).performItemClick(i);
            }
        }
        idle();
    }

    @Test
    public void stationDialogLongPressForAllAndThePersonalList() throws Exception {
        sync(true);
        prefs().edit().putBoolean("choose_station_enabled", true).commit();
        PatientFragment.setStation(0); // as on the first start: the user's own station
        CombinedView cv = openMain(1, 10);
        idle();
        Button station = cv.findViewById(R.id.button);
        assertEquals("Station A", station.getText().toString());
        // Station A holds Meier and Schmid, while Station B holds only Keller.
        assertEquals(Arrays.asList("Meier, Hans", "Schmid, Erika"), rows(cv));
        chooseStation(station, "Station B");
        assertEquals("Station B", station.getText().toString());
        assertEquals(Arrays.asList("Keller, Walter"), rows(cv));
        // The personal list entry has a leading space and dash. For user 1 it holds Keller and
        // Meier, who are on different stations.
        chooseStation(station, " - Persönliche Liste");
        assertEquals(Arrays.asList("Keller, Walter", "Meier, Hans"), rows(cv));
        // A long press switches to all stations, so all three patients of the unit show.
        station.performLongClick();
        idle();
        assertEquals(cv.getString(R.string.all_stations), station.getText().toString());
        assertEquals(3, rows(cv).size());
        ((TextView) cv.findViewById(R.id.search_input)).setText("Zz");
        idle();
        station.performLongClick();
        idle();
        assertNull(CombinedView.getActivePatient());
        // A user without a personal case list (NULL in the database) is offered no personal list.
        LefaLoginTest.execSQL("UPDATE Users SET PersonalCaseList = NULL WHERE UserId = 1");
        // A new screen is opened after the change to the Users row.
        cv = openMain(1, 10);
        idle();
        tap(cv.findViewById(R.id.button));
        ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Checks every entry, so the personal list is absent at any position in the dialog.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            assertNotEquals(" - Persönliche Liste", lv.getAdapter().getItem(i));
        }
    }

    @Test
    public void titleTapSwitchesBetweenDetailedAndCompactRows() throws Exception {
        sync(true);
        // With pat_view_details true the rows start detailed, with an address. Each tap on the
        // fragment title toggles between compact and detailed rows.
        prefs().edit().putBoolean("pat_view_details", true).commit();
        CombinedView cv = openMain(1, 10);
        idle();
        assertEquals("Dorfstrasse 12", ((TextView) row(cv, 0).findViewById(R.id.ADDRESS)).getText().toString());
        tap(cv.findViewById(R.id.PatientFragment).findViewById(R.id.title));
        // A compact row has no address view at all, so findViewById returns null rather than a
        // hidden view.
        assertNull(row(cv, 0).findViewById(R.id.ADDRESS));
        assertEquals("Keller, Walter", ((TextView) row(cv, 0).findViewById(R.id.FULLNAME)).getText().toString());
        tap(cv.findViewById(R.id.PatientFragment).findViewById(R.id.title));
        assertNotNull(row(cv, 0).findViewById(R.id.ADDRESS));
    }

    @Test
    public void syncPullsToDosAndWarningsAndTheInfoPaneShowsActiveOnes() throws Exception {
        assertEquals("", sync(true));
        // Reads the database directly to check what the sync stored: one record for
        // getToDoRecord(1) and one warning for case 4712.
        DBHelperLefa db = new DBHelperLefa(app);
        db.openReadOnly();
        assertEquals(1, db.getToDoRecord(1).getCount());
        assertEquals(1, db.getWarningRecordFromCase("4712").getCount());
        db.close();
        CombinedView cv = openMain(1, 10);
        idle();
        tap(row(cv, 1));
        assertEquals("Meier, Hans", CombinedView.getActivePatient().getFullName());
        assertEquals(View.VISIBLE, pane(cv, R.id.PatientInfoFragment).getView().getVisibility());
        // The info text puts "; " after each active warning, so a single warning ends with the
        // separator.
        assertEquals("Sturzgefahr; ", ((TextView) cv.findViewById(R.id.patinfotext)).getText().toString());
        // Schmid's only warning has stopped.
        tap(row(cv, 2));
        assertEquals(View.GONE, pane(cv, R.id.PatientInfoFragment).getView().getVisibility());
    }

    @Test
    public void patientDetailsPageShowsAndFollowsTheSelection() throws Exception {
        sync(true);
        CombinedView cv = openMain(1, 10);
        idle();
        // performIdentifierAction acts like a tap on the drawer item with that id.
        drawer(cv).performIdentifierAction(R.id.pat_details, 0);
        idle();
        assertTrue(pane(cv, R.id.Content3rdFragment) instanceof PatientDetailsFragment);
        TextView details = cv.findViewById(R.id.text_details);
        assertTrue(details.getText().toString().contains("Keller, Walter"));
        tap(row(cv, 1));
        // The details text follows a tap on Meier's row without the page being reopened.
        assertTrue(details.getText().toString().contains("Meier, Hans"));
        assertTrue(details.getText().toString().contains("044 123 45 67"));
    }

    @Test
    public void startPageCourseAndTheSelectionAfterTheScreenWasStopped() throws Exception {
        sync(true);
        // Sets starting_page to false, while the intent's START_PAGE asks for COURSE, and the
        // course page opens in the third pane.
        prefs().edit().putBoolean("starting_page", false).commit();
        Intent i = new Intent(app, CombinedView.class).putExtra("USERID", 1L).putExtra("URL", server.lefaUrl())
                .putExtra("ONLINE_MODE", true).putExtra("ORGANISATION_UNIT", 10).putExtra("START_PAGE", "COURSE");
        ActivityController<CombinedView> c = Robolectric.buildActivity(CombinedView.class, i).setup();
        CombinedView cv = c.get();
        idle();
        assertTrue(pane(cv, R.id.Content3rdFragment) instanceof CourseFragment);
        drawer(cv).performIdentifierAction(R.id.pat_details, 0);
        idle();
        // Back from the background, the details page still follows the selection.
        c.pause().stop().restart().start().resume();
        idle();
        tap(row(cv, 1));
        assertTrue(((TextView) cv.findViewById(R.id.text_details)).getText().toString().contains("Meier, Hans"));
    }

    @Test
    public void drawerShowsTheCarePagesGetModulesListsAndOpensThem() throws Exception {
        sync(true);
        CombinedView cv = openMain(1, 10);
        idle();
        // pages and fragments are parallel arrays: drawer item i must put fragments[i] into the
        // third pane.
        int[] pages = {R.id.lefa, R.id.actions, R.id.qa, R.id.pat_details, R.id.wounds, R.id.curve, R.id.drugs,
                R.id.course, R.id.prescription};
        Class<?>[] fragments = {CatalogFragment.class, TodoFragment.class, QuestionFragment.class,
                PatientDetailsFragment.class, WoundFragment.class, CurveFragment.class, MediFragment.class,
                CourseFragment.class, PrescriptionFragment.class};
        // Anna may run every module; the first one listed (Verlauf) counts too.
        for (int i = 0; i < pages.length; i++) {
            assertTrue("page " + i, drawer(cv).findItem(pages[i]).isVisible());
            drawer(cv).performIdentifierAction(pages[i], 0);
            idle();
            assertEquals(fragments[i], pane(cv, R.id.Content3rdFragment).getClass());
        }
        // User 2 may see only these five items. The loop checks every page both ways: visible if
        // listed here, hidden if not.
        List<Integer> beat = Arrays.asList(R.id.lefa, R.id.pat_details, R.id.course, R.id.drugs, R.id.actions);
        cv = openMain(2, 10);
        idle();
        for (int id : pages) {
            assertEquals(beat.contains(id), drawer(cv).findItem(id).isVisible());
        }
        // With the care server address emptied, only the LEFA and patient details items remain for
        // user 1.
        prefs().edit().putString("ip_address_care", "").commit();
        cv = openMain(1, 10);
        idle();
        for (int id : pages) {
            assertEquals(id == R.id.lefa || id == R.id.pat_details, drawer(cv).findItem(id).isVisible());
        }
    }

    @Test
    public void goingOnlineColoursTheStatusLineAndSyncs() throws Exception {
        sync(true);
        // Removing LAST_DATA_UPDATE lets the wait below tell that a new sync ran after the switch
        // to online.
        prefs().edit().remove("LAST_DATA_UPDATE").commit();
        CombinedView cv = openOfflineThenWifi(server.lefaUrl());
        // The sync runs as a background task, so waitFor sleeps and idles the looper, for up to 20
        // seconds, until the preference is written.
        waitFor(() -> prefs().contains("LAST_DATA_UPDATE"));
        assertTrue(CombinedView.getOnlineMode());
        // The status line is coloured by a task of its own, after the sync.
        waitFor(() -> statusColour(cv) == Color.GREEN);
        // Once online, the course page is offered again.
        assertTrue(drawer(cv).findItem(R.id.course).isVisible());
    }

    @Test
    public void theSecondConnectionCheckAsksTheCareServer() throws Exception {
        sync(true);
        List<String> asked = new CopyOnWriteArrayList<>();
        // A plain HTTP server on a free port acts as the care server. It answers 200 to every path
        // and records each path it is asked for.
        HttpServer care = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        care.createContext("/", ex -> {
            asked.add(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        care.start();
        // Binds port 0 to get a free port, then closes the socket, so the LEFA address most likely
        // has no listener.
        int down;
        try (ServerSocket s = new ServerSocket(0)) {
            down = s.getLocalPort();
        }
        // The Lefa server is down: only the check of the care address reaches a server.
        prefs().edit().putString("ip_address", "127.0.0.1:" + down)
                .putString("ip_address_care", "127.0.0.1:" + care.getAddress().getPort()).commit();
        openOfflineThenWifi("http://127.0.0.1:" + down + "/Rest/Lefa/");
        waitFor(() -> !asked.isEmpty());
        care.stop(0);
        // The first request reaching the care server is its service version path.
        assertEquals("/CareRestService/Care/ServiceVersion", asked.get(0));
    }

    @Test
    public void orgUnitChangeReloadsPatientsAndCatalog() throws Exception {
        sync(true);
        CombinedView cv = openMain(2, 10);
        idle();
        // User 2 has no org unit option, while user 1 has it.
        assertNull(option(cv, R.id.menu_change_orgunit));
        cv = openMain(1, 10);
        idle();
        assertNotNull(option(cv, R.id.menu_change_orgunit));
        shadowOf(cv).clickMenuItem(R.id.menu_change_orgunit);
        idle();
        // The dialog lists two units. Item 1 is Pflegezentrum Süd, and the arguments checked below
        // give its id as 20.
        ListView units = ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        assertEquals(2, units.getAdapter().getCount());
        assertEquals("Pflegezentrum Süd", ((OrgUnits) units.getAdapter().getItem(1)).getOrgUnitName());
        shadowOf(units).performItemClick(1);
        idle();
        // After the change only Frei, Lina remains, and she becomes active. The catalog then holds
        // that unit's one service.
        assertEquals(Arrays.asList("Frei, Lina"), rows(cv));
        assertEquals("Frei, Lina", CombinedView.getActivePatient().getFullName());
        ListAdapter catalog = ((CatalogFragment) pane(cv, R.id.Content3rdFragment)).getListAdapter();
        assertEquals(1, catalog.getCount());
        assertEquals("Körperpflege Süd", ((Service) catalog.getItem(0)).getServiceName());
        assertEquals(20, pane(cv, R.id.Content2ndFragment).getArguments().getLong("OrganisationUnitId"));
        // The fragment in the patient pane must be the one registered under this tag, so a lookup
        // by tag still finds the current pane after the change.
        assertEquals(pane(cv, R.id.PatientFragment), cv.getSupportFragmentManager().findFragmentByTag("patient fragment tag"));
    }

    @Test
    public void casePhotoGoesThroughTheFileProviderAndIsUploaded() throws Exception {
        sync(true);
        CombinedView cv = openMain(1, 10);
        idle();
        // With no camera feature the option is missing. After the feature is set, the screen is
        // opened again and the option appears.
        assertNull(option(cv, R.id.menu_camera));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        cv = openMain(1, 10);
        idle();
        assertNotNull(option(cv, R.id.menu_camera));
        // Selects row 1. The photo's file name then starts with "4711~".
        tap(row(cv, 1));
        // FileProvider caches its roots statically; each test has another files directory.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        shadowOf(cv).clickMenuItem(R.id.menu_camera);
        Intent camera = shadowOf(cv).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("ch.ralratec.lefa.fileprovider", out.getAuthority());
        // The URI's last segment is the file name under Pictures in the app's files directory,
        // where the camera is to write.
        File photo = new File(app.getFilesDir(), "Pictures/" + out.getLastPathSegment());
        assertTrue(photo.getName().startsWith("4711~"));
        // Cancelled in the camera app: nothing is sent.
        List<String> asked = new CopyOnWriteArrayList<>();
        server.beforeAnswer(() -> asked.add("request"));
        // The server hook records every request, so an empty list after the cancelled result shows
        // nothing was sent.
        shadowOf(cv).receiveResult(camera, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(0, asked.size());
        // The camera app writes the picture into the file.
        try (FileOutputStream o = new FileOutputStream(photo)) {
            // Writes a 2048 by 1536 JPEG at quality 90 into the file, as the camera app would.
            Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        // The screen does not wait for the server's answer to the upload.
        CountDownLatch answer = holdAnswers();
        shadowOf(cv).receiveResult(camera, Activity.RESULT_OK, null);
        // The server holds its answer, so just after receiveResult no upload has been recorded.
        // receiveResult returned before the upload finished.
        assertTrue(server.uploads().isEmpty());
        answer.countDown();
        // The local photo is deleted after the upload, so its absence marks the end of the upload.
        waitFor(() -> !photo.exists());
        String name = server.uploads().keySet().iterator().next();
        // The uploaded name is "4711", a percent sign, eight digits, an underscore and six digits.
        assertTrue(name, name.matches("4711%\\d{8}_\\d{6}"));
        byte[] jpeg = server.uploads().get(name);
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the uploaded bytes are the picture
        // itself.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        // The next photo reaches a server that fails: the file part is the JPEG, and the photo stays.
        shadowOf(cv).clickMenuItem(R.id.menu_camera);
        camera = shadowOf(cv).getNextStartedActivityForResult().intent;
        File secondPhoto = new File(app.getFilesDir(), "Pictures/" + ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        try (FileOutputStream o = new FileOutputStream(secondPhoto)) {
            Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        // The stub server is stopped and a failing server is bound to the same port, so the screen
        // reaches it at the same address.
        int port = server.getPort();
        server.stop();
        List<byte[]> bodies = new CopyOnWriteArrayList<>();
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        failing.createContext("/", ex -> {
            bodies.add(ex.getRequestBody().readAllBytes());
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        failing.start();
        shadowOf(cv).receiveResult(camera, Activity.RESULT_OK, null);
        // Waits until the failed request has switched the screen to offline mode.
        waitFor(() -> !CombinedView.getOnlineMode());
        failing.stop(0);
        // A new stub server takes the port back, so stopServer in LefaTest has a server to stop.
        server = LefaServer.start(port, null, Installation.id(app));
        String body = new String(bodies.get(0), StandardCharsets.ISO_8859_1);
        // The first blank line ends the headers of the first multipart part. Reading the body as
        // ISO-8859-1 maps each byte to one char, so the next two chars are the first two bytes of
        // the file part.
        int part = body.indexOf("\r\n\r\n") + 4;
        assertEquals("\u00ff\u00d8", body.substring(part, part + 2));
        // After the failed upload the second photo is still on disk.
        assertTrue(secondPhoto.exists());
    }

    /** The main screen of openMain, kept as a controller for a restore. */
    private ActivityController<CombinedView> main() {
        // Builds the screen for user 1 in unit 10 and idles the looper, so pending work has run
        // before the state is saved.
        ActivityController<CombinedView> c = mainController(1, 10);
        idle();
        return c;
    }

    @Test
    public void afterProcessDeathThePatientsTheCatalogAndThePageComeBack() throws Exception {
        sync(true);
        // Clears the statics of CombinedView and PatientFragment, as a new process would have
        // them, before rebuilding from the saved state.
        CombinedView cv = restoreAfterProcessDeath(main(), CombinedView.class, PatientFragment.class);
        assertEquals(Arrays.asList("Keller, Walter", "Meier, Hans", "Schmid, Erika"), rows(cv));
        assertEquals("Keller, Walter", CombinedView.getActivePatient().getFullName());
        assertTrue(pane(cv, R.id.Content2ndFragment) instanceof PatientServicesFragment);
        assertEquals(View.VISIBLE, cv.findViewById(R.id.Content2ndFragment).getVisibility());
        // The catalog adapter appears only after a background load, so the test waits for it
        // instead of asserting at once.
        waitFor(() -> ((CatalogFragment) pane(cv, R.id.Content3rdFragment)).getListAdapter() != null);
    }

    @Test
    public void dialogsOpenWhenTheProcessIsKilled() throws Exception {
        sync(true);
        // Moving services: the dialog comes back (its patient list went with the process).
        ActivityController<CombinedView> c = main();
        tap(row(c.get(), 1));
        // Through ServiceRecordingTest's cab helper, chooses move_service for Inkontinenzmaterial
        // in the services list, which opens a list dialog.
        ServiceRecordingTest.cab(c.get().findViewById(R.id.Content2ndFragment).findViewById(android.R.id.list),
                R.id.move_service, "Inkontinenzmaterial");
        // The statics of ListDialog are cleared too, yet the restored screen shows the dialog
        // under the tag "dialog" again.
        CombinedView cv = restoreAfterProcessDeath(c, CombinedView.class, PatientFragment.class, ListDialog.class);
        assertTrue(cv.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ListDialog);
        // A curve value: the value to edit went with the process, so the dialog closes.
        c = main();
        tap(row(c.get(), 1));
        drawer(c.get()).performIdentifierAction(R.id.curve, 0);
        idle();
        CurveFragment curves = (CurveFragment) pane(c.get(), R.id.Content3rdFragment);
        waitFor(() -> curves.getListAdapter() != null);
        // The image button opens the category list. Picking item 0 opens the time picker dialog
        // checked below.
        curves.getView().findViewById(R.id.imageButton).performClick();
        idle();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(null, 0, 0);
        idle();
        assertTrue(c.get().getSupportFragmentManager().findFragmentByTag("dialog") instanceof CurveEditDialogTimePick);
        // With the statics of the picker and of the category list cleared, the restored screen has
        // no dialog under that tag.
        cv = restoreAfterProcessDeath(c, CombinedView.class, PatientFragment.class, CurveEditDialogTimePick.class,
                ListDialogCurveCategories.class);
        assertNull(cv.getSupportFragmentManager().findFragmentByTag("dialog"));
    }
}

/*
 * Tests of the wound pages. openWoundPage() syncs, opens the main screen, selects a patient and
 * shows the wound list. openWound() taps a wound and builds the Wounds screen from the intent that
 * tap started. The private helpers lay out RecyclerViews, find rows by text, fill dialogs, pick
 * text blocks and date/time, start action modes and fake a camera in shoot(). Assertions compare
 * the shown texts and images with the fake server's wounds and woundDetails tables, reached
 * through row(table, key, value). Further tests cover refused saves, background loading, rotation
 * and process death.
 */
package ch.ralratec.lefa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import ch.ralratec.lefa.activities.CombinedView;
import ch.ralratec.lefa.activities.Wounds;
import ch.ralratec.lefa.classes.Wound;
import ch.ralratec.lefa.fragments.WoundDetailListFragment;
import ch.ralratec.lefa.fragments.WoundFragment;
import ch.ralratec.lefa.fragments.dialogs.TimePickerDialog;
import ch.ralratec.lefa.fragments.dialogs.WoundEntryDialog;
import ch.ralratec.lefa.fragments.dialogs.WoundHistoryEntryDialog;
import ch.ralratec.lefa.itemadapter.WoundAdapter;
import ch.ralratec.lefa.itemadapter.WoundsItemAdapter;
import lefa.ralratec.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WoundTest extends LefaTest {

    /**
     * Lays the list out at 1000x2000 so its rows exist as child views.
     */
    private static RecyclerView list(View root, int container) {
        RecyclerView rv = root.findViewById(container).findViewById(R.id.message_view);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv;
    }

    /** The row of the laid-out list that shows the text, or null. */
    private static View row(RecyclerView rv, String text) {
        // Lays out again on every call so the rows are current; only children present after this
        // layout are searched.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            // Collects descendants whose text contains the string, ignoring case, so a part such
            // as a surname matches.
            rv.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                // Returns null when nothing matches, so waitFor() can poll until the row appears.
                return rv.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void type(Dialog d, int id, String s) {
        ((TextView) d.findViewById(id)).setText(s);
    }

    private static AlertDialog dialog() {
        // Runs pending main-thread work so the dialog the previous click asked for is shown before
        // it is fetched.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(Dialog d) {
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the button of an entry dialog and picks the text block from the list it shows. */
    private static void pickTextBlock(Dialog d, int button, String block) {
        // The button opens a list dialog of text blocks, which becomes the latest dialog.
        d.findViewById(button).performClick();
        ListView lv = dialog().findViewById(R.id.listview);
        for (int i = 0; i < lv.getCount(); i++) {
            // Each item view is built fresh from the adapter, and the scan does not stop, so every
            // item with that name is clicked.
            if (text(lv.getAdapter().getView(i, null, lv), R.id.ORGUNIT_NAME_CELL).equals(block)) {
                // performItemClick accepts a null view; position and id pick the item.
                lv.performItemClick(null, i, 0);
            }
        }
        idle();
    }

    /** Picks date and time through the dialog's date and time fields. */
    private static void pickDateTime(Dialog d, Calendar c) {
        // Calendar months and DatePicker months both start at 0, so for 15 March the call passes
        // month 2 unchanged.
        d.findViewById(R.id.textDate).performClick();
        AlertDialog picker = dialog();
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        ok(picker);
        d.findViewById(R.id.textTime).performClick();
        picker = dialog();
        TimePicker tp = picker.findViewById(R.id.timePicker1);
        // HOUR_OF_DAY is the 24-hour field, so 8:15 yields hour 8 and minute 15.
        tp.setHour(c.get(Calendar.HOUR_OF_DAY));
        tp.setMinute(c.get(Calendar.MINUTE));
        ok(picker);
    }

    private CombinedView openWoundPage() throws Exception {
        sync(true);
        CombinedView cv = openMain(1, 10);
        RecyclerView patients = list(cv.getWindow().getDecorView(), R.id.PatientFragment);
        // The patient list fills in the background; the row is clicked only once it is shown.
        waitFor(() -> row(patients, "Meier") != null);
        row(patients, "Meier").performClick();
        // The navigation callback is called directly with the drawer's wounds item.
        cv.onNavigationItemSelected(((NavigationView) cv.findViewById(R.id.nav_view)).getMenu().findItem(R.id.wounds));
        idle();
        // The wound list has an adapter only once its load has finished.
        waitFor(() -> woundList(cv).getAdapter() != null);
        return cv;
    }

    private static RecyclerView woundList(CombinedView cv) {
        return list(cv.getWindow().getDecorView(), R.id.Content3rdFragment);
    }

    /** Taps the wound's row and starts the Wounds screen the tap asks for. */
    private Wounds openWound(CombinedView cv, String type, boolean withHistory) throws Exception {
        row(woundList(cv), type).performClick();
        Intent i = shadowOf(cv).getNextStartedActivity();
        assertEquals(Wounds.class.getName(), i.getComponent().getClassName());
        // Clears the recorded intents so later getNextStartedActivity() calls only see new ones.
        shadowOf(cv).clearNextStartedActivities();
        Wounds w = Robolectric.buildActivity(Wounds.class, i).setup().get();
        // With history the call waits until the selected entry's details are shown; without it, it
        // returns at once.
        waitFor(() -> !withHistory || details(w).contains("Stadium"));
        return w;
    }

    private static RecyclerView history(Wounds w) {
        return list(w.getWindow().getDecorView(), R.id.WoundDetailListFragment);
    }

    private static Bitmap bitmap(ImageView image) {
        // Null when no drawable is set; otherwise the drawable must be a BitmapDrawable.
        return image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static String header(Wounds w) {
        return text(w.findViewById(R.id.wound_fragment), R.id.text_details);
    }

    private static String details(Wounds w) {
        return text(w.findViewById(R.id.WoundDetailFragment), R.id.text_details);
    }

    /** Long-presses the text and picks the item of the action mode it starts. */
    private static void action(View text, int item) {
        text.performLongClick();
        // The action mode is read from CombinedView's static, so the long press must have started
        // it.
        CombinedView.getActionMode().getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /**
     * Takes a photo for the shown entry: the camera writes a picture into the file it is given and returns;
     * or, not taking one, returns cancelled.
     */
    private File shoot(Wounds w, boolean take) throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Take";
        // Registering a camera activity lets the capture intent resolve.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // FileProvider keeps the files folder of the first test that used it; each test has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        action(w.findViewById(R.id.WoundDetailFragment).findViewById(R.id.text_details), R.id.menu_camera);
        // The capture intent started for a result carries the output Uri where the photo must be
        // written.
        Intent shot = shadowOf(w).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        Uri out = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The Uri's last segment names the file in the app's Pictures folder under its files
        // directory.
        File photo = new File(new File(app.getFilesDir(), "Pictures"), out.getLastPathSegment());
        if (take) {
            // The server's image 2 stands in for the picture the camera took.
            Files.write(photo.toPath(), server.image(2));
        }
        // Delivers RESULT_OK or RESULT_CANCELED with no data, the same as a camera returning.
        shadowOf(w).receiveResult(shot, take ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        return photo;
    }

    private JSONObject row(String table, String key, Object value) {
        for (int i = 0; i < server.table(table).length(); i++) {
            JSONObject r = server.table(table).optJSONObject(i);
            // Compares string forms, so a number matches its text (1 matches "1"), and a missing
            // key gives "null".
            if (String.valueOf(r.opt(key)).equals(String.valueOf(value))) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void woundPageListsThePatientsWounds() throws Exception {
        RecyclerView rv = woundList(openWoundPage());
        assertEquals(1, rv.getAdapter().getItemCount());
        View r = rv.getChildAt(0);
        assertEquals("Dekubitus", text(r, R.id.TYPE));
        assertEquals("Sakrum", text(r, R.id.LOCALIZATION));
        assertEquals("Druck", text(r, R.id.CAUSE));
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -10);
        // The wound date is ten days back and is shown as dd.MM.yy.
        assertEquals(new SimpleDateFormat("dd.MM.yy").format(c.getTime()), text(r, R.id.DATE));
        assertEquals("täglich kontrollieren", text(r, R.id.REMARK));

        // A wound without a remark (null) on a row that showed another wound's remark
        Wound remarked = new Wound();
        remarked.setRemark("täglich kontrollieren");
        ArrayList<Wound> wounds = new ArrayList<>(Arrays.asList(remarked, new Wound()));
        WoundsItemAdapter a = new WoundsItemAdapter(rv.getContext(), R.layout.pat_wound_item, wounds);
        // WoundsItemAdapter gets the first wound's view back as the convert view.
        assertEquals(View.GONE, a.getView(1, a.getView(0, null, rv), rv).findViewById(R.id.REMARK).getVisibility());
        WoundAdapter wa = new WoundAdapter(null, wounds);
        WoundAdapter.ViewHolder h = wa.onCreateViewHolder(rv, 0);
        // WoundAdapter binds the same holder twice, first to the remarked wound and then to the
        // one without.
        wa.bindViewHolder(h, 0);
        wa.bindViewHolder(h, 1);
        assertEquals(View.GONE, h.itemView.findViewById(R.id.REMARK).getVisibility());
    }

    @Test
    public void addAWoundAndEditItFromTheHeader() throws Exception {
        CombinedView cv = openWoundPage();
        // The image button on the wound list opens the new wound dialog.
        cv.findViewById(R.id.Content3rdFragment).findViewById(R.id.imageButton).performClick();
        AlertDialog d = dialog();
        pickTextBlock(d, R.id.buttonType, "Ulcus cruris");
        type(d, R.id.text_edit_location, "Ferse links");
        type(d, R.id.text_edit_cause, "Liegen");
        // An empty remark hides the REMARK view in the list row.
        type(d, R.id.text_edit_remarks, "");
        Calendar c = Calendar.getInstance();
        // Yesterday at 08:15, picked through both picker dialogs.
        c.add(Calendar.DATE, -1);
        c.set(Calendar.HOUR_OF_DAY, 8);
        c.set(Calendar.MINUTE, 15);
        pickDateTime(d, c);
        ok(d);
        waitFor(() -> woundList(cv).getAdapter().getItemCount() == 2);
        View r = row(woundList(cv), "Ferse links");
        assertEquals("Ulcus cruris", text(r, R.id.TYPE));
        assertEquals(View.GONE, r.findViewById(R.id.REMARK).getVisibility());
        // The row the server stored for the new wound, found by its location.
        JSONObject w = row("wounds", "Localisation", "Ferse links");
        assertEquals("Ulcus cruris", w.getString("Type"));
        assertEquals("4711", w.getString("ExtCaseId"));
        assertEquals("AM", w.getString("Visum"));
        // The server stores the wound date as dd.MM.yy HH:mm, down to the picked minute.
        assertEquals(new SimpleDateFormat("dd.MM.yy HH:mm").format(c.getTime()), w.getString("WoundDate"));

        Wounds ws = openWound(cv, "Ferse links", false);
        waitFor(() -> header(ws).startsWith("Ulcus cruris\nOrt: Ferse links\nUrsache: Liegen"));
        // A tap on the header opens the wound's edit dialog filled with the stored values.
        ws.findViewById(R.id.wound_fragment).findViewById(R.id.text_details).performClick();
        d = dialog();
        assertEquals("Liegen", ((TextView) d.findViewById(R.id.text_edit_cause)).getText().toString());
        type(d, R.id.text_edit_cause, "Druck");
        ok(d);
        waitFor(() -> header(ws).contains("Ursache: Druck"));
        // w is the server's live row, so it shows the edit without another lookup.
        assertEquals("Druck", w.getString("Cause"));
        // Editing changed the existing row; the table still has 4 rows.
        assertEquals(4, server.table("wounds").length());
    }

    @Test
    public void openAWoundShowsHeaderHistoryAndTheSelectedEntry() throws Exception {
        Wounds w = openWound(openWoundPage(), "Dekubitus", true);
        // The header joins type, location, cause and remarks on separate lines.
        assertEquals("Dekubitus\nOrt: Sakrum\nUrsache: Druck\nBemerkungen: täglich kontrollieren", header(w));
        RecyclerView h = history(w);
        assertEquals(2, h.getAdapter().getItemCount());
        CardView newest = h.getChildAt(0).findViewById(R.id.cardview);
        CardView acute = h.getChildAt(1).findViewById(R.id.cardview);
        // History is listed newest first; the newest entry is selected on opening.
        assertEquals("Kategorie 1", text(newest, R.id.STADIUM));
        assertEquals("Kategorie 2", text(acute, R.id.STADIUM));
        assertEquals("Stadium: Kategorie 1\nHaut: intakt\nBehandlung: Schaumverband\nBemerkungen: heilt gut\nAkut: Nein",
                details(w));
        ImageView image = w.findViewById(R.id.imageView);
        waitFor(() -> bitmap(image) != null);
        // The acute entry's card is tinted, while the newest one keeps color 0.
        assertTrue(((ColorDrawable) acute.getBackground()).getColor() != 0);
        assertEquals(0, ((ColorDrawable) newest.getBackground()).getColor());

        // Tapping the older card selects it and shows its details.
        h.getChildAt(1).performClick();
        idle();
        assertTrue(details(w), details(w).startsWith("Stadium: Kategorie 2\n") && details(w).endsWith("Akut: Ja"));
    }

    @Test
    public void addEditAndDeleteAHistoryEntry() throws Exception {
        Wounds w = openWound(openWoundPage(), "Dekubitus", true);
        w.findViewById(R.id.WoundDetailListFragment).findViewById(R.id.imageButton).performClick();
        AlertDialog d = dialog();
        pickTextBlock(d, R.id.buttonStage, "Kategorie 2");
        type(d, R.id.text_edit_treatment, "Alginat");
        type(d, R.id.text_edit_derma, "mazeriert");
        type(d, R.id.text_edit_remarks, "nässt");
        type(d, R.id.text_edit_factors, "Inkontinenz");
        Calendar c = Calendar.getInstance();
        // Today at 00:30.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 30);
        pickDateTime(d, c);
        ok(d);
        // The new entry joins the two existing ones.
        waitFor(() -> history(w).getAdapter().getItemCount() == 3);
        JSONObject e = row("woundDetails", "Treatment", "Alginat");
        assertEquals("Kategorie 2", e.getString("Stadium"));
        assertEquals("mazeriert", e.getString("Derma"));
        assertEquals("nässt", e.getString("Remarks"));
        assertEquals("Inkontinenz", e.getString("Factor"));
        // The entry is linked to wound 1 and signed with the logged-in user's Visum.
        assertEquals(1, e.getLong("WoundId"));
        assertEquals("AM", e.getString("Visum"));
        assertEquals(new SimpleDateFormat("dd.MM.yy HH:mm").format(c.getTime()), e.getString("WoundDetailDate"));
        // The new entry becomes the selected one, and its details show it.
        assertEquals("Stadium: Kategorie 2\nHaut: mazeriert\nBehandlung: Alginat\nBemerkungen: nässt\nAkut: Nein", details(w));

        View text = w.findViewById(R.id.WoundDetailFragment).findViewById(R.id.text_details);
        // Editing starts from the action mode of a long press on the details text.
        action(text, R.id.menu_edit);
        d = dialog();
        type(d, R.id.text_edit_treatment, "Schaumverband");
        ok(d);
        waitFor(() -> details(w).contains("Behandlung: Schaumverband"));
        // e is the server's live row, so it shows the edited treatment.
        assertEquals("Schaumverband", e.getString("Treatment"));

        action(text, R.id.menu_delete);
        ok(dialog());
        waitFor(() -> history(w).getAdapter().getItemCount() == 2);
        // Deleting only flags the server row; it stays in the table with IsDeleted set.
        assertTrue(e.getBoolean("IsDeleted"));
        // The details no longer show the deleted entry.
        assertFalse(details(w).contains("mazeriert"));
    }

    @Test
    public void deleteAWoundLeavesTheListAndTheScreen() throws Exception {
        CombinedView cv = openWoundPage();
        Wounds w = openWound(cv, "Dekubitus", true);
        action(w.findViewById(R.id.wound_fragment).findViewById(R.id.text_details), R.id.menu_delete);
        ok(dialog());
        // Deleting the wound closes the Wounds screen.
        assertTrue(w.isFinishing());
        assertTrue(row("wounds", "WoundId", 1).getBoolean("IsDeleted"));
        // A pause and resume makes the main screen reload its wound list.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(cv);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(cv);
        // With the only wound deleted, the list ends up with no adapter.
        waitFor(() -> woundList(cv).getAdapter() == null);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the README's start example draws the screen
    public void photoOfAnEntryIsUploadedAndShown() throws Exception {
        Wounds w = openWound(openWoundPage(), "Dekubitus", true);
        ImageView image = w.findViewById(R.id.imageView);
        waitFor(() -> bitmap(image) != null);
        // The older entry has no photo, so selecting it clears the image.
        history(w).getChildAt(1).performClick();
        waitFor(() -> bitmap(image) == null);

        File photo = shoot(w, true);
        // The shown entry takes the uploaded photo once the upload finishes.
        waitFor(() -> bitmap(image) != null);
        byte[] stored = server.image(1);
        assertNotNull(stored);
        // The server holds the upload as image 1, scaled to 1024 pixels wide.
        assertEquals(1024, ImageIO.read(new ByteArrayInputStream(stored)).getWidth());
        // The local photo file is removed once it is uploaded.
        assertFalse(photo.exists());

        // Tapping the image opens the server's image URL in an image viewer.
        image.performClick();
        Intent view = shadowOf(w).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.careUrl() + "GetImage/1", view.getDataString());
        assertEquals("image/*", view.getType());
    }

    @Test
    public void refusedSavesAreReportedAndKeepScreenAndPhoto() throws Exception {
        Wounds w = openWound(openWoundPage(), "Dekubitus", true);
        // The shown entry and the wound vanish on the server meanwhile: it refuses the photo and the delete.
        server.table("woundDetails").remove(1);
        server.table("wounds").remove(0);
        File photo = shoot(w, true);
        // The refused upload is reported, and the photo file stays for a later try.
        assertEquals("Nicht gespeichert! ", ShadowToast.getTextOfLatestToast());
        assertTrue(photo.exists());

        action(w.findViewById(R.id.wound_fragment).findViewById(R.id.text_details), R.id.menu_delete);
        ok(dialog());
        // The refused delete is reported, and the screen stays open.
        assertEquals("Nicht gespeichert", ShadowToast.getTextOfLatestToast());
        assertFalse(w.isFinishing());
    }

    @Test
    public void aCancelledPhotoUploadsNothing() throws Exception {
        Wounds w = openWound(openWoundPage(), "Dekubitus", true);
        // Image 2's bytes before the cancelled photo.
        byte[] stored = server.image(2);
        shoot(w, false);
        idle();
        // A cancelled photo shows no toast and leaves image 2 on the server unchanged.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(Arrays.equals(stored, server.image(2)));
    }

    /** The server holds its answers: the wound screen opens meanwhile, and the header follows them. */
    @Test
    public void theHeaderLoadsInTheBackground() throws Exception {
        CombinedView cv = openWoundPage();
        // The fake server holds every answer until the latch is counted down.
        CountDownLatch answer = holdAnswers();
        Wounds w = openWound(cv, "Dekubitus", false);
        // The screen is already open while the header is still empty.
        assertEquals("", header(w));
        answer.countDown();
        // Once answers flow, the header fills in.
        waitFor(() -> header(w).startsWith("Dekubitus\nOrt: Sakrum"));
    }

    @Test
    public void addWithoutPatientOpensNothing() throws Exception {
        // Without a selected patient, the wound page's add button opens nothing.
        assertFalse(CourseTest.add(CourseTest.openPageWithoutPatient(this, R.id.wounds)));
    }

    private static Dialog shown(Wounds w, String tag) {
        // Finds the dialog of the DialogFragment with this tag; the edit dialog uses "dialog", and
        // the time picker an empty tag.
        return ((DialogFragment) w.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void woundScreenAndItsOpenDialogsComeBackAfterRotationAndProcessDeath() throws Exception {
        CombinedView cv = openWoundPage();
        row(woundList(cv), "Dekubitus").performClick();
        Intent i = shadowOf(cv).getNextStartedActivity();
        // Classes whose statics the restore resets.
        Class<?>[] statics = {CombinedView.class, WoundFragment.class, WoundDetailListFragment.class,
                WoundEntryDialog.class, WoundHistoryEntryDialog.class, TimePickerDialog.class};

        // The wound's dialog with its time picker open on a chosen hour.
        ActivityController<Wounds> c = Robolectric.buildActivity(Wounds.class, i).setup();
        waitFor(() -> details(c.get()).contains("Stadium"));
        c.get().findViewById(R.id.wound_fragment).findViewById(R.id.text_details).performClick();
        idle();
        // The time field of the open edit dialog opens the time picker.
        shown(c.get(), "dialog").findViewById(R.id.textTime).performClick();
        idle();
        ((TimePicker) shown(c.get(), "").findViewById(R.id.timePicker1)).setHour(7);
        // Recreating the activity acts as a rotation; the picker must keep hour 7.
        c.recreate();
        idle();
        assertEquals(7, (int) ((TimePicker) shown(c.get(), "").findViewById(R.id.timePicker1)).getHour());
        // The restored screen loads header, history and image again and brings back both open
        // dialogs with their values.
        Wounds w = restoreAfterProcessDeath(c, statics);
        waitFor(() -> details(w).contains("Stadium: Kategorie 1"));
        assertTrue(header(w), header(w).startsWith("Dekubitus\nOrt: Sakrum"));
        assertEquals(2, history(w).getAdapter().getItemCount());
        ImageView image = w.findViewById(R.id.imageView);
        waitFor(() -> bitmap(image) != null);
        assertEquals("Druck", ((TextView) shown(w, "dialog").findViewById(R.id.text_edit_cause)).getText().toString());
        assertEquals(7, (int) ((TimePicker) shown(w, "").findViewById(R.id.timePicker1)).getHour());

        // The history entry's dialog.
        ActivityController<Wounds> c2 = Robolectric.buildActivity(Wounds.class, i).setup();
        waitFor(() -> details(c2.get()).contains("Stadium"));
        action(c2.get().findViewById(R.id.WoundDetailFragment).findViewById(R.id.text_details), R.id.menu_edit);
        Wounds w2 = restoreAfterProcessDeath(c2, statics);
        // The restored entry dialog shows the selected entry's treatment.
        assertEquals("Schaumverband", ((TextView) shown(w2, "dialog").findViewById(R.id.text_edit_treatment)).getText().toString());
    }
}

/*
 * Runs the app's sync in its several forms against the stub server: the menu sync, a Sync task
 * built directly, the scheduled job, the long-running service and the periodic timer. Most tests
 * change the server's JSON tables, run a sync and count rows in the device database with
 * LefaLoginTest.count. now and changed write Modified stamps in the form yyyyMMddHHmmssSSS so that
 * an incremental sync picks up the edited record. The syncs run off the main thread, so tests
 * either wait for a dialog to close or poll a condition with waitFor.
 */
package ch.ralratec.lefa;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.os.PersistableBundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ch.ralratec.lefa.activities.LEFA;
import ch.ralratec.lefa.data.Sync;
import lefa.ralratec.R;

import static ch.ralratec.lefa.LefaLoginTest.count;
import static ch.ralratec.lefa.LefaLoginTest.startSynced;
import static ch.ralratec.lefa.LefaLoginTest.users;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LEFA's sync against the replacement server: menu rebuild, background and periodic sync, batches. */
public class SyncTest extends LefaTest {

    private static String now() {
        // Seventeen digits, down to milliseconds, the same form that changed writes.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }

    /** A server record changed now. */
    private static JSONObject changed(JSONObject r) throws Exception {
        // The stamp is set one second ahead of the current time; the record is changed in place
        // and returned for chaining.
        return r.put("Modified", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(System.currentTimeMillis() + 1000)));
    }

    private void addUser() throws Exception {
        // Copies the first user through toString so that editing the copy leaves the original
        // unchanged; the copy gets id 6 and a fresh stamp.
        server.table("users").put(changed(new JSONObject(server.table("users").getJSONObject(0).toString())
                .put("UserId", 6).put("UserName", "Zora Neu")));
    }

    @Test
    public void menuSyncRebuildsWithProgressAndDropsRemovedUsersAndDeletedPatients() throws Exception {
        LEFA lefa = startSynced();
        // The server drops its second user and flags its first patient as deleted.
        server.table("users").remove(1);
        server.table("patients").getJSONObject(0).put("Deleted", 1);

        shadowOf(lefa).clickMenuItem(R.id.synchronize);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The dialog is showing while the sync runs; waiting for it to close waits for the sync to
        // end.
        assertTrue(progress.isShowing());
        waitFor(() -> !progress.isShowing());

        assertEquals(2, users(lefa));
        assertEquals(4, count("Users", null));
        // Only case ids 2, 3 and 6 remain, so the patient flagged as deleted was removed from the
        // device.
        assertEquals(3, count("Patients", "CaseId IN (2, 3, 6)"));
        assertEquals(3, count("Patients", null));
    }

    @Test
    public void progressDialogNamesEachStep() throws Exception {
        List<CharSequence> steps = new ArrayList<>();
        // The overridden setMessage records each message instead of showing it, giving the
        // sequence of steps.
        ProgressDialog dialog = new ProgressDialog(Robolectric.buildActivity(Activity.class).setup().get()) {
            @Override
            public void setMessage(CharSequence message) {
                steps.add(message);
            }
        };
        new Sync(null, app, dialog).execute(true);
        waitFor(() -> !dialog.isShowing());
        // The messages must come in exactly this order.
        assertEquals(Arrays.asList("Synchronisiere Bilder", "Synchronisiere Kataloge", "Synchronisiere Patienten",
                "Synchronisiere Leistungen", "Synchronisiere Benutzer", "Synchronisiere Massnahmen"), steps);
    }

    @Test
    public void backgroundJobIsScheduledAndItsRunSyncs() throws Exception {
        // An interval of 30 minutes gives a job interval of 30 × 60000 = 1800000 ms.
        prefs().edit().putString("service_intervall_minutes", "30").commit();
        startSynced();
        // The job is looked up under id 1.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(1);
        assertEquals(JobScheldularService.class.getName(), job.getService().getClassName());
        assertEquals(30 * 60000, job.getIntervalMillis());

        addUser();
        // Runs the job directly with parameters that carry the scheduled job's extras.
        Robolectric.setupService(JobScheldularService.class).onStartJob(parameters(job.getExtras()));
        // A sixth user shows that the job's sync pulled the user added above.
        waitFor(() -> count("Users", null) == 6);
    }

    /** JobParameters as the system hands them to onStartJob (its constructor is hidden). */
    private static JobParameters parameters(PersistableBundle extras) throws Exception {
        // Takes the declared constructor with the most parameters.
        Constructor<?> c = JobParameters.class.getDeclaredConstructors()[0];
        for (Constructor<?> k : JobParameters.class.getDeclaredConstructors()) {
            c = k.getParameterCount() > c.getParameterCount() ? k : c;
        }
        Class<?>[] types = c.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // PersistableBundle parameters get the extras, int parameters 1, boolean parameters
            // false, and every other parameter null.
            args[i] = types[i] == PersistableBundle.class ? extras : types[i] == int.class ? 1
                    : types[i] == boolean.class ? false : null;
        }
        c.setAccessible(true);
        return (JobParameters) c.newInstance(args);
    }

    @Test
    public void periodicSyncRunsEveryInterval() throws Exception {
        // With a 2-minute interval, the periodic sync fires after 120 seconds.
        prefs().edit().putBoolean("periodic_sync", true).putString("sync_intervall_minutes", "2").commit();
        startSynced();
        addUser();

        // At 119 seconds no run has happened and 5 users remain; one more second reaches 120
        // seconds and the run pulls the sixth user.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertEquals(5, count("Users", null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> count("Users", null) == 6);
    }

    @Test
    public void changedOrgUnitReplacesItsRowAndKeepsTheStationOfTheSameId() throws Exception {
        // Adds a copy of the first station under id 10, so six stations exist before the
        // organisation unit changes.
        server.table("stations").put(new JSONObject(server.table("stations").getJSONObject(0).toString()).put("StationId", 10));
        assertEquals("", sync(true));
        changed(server.table("organisationUnits").getJSONObject(0).put("OrganisationUnitName", "Nord neu"));
        assertEquals("", sync(false));

        // Still two units, one of them renamed, and still six stations: the changed unit replaced
        // its row and kept its stations.
        assertEquals(2, count("OrganisationUnits", null));
        assertEquals(1, count("OrganisationUnits", "OrganisationUnitName = 'Nord neu'"));
        assertEquals(6, count("Stations", null));
    }

    @Test
    public void addressWithASpaceLeavesTheBackgroundSyncOffline() throws Exception {
        prefs().edit().putString("ip_address", "127.0.0.1:" + server.getPort() + " ").commit();
        // An address with a trailing space gives the result "e" instead of the empty success
        // string.
        assertEquals("e", sync(false));
    }

    @Test
    public void jobOfAFreshProcessLogsOnlyWhenLoggingIsOn() throws Exception {
        LEFA.logLevel = 1; // as in a process the JobScheduler started: LEFA never ran
        // Opening and closing a helper creates the database before the job runs.
        new DBHelperLefa(app).openReadWrite().close();
        JobParameters run = parameters(new PersistableBundle());
        Robolectric.setupService(JobScheldularService.class).onStartJob(run);
        // With log level 1, the first run writes no log rows.
        assertEquals(0, count("Log", null));
        // LAST_DATA_UPDATE marks the end of the first run, so the second run does not overlap it.
        waitFor(() -> prefs().contains("LAST_DATA_UPDATE"));
        // The job reads the log level from preferences, so "3" turns logging on for the next run.
        prefs().edit().putString("log_level", "3").commit();
        Robolectric.setupService(JobScheldularService.class).onStartJob(run);
        waitFor(() -> count("Log", "Description LIKE 'Sync done%'") == 1);
    }

    @Test
    public void aServiceStartedTwiceSyncsOncePerPeriod() throws Exception {
        LEFA.logLevel = 1;
        new DBHelperLefa(app).openReadWrite().close();
        ServiceController<LefaService> service = Robolectric.buildService(LefaService.class,
                new Intent().putExtra("period", 60000)).create();
        service.startCommand(0, 1);
        service.startCommand(0, 2);
        Thread.sleep(500); // the start threads post the first run
        // Moving the main looper's clock by 60 seconds reaches the first period.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> count("Log", "Description LIKE 'Sync done%'") == 1);
        // Two more seconds with still one log entry show that the second start added no extra run.
        Thread.sleep(2000);
        assertEquals(1, count("Log", "Description LIKE 'Sync done%'"));
        service.destroy();
    }

    @Test
    public void anAddressWithItsOwnSchemeIsUsedAsEntered() throws Exception {
        String address = "http://127.0.0.1:" + server.getPort();
        // SSL is turned on, yet the address already carries http, and the sync succeeds.
        prefs().edit().putString("ip_address", address).putString("ip_address_care", address)
                .putBoolean("prefs_use_ssl", true).commit();
        assertEquals("", sync(false));
    }

    @Test
    public void toDosChangedWhileTheCareServerIsDownArriveWithTheNextSync() throws Exception {
        assertEquals("", sync(true));
        String care = prefs().getString("ip_address_care", "");
        // Port 9 on the local host is expected to refuse connections, so the care server cannot be
        // reached.
        prefs().edit().putString("ip_address_care", "127.0.0.1:9").commit();
        server.table("todos").getJSONObject(0).put("Remarks", "neu").put("Modified", now());
        // A non-empty result reports the failed sync.
        assertTrue(sync(false).length() > 0);
        prefs().edit().putString("ip_address_care", care).commit();
        assertEquals("", sync(false));
        assertEquals(1, count("Todos", "Remarks = 'neu'"));
    }

    @Test
    public void aServiceChangedWhileTheSyncRunsArrivesWithTheNextSync() throws Exception {
        JSONObject service = server.table("services").getJSONObject(0);
        // A one-element array, so the lambda can increment the counter.
        int[] n = {0};
        // another client renames it at each request, the last time after the services were pulled
        server.beforeAnswer(() -> {
            try {
                // Each server answer renames the service and stamps it, so the last change is
                // newer than the pull of the services.
                service.put("ServiceName", "Pflege " + ++n[0]).put("Modified", now());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals("", sync(true));
        // Stops the renaming, so the second sync sees a stable name.
        server.beforeAnswer(null);
        assertEquals("", sync(false));
        // The device now holds the server's last name for the service.
        assertEquals(1, count("Services", "ServiceName = '" + service.getString("ServiceName") + "'"));
    }

    @Test
    public void moreThan500ChangedServicesArriveInBatches() throws Exception {
        JSONArray services = server.table("services");
        // Adds 990 copies with ids 5000 to 5989.
        for (int i = 0; i < 990; i++) {
            services.put(new JSONObject(services.getJSONObject(0).toString()).put("ServiceId", 5000 + i));
        }
        assertEquals("", sync(true));
        // 999 rows are the 9 original services plus the 990 copies, more than the 500 of one
        // batch.
        assertEquals(999, count("Services", null));
    }

    /** The sync's tasks and the screens read and write dates through the same shared formats at once. */
    @Test
    public void theSharedDateFormatsStayRightWhileAnotherThreadUsesThem() throws Exception {
        // Reference value parsed before the other thread starts.
        Date date = Constants.globalDateFormat.parse("17.12.26 08:00");
        Thread sync = new Thread(() -> {
            for (int i = 0; i < 200000; i++) Constants.globalDateFormat.format(new Date(i * 86400000L));
        });
        // While the thread keeps formatting, the main thread parses the same text again and again
        // and must get the reference date every time.
        sync.start();
        while (sync.isAlive()) assertEquals(date, Constants.globalDateFormat.parse("17.12.26 08:00"));
    }
}

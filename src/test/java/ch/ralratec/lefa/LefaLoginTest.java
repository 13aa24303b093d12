/*
 * Starts LEFA's start activity under Robolectric against a local LefaServer. It checks the status
 * line, title, user list and dialogs, and counts rows in the local SQLite database "Lefa" through
 * separate connections. Each server-side condition (an unregistered device, an offset clock, an
 * unreachable address) is set before start(), so the start-up check sees it.
 */
package ch.ralratec.lefa;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import ch.ralratec.lefa.activities.CombinedView;
import ch.ralratec.lefa.activities.Help;
import ch.ralratec.lefa.activities.LEFA;
import ch.ralratec.lefa.activities.LogActivity;
import ch.ralratec.lefa.activities.Preferences;
import lefa.ralratec.R;
import lefastub.LefaServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LEFA's start screen against the replacement server: connection, authorisation, login, menu. */
public class LefaLoginTest extends LefaTest {

    /** Rows of a local table (read through a connection of its own). */
    static long count(String table, String where) {
        // Opens a read-only connection of its own and closes it in finally. A null where counts
        // every row.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("Lefa").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(db, table, where);
        } finally {
            db.close();
        }
    }

    /** Changes LEFA's database directly, as no screen or sync does (e.g. a NULL column). */
    static void execSQL(String sql) {
        // The connection is closed even when the statement throws.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("Lefa").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        try {
            db.execSQL(sql);
        } finally {
            db.close();
        }
    }

    static int users(LEFA lefa) {
        return ((ListView) lefa.findViewById(R.id.list)).getAdapter().getCount();
    }

    /** LEFA started with the permissions it asks for granted. */
    static LEFA start() {
        // Granting before the activity is built keeps it from asking for these permissions at
        // start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(LEFA.class).setup().get();
    }

    /** LEFA started, its sync after start run to its end. */
    static LEFA startSynced() throws InterruptedException {
        LEFA lefa = start();
        // The sync runs asynchronously; the end is detected when three users are listed, out of
        // the five stored.
        waitFor(() -> users(lefa) == 3);
        return lefa;
    }

    private static int lineColor(LEFA lefa) {
        return ((ColorDrawable) lefa.findViewById(R.id.status_line).getBackground()).getColor();
    }

    private static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void login(ListView list, int position, String password) {
        list.performItemClick(null, position, position);
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.password_edit)).setText(password);
        ok(d);
    }

    private static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void registeredDeviceConnectsSyncsAndListsTheMobileUnlockedUsers() throws Exception {
        LEFA lefa = startSynced();

        assertEquals(Color.GREEN, lineColor(lefa));
        assertEquals(" Examplesoft LEFA - verbunden", lefa.getTitle().toString());
        assertEquals("Anna Muster", ((Map<?, ?>) ((ListView) lefa.findViewById(R.id.list)).getItemAtPosition(0)).get("UserName"));
        assertEquals(5, count("Users", null));
        assertEquals(4, count("Patients", null));
        assertEquals(9, count("Services", null));
        assertEquals(5, count("Stations", null));
    }

    @Test
    public void unregisteredDeviceShowsItsIdAndOkClosesLefa() throws Exception {
        server.stop();
        // A new server instance started with these arguments does not know the device, and the
        // prefs are pointed at its port.
        server = LefaServer.start(0, null);
        prefs().edit().putString("ip_address", "127.0.0.1:" + server.getPort()).commit();
        LEFA lefa = start();

        AlertDialog d = dialog();
        assertTrue(shadowOf(d).getMessage().toString().endsWith("\nID: " + Installation.id(app)));
        // Back leaves the dialog open; only OK closes it, and that finishes the activity with no
        // users synced.
        d.onBackPressed();
        assertTrue(d.isShowing());
        ok(d);
        assertTrue(lefa.isFinishing());
        assertEquals(0, count("Users", null));
    }

    @Test
    public void serverClockOffAsksToSetDateAndTime() throws Exception {
        // The server clock is 11 minutes behind: -11 × 60000 = -660000 ms.
        server.setClockOffset(-11 * 60000);
        LEFA lefa = start();

        AlertDialog d = dialog();
        assertEquals(app.getString(R.string.adjust_date_time_title), shadowOf(d).getTitle().toString());
        ok(d);
        // OK opens the system date settings, and nothing is synced.
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(lefa).getNextStartedActivity().getAction());
        assertEquals(0, count("Users", null));
    }

    @Test
    public void unreachableServerShowsOfflineAndTheStoredUsers() throws Exception {
        // Syncing first stores users locally. The unreachable address then shows them offline.
        assertEquals("", sync(true));
        // Port 9 on the loopback address is expected to refuse the connection.
        prefs().edit().putString("ip_address", "127.0.0.1:9").commit();
        LEFA lefa = start();
        idle();

        assertEquals(Color.RED, lineColor(lefa));
        assertEquals(" Examplesoft LEFA - keine Verbindung", lefa.getTitle().toString());
        assertFalse(((Toolbar) lefa.findViewById(R.id.toolbar)).getMenu().findItem(R.id.synchronize).isEnabled());
        assertEquals(3, users(lefa));
    }

    @Test
    public void loginChecksThePasswordAndOpensTheMainScreen() throws Exception {
        LEFA lefa = startSynced();
        ListView list = lefa.findViewById(R.id.list);

        login(list, 0, "abcd");
        assertEquals("Falsches Passwort", ShadowToast.getTextOfLatestToast());
        // A wrong password shows a toast and starts no activity.
        assertNull(shadowOf(lefa).getNextStartedActivity());

        login(list, 0, "1234");
        Intent main = shadowOf(lefa).getNextStartedActivity();
        assertEquals(CombinedView.class.getName(), main.getComponent().getClassName());
        // The intent carries user 1, organisation unit 10 and the server URL, and the user id is
        // also saved in the prefs.
        assertEquals(1L, main.getLongExtra("USERID", -1));
        assertEquals(10, main.getIntExtra("ORGANISATION_UNIT", -1));
        assertEquals(server.lefaUrl(), main.getStringExtra("URL"));
        assertEquals(1, prefs().getInt("UserId", 0));
    }

    @Test
    public void menuShowsLogHelpIdInfoAndSettings() throws Exception {
        // Log level "3" is set before start, so the sync writes the row checked below.
        prefs().edit().putString("log_level", "3").commit();
        LEFA lefa = startSynced();
        ShadowActivity menu = shadowOf(lefa);

        menu.clickMenuItem(R.id.log);
        LogActivity log = Robolectric.buildActivity(LogActivity.class, menu.getNextStartedActivity()).setup().get();
        ListView rows = log.findViewById(R.id.log_list);
        boolean synced = false;
        for (int i = 0; i < rows.getCount(); i++) {
            // Any row whose description starts with "Sync done rebuild" counts.
            synced |= ((Map<?, ?>) rows.getItemAtPosition(i)).get("Description").toString().startsWith("Sync done rebuild");
        }
        assertTrue(synced);
        log.findViewById(R.id.clear_log_button).performClick();
        assertEquals(0, rows.getAdapter().getCount());

        menu.clickMenuItem(R.id.help);
        Help help = Robolectric.buildActivity(Help.class, menu.getNextStartedActivity()).setup().get();
        assertEquals(app.getString(R.string.help_text), ((TextView) help.findViewById(R.id.help_text)).getText().toString());

        menu.clickMenuItem(R.id.uuid);
        assertEquals("ID: " + Installation.id(app), shadowOf(dialog()).getMessage().toString());

        menu.clickMenuItem(R.id.about);
        // About shows the last sync time from the prefs, parsed in millisecond form and shown in
        // second form.
        assertEquals("Version 1.0\nLast Sync: " + Constants.globalDateFormatSeconds.format(
                Constants.globalDateFormatMillies.parse(prefs().getString("LAST_DATA_UPDATE", ""))),
                ShadowToast.getTextOfLatestToast());

        menu.clickMenuItem(R.id.prefs);
        Preferences settings = Robolectric.buildActivity(Preferences.class, menu.getNextStartedActivity()).setup().get();
        android.preference.PreferenceFragment f = (android.preference.PreferenceFragment)
                settings.getFragmentManager().findFragmentById(R.id.prefs_fragment);
        PreferenceScreen screen = f.getPreferenceScreen();
        assertEquals("127.0.0.1:" + server.getPort(), ((android.preference.EditTextPreference) f.findPreference("ip_address")).getText());
        ListView items = f.getView().findViewById(android.R.id.list);
        for (int i = 0; i < items.getCount(); i++) {
            // Finds the list position of the periodic_sync preference by identity against the root
            // adapter's items. Clicking it checks the box, which is stored in the prefs.
            if (f.findPreference("periodic_sync") == screen.getRootAdapter().getItem(i)) {
                items.performItemClick(null, i, i);
            }
        }
        assertTrue(((CheckBoxPreference) f.findPreference("periodic_sync")).isChecked());
        assertTrue(prefs().getBoolean("periodic_sync", false));
    }
}

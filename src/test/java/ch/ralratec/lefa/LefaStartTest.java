/*
 * Checks that LEFA's start screen, with no reachable server, lists only the users of the local
 * database that are not locked and are mobile users. The three users are written through
 * DBHelperLefa and the database is closed before the activity is built, so the list can only come
 * from the stored records.
 */
package ch.ralratec.lefa;

import android.content.ContentValues;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import ch.ralratec.lefa.activities.LEFA;
import lefa.ralratec.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LefaStartTest {

    /**
     * Writes one Users row with a fixed password. The test varies only the Locked and MobileUser
     * columns, using 0 and 1.
     */
    private static void addUser(DBHelperLefa db, int id, String name, int locked, int mobile) {
        ContentValues v = new ContentValues();
        v.put("UserId", id);
        v.put("UserName", name);
        v.put("Password", "pw");
        v.put("Locked", locked);
        v.put("MobileUser", mobile);
        db.insertUserRecord(v);
    }

    @Test
    public void startShowsTheMobileUnlockedUsersOfTheLocalDatabase() {
        // No server listens here: LEFA stays offline and shows what the database holds.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ip_address", "127.0.0.1:9").putBoolean("prefs_use_ssl", false).commit();
        DBHelperLefa db = new DBHelperLefa(RuntimeEnvironment.getApplication()).openReadWrite();
        addUser(db, 1, "Muster Anna", 0, 1);
        // Max is locked (Locked 1), so of the three mobile users only two are expected in the
        // list.
        addUser(db, 2, "Gesperrt Max", 1, 1);
        addUser(db, 3, "Keller Eva", 0, 1);
        db.close();

        LEFA lefa = Robolectric.buildActivity(LEFA.class).setup().get();

        ListView list = lefa.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // The list is ordered by name, not by id: Keller Eva (id 3) comes before Muster Anna (id
        // 1). Each adapter item is a map keyed by column name.
        assertEquals("Keller Eva", ((Map<?, ?>) list.getAdapter().getItem(0)).get("UserName"));
        assertEquals("Muster Anna", ((Map<?, ?>) list.getAdapter().getItem(1)).get("UserName"));
    }
}

package ch.ralratec.lefa;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ch.ralratec.lefa.activities.CombinedView;
import ch.ralratec.lefa.data.Sync;
import lefastub.LefaServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run LEFA against the replacement server of stubs/server: a fresh server on a
 * free port for each test, this installation registered there, LEFA's settings pointing at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LefaTest {

    protected Application app;
    protected LefaServer server;
    /** The day the test runs on, as LEFA writes it ("dd.MM.yy"). */
    protected static String TODAY;

    @Before
    public void startServer() throws Exception {
        waitPastMidnight();
        TODAY = new SimpleDateFormat("dd.MM.yy").format(new Date());
        app = RuntimeEnvironment.getApplication();
        server = LefaServer.start(0, null, Installation.id(app));
        String address = "127.0.0.1:" + server.getPort();
        prefs().edit().putString("ip_address", address).putString("ip_address_care", address)
                .putBoolean("prefs_use_ssl", false).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Starts no test between 23:58 and 00:05: the dates one test compares fall on one day, and the services
     * that tests record at 00:00 to 00:03 lie before the current time.
     */
    private static void waitPastMidnight() throws InterruptedException {
        Calendar now = Calendar.getInstance();
        long day = TimeUnit.DAYS.toMillis(1);
        long sinceMidnight = (now.getTimeInMillis() + now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET)) % day;
        long untilFivePast = (day + TimeUnit.MINUTES.toMillis(5) - sinceMidnight) % day;
        if (untilFivePast < TimeUnit.MINUTES.toMillis(7)) {
            Thread.sleep(untilFivePast);
        }
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Runs LEFA's sync engine to its end and returns its result ("" when every step worked). */
    protected String sync(boolean full) throws Exception {
        String result = new Sync(app).execute(full).get();
        idle();
        return result;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background tasks and the main looper run until the condition holds (at most 20 s). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Opens the main screen as LEFA does after a login of this user (data synced first). */
    protected CombinedView openMain(long userId, int orgUnit) {
        return mainController(userId, orgUnit).get();
    }

    /** The main screen of openMain, kept as a controller (for a restore or a stop). */
    protected ActivityController<CombinedView> mainController(long userId, int orgUnit) {
        Intent i = new Intent(app, CombinedView.class);
        i.putExtra("USERID", userId);
        i.putExtra("STATION_ID", -1);
        i.putExtra("URL", server.lefaUrl());
        i.putExtra("ONLINE_MODE", true);
        i.putExtra("ORGANISATION_UNIT", orgUnit);
        i.putExtra("START_PAGE", "");
        return Robolectric.buildActivity(CombinedView.class, i).setup();
    }

    /** Makes the server hold each answer until the returned latch is counted down (at most 5 s). */
    protected CountDownLatch holdAnswers() {
        CountDownLatch answer = new CountDownLatch(1);
        server.beforeAnswer(() -> {
            try {
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        });
        return answer;
    }

    /**
     * Restores the activity as Android does after killing the process in the background: its state
     * is saved, the given classes' static fields are cleared (null, 0, false) as a new process has
     * them, and a new activity is built from the saved state with the same intent.
     */
    protected static <T extends Activity> T restoreAfterProcessDeath(ActivityController<T> old, Class<?>... statics)
            throws IllegalAccessException {
        Bundle state = new Bundle();
        old.pause().saveInstanceState(state).stop().destroy();
        for (Class<?> c : statics) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, f.getType().isPrimitive() ? Array.get(Array.newInstance(f.getType(), 1), 0) : null);
                }
            }
        }
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) old.get().getClass();
        T restored = Robolectric.buildActivity(type, old.getIntent()).setup(state).get();
        idle();
        return restored;
    }
}

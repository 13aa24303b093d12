package ch.ralratec.lefa;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import ch.ralratec.lefa.activities.LEFA;
import lefa.ralratec.R;
import lefastub.LefaServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: does the host's part for LEFA. It starts the replacement server of
 * stubs/server, registers this installation there as an administrator would, points LEFA's settings
 * at it, brings LEFA to resumed and writes a picture of its window to target/lefa-start.png.
 * Kept out of the normal test run (pom.xml excludes it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h600dp")
public class StartExample {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LefaServer server = LefaServer.start(0, null, Installation.id(app));
        String address = "127.0.0.1:" + server.getPort();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("ip_address", address).putString("ip_address_care", address)
                .putBoolean("prefs_use_ssl", false).commit();

        LEFA lefa = Robolectric.buildActivity(LEFA.class).setup().get();
        ListView users = lefa.findViewById(R.id.list);
        for (int i = 0; i < 300 && users.getCount() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        View window = lefa.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/lefa-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("LEFA started against " + address + "; picture: " + png.getAbsolutePath());
        server.stop();
    }
}

package ch.ralratec.lefa;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Id of this installation, by which the server recognises the device. The first call creates a
 * random UUID and keeps it in the file INSTALLATION in the app's files directory, so it stays the
 * same across restarts and updates; a reinstall gives a new id.
 */
public class Installation {

    private static final String INSTALLATION = "INSTALLATION";
    private static String id = null;

    public static synchronized String id(Context context) {
        if (id == null) {
            File file = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!file.exists()) {
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
                    out.close();
                }
                RandomAccessFile in = new RandomAccessFile(file, "r");
                byte[] bytes = new byte[(int) in.length()];
                in.readFully(bytes);
                in.close();
                id = new String(bytes, "UTF-8").trim();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return id;
    }
}

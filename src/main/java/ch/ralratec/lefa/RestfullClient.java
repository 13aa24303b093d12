package ch.ralratec.lefa;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StrictMode;

import ch.ralratec.lefa.activities.LEFA;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/**
 * HTTP calls to the Lefa and care servers. Every method allows network access on the calling
 * thread. connect and sendData throw NoConnectionException on any failure; the other methods
 * report failure by their result and never throw.
 */
public class RestfullClient {

    private static final int TIMEOUT = 15000;
    private static final int CHECK_TIMEOUT = 3000;
    private static final String BOUNDARY = "------------------563i2ndDfv2rTHiSsdfsdbouNdArYfORhxcvxcvefj3q2f";

    /**
     * GET; the body must be a JSON object. Any failure (I/O, timeout, status other than 200, no
     * JSON object) throws NoConnectionException.
     */
    public static JSONObject connect(String url) {
        permitAll();
        HttpURLConnection connection = null;
        try {
            connection = open(url, "GET", TIMEOUT);
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                throw new IOException("HTTP " + responseCode);
            }
            return new JSONObject(read(connection.getInputStream()));
        } catch (Exception e) {
            log("connect", url, e);
            throw new NoConnectionException(url + ", " + e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * POST of the JSON object. True for a 2xx answer; an I/O error or any other status throws
     * NoConnectionException, so callers never take a failed send for a sent one.
     */
    public static boolean sendData(String url, JSONObject json) {
        permitAll();
        HttpURLConnection connection = null;
        try {
            connection = open(url, "POST", TIMEOUT);
            int responseCode = write(connection, "application/json", json.toString().getBytes("UTF-8"));
            if (responseCode / 100 != 2) {
                throw new IOException("HTTP " + responseCode);
            }
            return true;
        } catch (Exception e) {
            log("sendData", url, e);
            throw new NoConnectionException(url + ", " + e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * PUT of the JSON object through UpdateData; true only for a 200 answer.
     */
    public static boolean updateData(String url, JSONObject json) {
        permitAll();
        try {
            return new UpdateData().update(encode(url), json);
        } catch (Exception e) {
            log("updateData", url, e);
            return false;
        }
    }

    /**
     * DELETE; true for a 2xx answer, false otherwise.
     */
    public static boolean deleteData(String url) {
        permitAll();
        HttpURLConnection connection = null;
        try {
            connection = open(url, "DELETE", TIMEOUT);
            return connection.getResponseCode() / 100 == 2;
        } catch (Exception e) {
            log("deleteData", url, e);
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * True if GET url + "ServiceVersion" answers 200 within a few seconds. url is the bare base
     * ending in "/"; null, empty or malformed gives false.
     */
    public static boolean checkConnection(String url) {
        permitAll();
        if (url == null || url.isEmpty()) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = open(url + "ServiceVersion", "GET", CHECK_TIMEOUT);
            return connection.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * GET of an image; null if the request fails or the body is no image.
     */
    public static Bitmap getWoundImage(String url) {
        permitAll();
        HttpURLConnection connection = null;
        try {
            connection = open(url, "GET", TIMEOUT);
            if (connection.getResponseCode() != 200) {
                return null;
            }
            InputStream in = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            log("getWoundImage", url, e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * POSTs the photo as multipart/form-data in the field UploadedFile, scaled to 1024 pixels wide
     * as JPEG like UploadImage. True for a 2xx answer; false if the file is no image or the upload
     * fails.
     */
    public static boolean sendImage(String url, String absolutePath) {
        permitAll();
        HttpURLConnection connection = null;
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(absolutePath);
            double ratio = (double) Constants.BITMAP_WIDTH / bitmap.getWidth();
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Constants.BITMAP_WIDTH, (int) Math.round(bitmap.getHeight() * ratio), true);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(("--" + BOUNDARY + "\r\n"
                    + "Content-Disposition: form-data; name=\"UploadedFile\"; filename=\""
                    + new File(absolutePath).getName() + "\"\r\n"
                    + "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
            scaled.compress(Bitmap.CompressFormat.JPEG, 75, body);
            body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));

            connection = open(url, "POST", TIMEOUT);
            return write(connection, "multipart/form-data;boundary=" + BOUNDARY, body.toByteArray()) / 100 == 2;
        } catch (Exception e) {
            log("sendImage", url, e);
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    // Allow network access on the calling thread, as UpdateData.update does
    private static void permitAll() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    // Path segments may hold spaces (e.g. "AllUserServiceList/7/05.03.24 14:07")
    private static String encode(String url) {
        return url.replace(" ", "%20");
    }

    private static HttpURLConnection open(String url, String method, int timeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(encode(url)).openConnection();
        if (url.contains("https")) {
            // Use the platform's certificate and host name validation, as UpdateData
            ((HttpsURLConnection) connection).setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
        }
        connection.setRequestMethod(method);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        return connection;
    }

    private static int write(HttpURLConnection connection, String contentType, byte[] body) throws IOException {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        OutputStream out = connection.getOutputStream();
        out.write(body);
        out.close();
        return connection.getResponseCode();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private static void log(String method, String url, Exception e) {
        if (LEFA.logLevel != 0)
            LEFA.writeLog("Error RestfullClient." + method + " " + url + ", " + e.toString());
    }
}

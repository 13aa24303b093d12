/*
 * Runs a to-do sync in the background. It only goes ahead when Wi-Fi is connected and the care
 * server answers, or when the build fingerprint starts with "generic". It first pushes locally
 * modified to-dos, then pulls every to-do changed since the stored LAST_TODO_UPDATE into the local
 * database, and then stores a new timestamp. The outcome goes to the callback on the UI thread:
 * true when the sync ran, false when it was offline or the sync failed.
 */
package ch.ralratec.lefa.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.preference.PreferenceManager;

import ch.ralratec.lefa.Constants;
import ch.ralratec.lefa.RestfullClient;
import ch.ralratec.lefa.SynchronizeErrorException;
import ch.ralratec.lefa.Utilities;
import ch.ralratec.lefa.activities.LEFA;

import java.util.Date;

public class SyncToDos extends AsyncTask<Boolean, Integer, Boolean> {

    private OnTaskCompletedListner mCallback;
    private Context ctx;

    //region Definitions
    public interface OnTaskCompletedListner {
        public void onTaskCompleted(Boolean isOnline);
    }
    //endregion

    // This is the constructor
    public SyncToDos(OnTaskCompletedListner callback, Context context) {
        ctx = context;
        mCallback = callback;
    }

    //region AsyncTask
    @Override
    protected Boolean doInBackground(Boolean... types) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean isCert = sharedPrefs.getBoolean("prefs_use_ssl", true);
        String url = sharedPrefs.getString("ip_address_care", "");
        if (!url.equals(""))
            url = Utilities.checkUrlCare(ctx, url, isCert);

        // Both operands are evaluated. A fingerprint starting with "generic" lets the sync proceed
        // even when testConnection returns false.
        boolean isOnline = testConnection(url) | Build.FINGERPRINT.startsWith("generic");

        // Returning here leaves LAST_TODO_UPDATE unchanged, so the next successful run still pulls
        // everything since the old timestamp.
        if (!isOnline) return false;

        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Taken before anything is pulled, so a to-do changed on the server meanwhile is pulled next time.
        String now = Constants.globalDateFormatMillies.format(new Date());

        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the callback is not
        // invoked in this case.
        if (isCancelled()) {
            return null;
        }

        try {
            // On the first run the default start date makes the pull fetch every to-do changed
            // since then.
            String lastUpdate = sharedPrefs.getString("LAST_TODO_UPDATE", "2000-01-01 00:00");

            // With no server address nothing is sent or pulled, yet the timestamp below still
            // advances.
            if (!url.equals("")) {
                // The pull runs only after sending succeeds. A failed send throws, which skips the
                // pull and the timestamp update.
                if (!GetData.sentModifiedToDos(ctx, url)) {
                    LEFA.writeLog("Error updateing ToDos");
                    throw new SynchronizeErrorException("Error sending ToDos");
                }
                GetData.copyToLocalDB(ctx, url, lastUpdate, Constants.TODO_LIST);
            }

            editor.putString("LAST_TODO_UPDATE", now);
            editor.apply();
        } catch (SynchronizeErrorException ex) {
            LEFA.writeLog("Error synctodos " + ex.toString());
            // The callback then sees the same result as for a missing connection.
            isOnline = false;
        }
        return isOnline;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(null);
        mCallback.onTaskCompleted(result);
    }

    @Override
    protected void onCancelled() {

    }
    //endregion

    public boolean testConnection(String url) {
        ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        boolean isOnline = false;

        if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI)
            isOnline = netInfo.isConnected();

        if (isOnline)
            isOnline = RestfullClient.checkConnection(url);
        return isOnline;
    }
}

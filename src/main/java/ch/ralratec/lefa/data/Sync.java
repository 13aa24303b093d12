/*
 * Background synchronization with the LEFA server and, when one is configured, the care server.
 * After a connection check, doInBackground pushes services, images and modified patients, then
 * pulls stations, org units, categories, patients, services and users, and finally pushes to-dos
 * and pulls to-dos and warnings from the care server. Each table step records its own error and
 * lets the later steps run; only a run with no errors stores the start time as the new
 * incremental-sync point. publishProgress values drive the optional progress dialog, and
 * onPostExecute hands the error string to the callback, where "" means success and "e" means no
 * connection.
 */
package ch.ralratec.lefa.data;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.Toast;

import ch.ralratec.lefa.Constants;
import ch.ralratec.lefa.RestfullClient;
import ch.ralratec.lefa.SynchronizeErrorException;
import ch.ralratec.lefa.Utilities;
import ch.ralratec.lefa.activities.CombinedView;
import ch.ralratec.lefa.activities.LEFA;

import java.util.Calendar;
import java.util.Date;

import lefa.ralratec.R;

public class Sync extends AsyncTask<Boolean, Integer, String> {

    private Context ctx = null;
    /**
     * Optional; when null there is no progress display and no failure toast, only the callback.
     */
    private ProgressDialog dialog = null;
    /**
     * Optional; when null the result of the run goes nowhere.
     */
    private OnTaskCompletedListner mCallback = null;
    public interface OnTaskCompletedListner{
        public void onTaskCompleted(String errorStr);
    }

    public Sync(){
    }

    public Sync(OnTaskCompletedListner callback, Context context, ProgressDialog dialog){
        this.ctx = context;
        this.dialog = dialog;
        this.mCallback = callback;
    }

    public Sync(OnTaskCompletedListner callback, Context context){
        this.ctx = context;
        this.dialog = null;
        this.mCallback = callback;
    }

    public Sync(Context context){
        this.ctx = context;
        this.dialog = null;
        this.mCallback = null;
    }

    @Override
    protected void onPreExecute() {
        // Things to be done before execution of long running operation. For
        // example showing ProgessDialog

        super.onPreExecute();

        // Keeps the screen on while the dialog is up, so the device does not sleep in the middle
        // of a long sync.
        if(this.dialog != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    this.dialog.show();
        }
    }

    /**
     * rebuild[0] (full sync) must be present because it is read without a length check; rebuild[1]
     * (send services) is optional and defaults to false.
     */
    @Override
    protected String doInBackground(Boolean... rebuild) {
        // things to be done in background. like background thread for and
        // long running operation
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // Lifts all StrictMode checks for this worker thread before the network and storage calls
        // below.
        StrictMode.setThreadPolicy(policy);

        boolean fullSync = false;
        boolean isSend = false;
        boolean autoSync = true;
        fullSync = rebuild[0];
        if (rebuild.length > 1)
            isSend = rebuild[1];

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Auto-sync defaults to on, and when on, services are pushed even if the caller did not
        // ask for sending.
        autoSync = sharedPrefs.getBoolean("automatic_sync",true);
        boolean useSsl = sharedPrefs.getBoolean("prefs_use_ssl",true);
        String ipAddressLefa = sharedPrefs.getString("ip_address", "");
        String ipAddressCare = sharedPrefs.getString("ip_address_care", "");

        ipAddressLefa = Utilities.checkUrlLefa(ctx,ipAddressLefa, useSsl);
        // An empty care address is left empty, which later skips the whole to-do and warning
        // block.
        if(!ipAddressCare.equals("")) {
            ipAddressCare = Utilities.checkUrlCare(ctx, ipAddressCare, useSsl);
        }

        String errorStr = "";
        // Without a connection nothing is sent or pulled and the stored sync point is left alone.
        if(testConnection(ipAddressLefa)) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            // Taken before anything is pulled, so a record changed on the server meanwhile is pulled next time.
            Date date = new Date();
            if (isCancelled())
                return null;
            try {
                String lastUpdateStr;

                try{
                    if (fullSync) {
                        lastUpdateStr = "";
                    } else {
                        // Incremental sync starts from the stored point, but one older than two
                        // days, or one that fails to parse, becomes "", which asks for everything:
                        // a point from five days ago results in a full pull.
                        lastUpdateStr = sharedPrefs.getString("LAST_DATA_UPDATE", "20000101000000000");
                        Date lastUpdateDate = Constants.globalDateFormatMillies.parse(lastUpdateStr);
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.DATE, -2);
                        Date twoDaysBefore = cal.getTime();
                        if(lastUpdateDate.before(twoDaysBefore))
                            lastUpdateStr = "";
                    }
                }catch(Exception ex){
                    lastUpdateStr = "";
                }

                // A stored value containing a colon is not in the compact millisecond format and
                // is replaced by the default value.
                if (lastUpdateStr.contains(":")) {
                    lastUpdateStr = "20000101000000000";
                }
                String tableName = "";

                // The non-short-circuit | still means "either flag"; this push is outside the
                // per-table tries, so an exception it raises is not collected into errorStr.
                if (isSend | autoSync) {
                    GetData.sendAllPatServices(ctx, ipAddressLefa);
                }
                // Each progress value here has a matching message in onProgressUpdate, so new
                // steps need a case there to show text.
                publishProgress(0);
                try {
                    GetData.sendImages(ipAddressLefa);
                }catch(Exception ex){
                    LEFA.writeLog("Error sync sendImages "  + ex.toString());
                    // Plain assignment is enough because this is the first error that can be
                    // recorded; every later step appends with +=.
                    errorStr = "Error sync sendImages "  + ex.toString() + "; ";
                }
                try {
                    // tableName is set before each call so the log and error text name the table
                    // that failed.
                    tableName = "Stations";
                    GetData.copyToLocalDB(ctx, ipAddressLefa, lastUpdateStr, Constants.STATION_LIST);
                }catch(Exception ex){
                    LEFA.writeLog("Error sync " + tableName + " "  + ex.toString());
                    errorStr += "Error sync " + tableName + " "  + ex.toString() + "; ";
                }
                try {
                    tableName = "OrgUnits";
                    GetData.copyToLocalDB(ctx, ipAddressLefa, lastUpdateStr, Constants.ORGUNIT_LIST);
                }catch(Exception ex){
                    LEFA.writeLog("Error sync " + tableName + " "  + ex.toString());
                    errorStr += "Error sync " + tableName + " "  + ex.toString() + "; ";
                }
                if (isCancelled())
                    return null;
                publishProgress(10);
                try {
                    tableName = "Categories";
                    GetData.copyToLocalDB(ctx, ipAddressLefa, lastUpdateStr, Constants.CATEGORY_LIST);
                }catch(Exception ex){
                    LEFA.writeLog("Error sync " + tableName + " "  + ex.toString());
                    errorStr += "Error sync " + tableName + " "  + ex.toString() + "; ";
                }
                publishProgress(20);
                if (isCancelled())
                    return null;
                try {
                    tableName = "Patients";
                    // Modified patients are pushed before patients are pulled, inside one try, so
                    // a failed push also skips the pull.
                    GetData.sendModifiedPatients(ctx, ipAddressLefa);
                    GetData.copyToLocalDB(ctx, ipAddressLefa, lastUpdateStr, Constants.PATIENT_LIST);
                }catch(Exception ex){
                    LEFA.writeLog("Error sync " + tableName + " "  + ex.toString());
                    errorStr += "Error sync " + tableName + " "  + ex.toString() + "; ";
                }
                publishProgress(40);
                if (isCancelled())
                    return null;
                try {
                    tableName = "Services";
                    GetData.copyToLocalDB(ctx, ipAddressLefa, lastUpdateStr, Constants.SERVICES_LIST);
                }catch(Exception ex){
                    LEFA.writeLog("Error sync " + tableName + " "  + ex.toString());
                    errorStr += "Error sync " + tableName + " "  + ex.toString() + "; ";
                }
                publishProgress(60);

                if (isCancelled())
                    return null;
                try {
                    tableName = "Users";
                    GetData.copyToLocalDB(ctx, ipAddressLefa, lastUpdateStr, Constants.USER_LIST);
                }catch(Exception ex){
                    LEFA.writeLog("Error sync " + tableName + " "  + ex.toString());
                    errorStr += "Error sync " + tableName + " "  + ex.toString() + "; ";
                }
                if(!ipAddressCare.equals("")) {
                    // Checked separately because the care server can be unreachable while the LEFA
                    // server is reachable.
                    if (testConnection(ipAddressCare)) {
                        publishProgress(80);
                        // A failed to-do push aborts the whole remaining run through
                        // SynchronizeErrorException, unlike the per-table errors above.
                        if(!GetData.sentModifiedToDos(ctx, ipAddressCare)){
                            throw new SynchronizeErrorException("Error sending ToDos");
                        }
                        GetData.copyToLocalDB(ctx, ipAddressCare, lastUpdateStr, Constants.TODO_LIST);
                        GetData.copyToLocalDB(ctx, ipAddressCare, lastUpdateStr, Constants.WARNING_LIST);
                    } else {
                        // Recorded as an error, so the sync point is not advanced and the next run
                        // pulls from the same point again.
                        errorStr += "Error sync ToDos no connection; ";
                    }
                }
                publishProgress(100);
            } catch (SynchronizeErrorException ex) {
                // Dismisses the dialog itself and returns at once, so no sync point is stored for
                // this run.
                errorStr = "Error sync " + ex.toString();
                LEFA.writeLog(errorStr);
                if (dialog != null) {
                    dialog.dismiss();
                }
                return "Error sync " + ex.toString();
            }

            // Both the data and the to-do timestamps get the start time, even when no care server
            // is configured.
            if(errorStr.length() == 0){
                String dateStr = Constants.globalDateFormatMillies.format(date);
                editor.putString("LAST_DATA_UPDATE", dateStr);
                editor.putString("LAST_TODO_UPDATE", dateStr);
                // Commit the edits!
                editor.apply();
                if (LEFA.logLevel != 0) {
                    String hint = "Sync done ";
                    if(fullSync)
                        hint += "rebuild ";

                    hint += Constants.globalDateFormatSeconds.format(new Date());

                    GetData.writeLog(Constants.LOGLEVEL_HINT,hint,ctx);
                }
            }
        } else{
            // Non-empty, so onPostExecute treats a missing connection as a failure.
            errorStr = "e";
        }
        return errorStr;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Things to be done while execution of long running operation is in
        // progress. For example updating ProgessDialog
        if( values[0] == -1){
            if(dialog != null) {
                if (dialog.isShowing())
                    dialog.dismiss();
            }
        } else {
            if(dialog != null) {
                dialog.setProgress(values[0]);
                switch (values[0]) {
                    case 0:
                        dialog.setMessage(ctx.getString(R.string.synchronizing) + " " + ctx.getString(R.string.synchronizing_images));
                        break;
                    case 10:
                        dialog.setMessage(ctx.getString(R.string.synchronizing) + " " + ctx.getString(R.string.synchronizing_categories));
                        break;
                    case 20:
                        dialog.setMessage(ctx.getString(R.string.synchronizing) + " " + ctx.getString(R.string.synchronizing_patients));
                        break;
                    case 40:
                        dialog.setMessage(ctx.getString(R.string.synchronizing) + " " + ctx.getString(R.string.synchronizing_services));
                        break;
                    case 60:
                        dialog.setMessage(ctx.getString(R.string.synchronizing) + " " + ctx.getString(R.string.synchronizing_users));
                        break;
                    case 80:
                        dialog.setMessage(ctx.getString(R.string.synchronizing) + " " + ctx.getString(R.string.synchronizing_todos));
                        break;
                }
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Passes null to the superclass; the actual result is used only below.
        super.onPostExecute(null);
        if(dialog != null) {
            try{
                dialog.dismiss();
            }catch(Exception ex){
                // ignore failures when dismissing the dialog
            }
        }
        // null or any non-empty string counts as failure; the toast appears only for runs shown
        // with a dialog, while the callback always gets the raw result.
        if (result == null || result.length() > 0) {
            if (dialog != null)
                Toast.makeText(ctx, "Synchronisation Lefa fehlgeschlagen ", Toast.LENGTH_LONG).show();
        }
        if(mCallback != null)
            mCallback.onTaskCompleted(result);
    }

    @Override
    protected void onCancelled() {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        }catch(Exception ex){
            // ignore failures when dismissing the dialog
        }
    }

    /**
     * Notification channels exist only from Android O on, so older versions return at once; the
     * channel id "default" must match the one passed to the builder in sendMessage.
     */
    private void initChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("default",
                "Channel name", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Channel description");

        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Posts a notification that opens CombinedView with its parent back stack; the fixed id 101
     * makes each call replace the previous notification instead of adding one.
     */
    private void sendMessage(String content) {

        initChannels(ctx);

        NotificationCompat.Builder builder = new  NotificationCompat.Builder(ctx, "default")
                .setSmallIcon(R.drawable.ic_webpage)
                .setAutoCancel(true)
                .setContentTitle("Hallo:")
                .setContentText(content);

        // Create an explicit intent for an Activity in your app
        Intent intent = new Intent(ctx, CombinedView.class);



        // The stack builder object will contain an artificial back stack for
        // the started Activity. This ensures that navigating backward from the
        // Activity leads out of your app to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(CombinedView.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(intent);
        builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(101, builder.build());
    }

    /**
     * Result of the network check: connected Wi-Fi, or connected non-roaming UMTS mobile data. The
     * server check through RestfullClient then has the final say.
     */
    private boolean testConnection(String url){
        boolean result=false;
        ConnectivityManager connectivityManager =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager mTelephonyManager =
                (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        if(netInfo != null)
        {
            int netType = netInfo.getType();
            int netSubtype = netInfo.getSubtype();
            boolean connected = netInfo.isConnected();
            boolean roaming = mTelephonyManager.isNetworkRoaming();

            if(netType == ConnectivityManager.TYPE_WIFI)
            {
                result = connected;
            }
            else if(netType == ConnectivityManager.TYPE_MOBILE && netSubtype == TelephonyManager.NETWORK_TYPE_UMTS && !roaming)
            {
                result = connected;
            }
        }
        boolean isEmulator = Build.FINGERPRINT.startsWith("generic");
        // On any build whose fingerprint does not start with "generic", the network-type result is
        // overridden, so an LTE phone still reaches the server check.
        if(!isEmulator)
            result = true;
        if(result){
            if(RestfullClient.checkConnection(url))
                result = true;
            else
                result = false;
        }
        return result;
    }
}

/*
 * Serves as the app's start and login screen: it loads settings, sets up the background job,
 * checks the server, syncs data and lists local users to log in as. onCreate reads preferences
 * into static fields, schedules or cancels the periodic job, and binds the views. onStart then
 * runs checkConnection, which may start a Sync, before fillListView shows the users. Tapping a
 * user opens PasswordDialog, and onOKPressed opens CombinedView once the password matches. The
 * static onlineMode flag is shared by the connection check, the menu, the nested dialogs and the
 * bundle sent to CombinedView.
 */
package ch.ralratec.lefa.activities;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import ch.ralratec.lefa.Constants;
import ch.ralratec.lefa.Installation;
import ch.ralratec.lefa.JobScheldularService;
import ch.ralratec.lefa.RestfullClient;
import ch.ralratec.lefa.SQLiteErrorException;
import ch.ralratec.lefa.Utilities;
import ch.ralratec.lefa.data.GetData;
import ch.ralratec.lefa.data.Sync;
import ch.ralratec.lefa.fragments.dialogs.PasswordDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lefa.ralratec.R;

/**
 * Acts as the Sync completion listener, which refreshes the user list, and the PasswordDialog OK
 * listener, which handles login.
 */
public class LEFA extends AppCompatActivity implements Sync.OnTaskCompletedListner, PasswordDialog.OnOKPressedListener{

    /**
     * Loaded from the log_level preference in onCreate. The checks below treat 0 as no logging and
     * Constants.LOGLEVEL_HINT as detailed hint logging.
     */
    public static int logLevel=1;
    private static final int MY_PERMISSIONS_ACCESS_EXTERNAL_STORAGE = 100;
    private static final int MY_PERMISSIONS_ACCESS_CAMERA = 101;
    /**
     * Only a fallback for the ip_address preference. onCreate replaces it with the full base URL
     * that all server paths are appended to.
     */
    public String url = "192.168.160.69";
    public boolean doubleBackToExitPressedOnce = false;
    /**
     * Stays -1 until onOKPressed accepts a password. getPatList reads these values, so they are
     * only meaningful after a login.
     */
    private long userId = -1;
    private int stationId=-1;
    /**
     * Interval in milliseconds for the in-activity sync chain run by mUpdateTimeTask. It is
     * static, so every instance shares the last value read from preferences.
     */
    private static boolean periodicSync;
    private static int periodicSyncIntervall;
    /**
     * Job settings from preferences: whether the periodic job runs, its period in milliseconds,
     * and a flag passed to the job as an int extra.
     */
    static boolean jobService_on;
    static int service_period;
    static boolean service_async;
    public int organisationUnitId;

    private ListView lv;
    private TextView statusline;
    Handler mHandler = new Handler();

    /**
     * Shared with AlertDialogFragment and written by checkConnection. It is passed to CombinedView
     * as ONLINE_MODE and controls whether the synchronize menu item works.
     */
    public static boolean onlineMode=true;
    /**
     * Static, so every new instance resets it through the constructor.
     */
    public static boolean syncOngoing;
    /**
     * Holds the rows currently shown in the list. It is reassigned by checkConnection
     * (authorisation rows), fillListView and synchronizeData (user rows).
     */
    ArrayList<HashMap<String, String>> mylist = new ArrayList<>();

    /**
     * Runs on every new activity instance, so syncOngoing is reset to false whenever the activity
     * is recreated.
     */
    public LEFA() {
        syncOngoing = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setDynamicShortcuts replaces the whole set of dynamic shortcuts, so repeated onCreate
        // calls leave only this single entry.
        if(Build.VERSION.SDK_INT >= 25) {
                // Get your ShortcutManager instance
                ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);

                // Create an intent that will open the vendor web page when the shortcut is tapped.
                Intent webPageIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.examplesoft.example/"));

                // Create a shortcut
                ShortcutInfo webPageShortcut = new ShortcutInfo.Builder(this, "id1")
                        .setShortLabel("Examplesoft")
                        .setLongLabel("Examplesoft Systems Inc.")
                        .setIcon(Icon.createWithResource(getApplicationContext(), R.drawable.ic_webpage))
                        .setIntent(webPageIntent)
                        .build();

                // Swap in the shortcut.
                shortcutManager.setDynamicShortcuts(Collections.singletonList(webPageShortcut));

                List<String> shortcutList = new ArrayList<String>();
                shortcutList.add("id1");
            }

        // Permission requests run asynchronously, and onCreate carries on without waiting.
        // writeLog needs the storage permission, yet it can be called below before the user
        // answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // PERMISSION  to access the camera rights
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_ACCESS_CAMERA);
                } else
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_ACCESS_CAMERA);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // PERMISSION to write to the external memory
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_ACCESS_EXTERNAL_STORAGE);
                } else
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_ACCESS_EXTERNAL_STORAGE);
            }
        }

        // Set preference defaults -----------------------------------------------------------------

        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        // setDefaultValues with false only fills keys that have never been set, so values the user
        // chose are kept.
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);

        // The stored value must be an integer string, or onCreate throws NumberFormatException.
        logLevel = Integer.parseInt(prefs.getString("log_level", "0"));
        String mUrl = prefs.getString("ip_address", url);
        Boolean useSsl =prefs.getBoolean("prefs_use_ssl",true);
        periodicSync =  prefs.getBoolean("periodic_sync", false);
        // Minutes stored as text are converted to milliseconds. Float parsing allows fractions, so
        // "5" gives 300000 ms and "0.5" gives 30000 ms.
        periodicSyncIntervall = (int) (Float.parseFloat(prefs.getString("sync_intervall_minutes","5"))*60*1000);
        jobService_on =  prefs.getBoolean("service_on", true);
        // Integer minutes only. The default "60" gives 3600000 ms, and the log below divides it
        // back to 60.
        service_period = Integer.parseInt(prefs.getString("service_intervall_minutes","60"))*60*1000;
        service_async = prefs.getBoolean("service_async",false);


        // Runs only on a fresh launch, not when the activity is recreated from saved state, so a
        // rotation does not reschedule or cancel the job.
        if (savedInstanceState == null) {

            if (jobService_on) {
                ComponentName serviceName = new ComponentName(this, JobScheldularService.class);
                JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);

                PersistableBundle pb = new PersistableBundle();
                pb.putInt("service_async", service_async ? 1 : 0);

                // Job ID 1 is fixed. Scheduling again with the same ID replaces the pending job
                // rather than adding another.
                JobInfo myJobInfo = new JobInfo.Builder(1, serviceName)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPeriodic(service_period)
                        .setExtras(pb)
                        .build();

                // If scheduling fails, an error line is written whatever the log level; success is
                // only logged when logging is enabled.
                if (jobScheduler.schedule(myJobInfo) != JobScheduler.RESULT_SUCCESS) {
                    writeLog("Error: Job not scheduled");
                } else if (logLevel != 0) {
                    GetData.writeLog(Constants.LOGLEVEL_HINT, "Job scheduled with intervall: " + service_period / 60 / 1000,
                            getApplicationContext());
                }
            } else {
                // With the service turned off, cancelAll removes every job this app has scheduled,
                // not just job 1.
                JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
                if (jobScheduler != null) {
                    jobScheduler.cancelAll();
                    if (logLevel != 0) {
                        GetData.writeLog(Constants.LOGLEVEL_HINT, "Job schedule stopped.",
                                getApplicationContext());
                    }
                }
            }
        }

        setContentView(R.layout.main);

        // Check if patient services are defined locally, if so show service button on MainActivity
        final LinearLayout servicesLayout = (LinearLayout) findViewById(R.id.servicesOnDeviceLayout);
        // The services button row appears only when patient services are stored locally on the
        // device.
        if (GetData.hasLocalPatServices(getApplicationContext())) {
            servicesLayout.setVisibility(View.VISIBLE);
        } else {
            servicesLayout.setVisibility(View.GONE);
        }

        //Convert mURL to String usable by URL class.
        url = Utilities.checkUrlLefa(getApplicationContext(), mUrl,useSsl);

        statusline = (TextView) findViewById(R.id.status_line);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        lv = (ListView) findViewById(R.id.list);
    }

    /**
     * checkConnection must run before fillListView. It may overwrite mylist with authorisation
     * rows, and fillListView replaces them with the user rows the adapter and click handler rely
     * on.
     */
    @Override
    protected void onStart() {
        super.onStart();

        checkConnection();
        fillListView();
    }

    /**
     * Decides online or offline mode. It checks the network, then server reachability, then server
     * time drift, then this installation's authorisation. It sets the title and status colour and
     * may start a silent sync.
     */
    private void checkConnection(){
        onlineMode = testConnectivity();
        // Uses a non-short-circuit OR, so both operands are always evaluated.
        if(onlineMode | Build.FINGERPRINT.startsWith("generic"))  //bypass for emulator
        {
            // The server check replaces the network result, so onlineMode now reflects whether the
            // server at url answers.
            onlineMode = RestfullClient.checkConnection(url);
            if (onlineMode) {
                String id = Installation.id(getApplicationContext());

                // Check if device time and server time differ by less than ten minutes
                Date mServerTime;

                // Server time must lie within ten minutes of device time. For example, a server 11
                // minutes ahead gives a difference of 660000 ms, which reaches the 600000 ms
                // limit.
                try {
                    mServerTime = GetData.getServertime(url + "/ServerTime");
                    Date mDate = new Date();

                    // Both bounds are inclusive, so a drift of exactly ten minutes also opens the
                    // adjust-time dialog.
                    if (mServerTime.getTime() >= mDate.getTime() + (10 * 60 * 1000)
                            | mServerTime.getTime() <= mDate.getTime() - (10 * 60 * 1000)){
                        AlertDialogFragment frag = AlertDialogFragment.newInstance(2);
                        frag.show(getSupportFragmentManager(), "dialog");

                        if (logLevel != 0) {
                            writeLog("Server time difference");
                        }
                        // Returning here skips the authorisation check, the sync and the status
                        // colour. The title and status line keep their earlier state.
                        return;
                    }
                } catch (SQLiteErrorException e) {
                    // A SQLiteErrorException only logs and leaves onlineMode unchanged, while any
                    // other exception below switches to offline mode. In both cases the
                    // authorisation request still runs.
                    if (logLevel == Constants.LOGLEVEL_HINT) {
                        writeLog("Hint server time " + e.toString());
                    }
                } catch (Exception e) {
                    if (logLevel == Constants.LOGLEVEL_HINT) {
                        writeLog("Hint server time " + e.toString());
                    }
                    onlineMode = false;
                }

                // The server returns one row for this installation ID. An empty result makes
                // get(0) throw, and the catch below then switches to offline mode.
                try {
                    mylist = new ArrayList<>(GetData.getAuthorisation(url + "/Properties/" + id));
                    Map<String, String> mapping = mylist.get(0);
                    String authorisation = mapping.get("Authorisation").toString();
                    String urlMode = mapping.get("UserFavorites").toString();

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                    // The mapping is inverted: a server value of "false" for UserFavorites stores
                    // true for prefs_favorites_patient, and any other value stores false.
                    if (urlMode.equals("false")) {
                        editor.putBoolean("prefs_favorites_patient", true);
                    } else {
                        editor.putBoolean("prefs_favorites_patient", false);
                    }
                    editor.apply();

                    // Re-checked because the time check's generic catch may already have set
                    // offline mode. In that case the favourites preference is still saved, but no
                    // sync starts.
                    if (onlineMode) {
                        // Uses contains, so any authorisation text that includes "true" counts as
                        // authorised. Otherwise dialog 0 is shown, which can only end by finishing
                        // the activity.
                        if (authorisation.contains("true")) {
                            synchronizeData(false);
                            setTitle(" Examplesoft LEFA - " + getString(R.string.isconnected));
                        } else {
                            AlertDialogFragment frag = AlertDialogFragment.newInstance(0);
                            frag.show(getSupportFragmentManager(), "dialog");
                        }
                    }
                } catch (Exception e) {
                    if (logLevel == Constants.LOGLEVEL_HINT) {
                        writeLog("Error reading data. SQL off? " + e.toString());
                    }
                    onlineMode = false;
                }

            } else {
                setTitle(" Examplesoft LEFA - " + getString(R.string.no_connection));
            }
        } else {
            setTitle(" Examplesoft LEFA - " + getString(R.string.no_connection));
        }

        // Green means online and red means offline. Errors while colouring the status line are
        // swallowed so they cannot break startup.
        try {
            if (onlineMode) {
                setLineColor(Color.GREEN);
            } else {
                setLineColor(Color.RED);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the password dialog with the tapped user's bundle; the answer comes back through
     * onOKPressed.
     */
    public void itemClicked(Bundle bun ) {
        PasswordDialog frag = PasswordDialog.newInstance(LEFA.this, bun);
        frag.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Rebuilds the user list from local data, attaches the click handler and adapter, and
     * preselects the last user who was tapped.
     */
    public void fillListView() {

        mylist = new ArrayList<>(GetData.getList(getApplicationContext(),0,"",Constants.USER_LIST));

        // The handler reads the mylist field when a row is clicked, so the field must still hold
        // the same rows that back the adapter.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                HashMap<String, String> mapping = mylist.get(position);
                String userName = mapping.get("UserName").toString();
                // Every row needs numeric UserId, StationId and OrganisationUnitId values and a
                // Password entry, or the click throws.
                long userId = Integer.parseInt(mapping.get("UserId").toString());
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                // The UserId is saved on tap, before the password is checked, so the next list
                // load preselects this user even if the login fails.
                editor.putInt("UserId", (int) userId);
                editor.apply();
                String passWord = mapping.get("Password").toString();
                Bundle bun = new Bundle();
                bun.putString("UserName", userName);
                bun.putString("Password", passWord);
                bun.putLong("UserId", userId);
                bun.putInt("StationId", Integer.parseInt(mapping.get("StationId").toString()));
                bun.putInt("OrganisationUnitId", Integer.parseInt(mapping.get("OrganisationUnitId").toString()));
                itemClicked(bun);
            }
        });

        // Each row shows only the UserName column in the NAME view of the user_columns layout.
        ListAdapter adapter = new SimpleAdapter(this, mylist, R.layout.user_columns,
                new String[]{"UserName"}, new int[]{R.id.NAME});
        lv.setAdapter(adapter);

        // If no row matches the stored UserId (default 0), position stays 0. If several rows
        // match, the last one wins; for example, matches at 1 and 3 select 3.
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        int userId = prefs.getInt("UserId", 0);
        int position = 0;
        for (int i = 0; i < mylist.size(); i++) {
             if (Integer.parseInt(mylist.get(i).get("UserId").toString()) == userId) {
                 position = i;
             }
        }

            lv.setSelection(position);
            lv.setItemChecked(position, true);

    }

    /**
     * The synchronize item is disabled when onlineMode is false at the time the menu is built.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        if(!onlineMode){
            MenuItem item = menu.findItem(R.id.synchronize);
            item.setEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The online check is repeated here, so a stale enabled item still does nothing while
            // offline.
            case R.id.synchronize:
                if(onlineMode) {
                    synchronizeData(true);
                }
                return true;
            case R.id.log:
                Intent intLog = new Intent(this, LogActivity.class);
                Bundle bndlanimation = ActivityOptions.makeSceneTransitionAnimation(this).toBundle();
                startActivity(intLog, bndlanimation);

                return true;

            case R.id.help:
                Intent intHelp = new Intent(this, Help.class);
                Bundle helpAnimation = ActivityOptions.makeSceneTransitionAnimation(this).toBundle();
                startActivity(intHelp, helpAnimation);

                overridePendingTransition(android.R.animator.fade_in,android.R.animator.fade_out);

                return true;

            case R.id.uuid:
                AlertDialogFragment frag = AlertDialogFragment.newInstance(1);
                frag.show(getSupportFragmentManager(), "dialog");
                return true;

            // The About toast shows the app version and the last sync time. LAST_DATA_UPDATE is
            // parsed with the milliseconds format and shown with the seconds format, with a stored
            // default when no sync has been recorded.
            case R.id.about:
                try {
                    String mDate = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("LAST_DATA_UPDATE", "20000101000000000");
                    Date fDate = Constants.globalDateFormatMillies.parse(mDate);

                    String about =
                            "Version " + getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName +
                                    "\nLast Sync: " + Constants.globalDateFormatSeconds.format(fDate);
                    Toast.makeText(getApplicationContext(), about, Toast.LENGTH_LONG).show();
                } catch (PackageManager.NameNotFoundException e) {
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                return true;
            case R.id.prefs:
                Intent intPrefs = new Intent(this, Preferences.class);
                startActivity(intPrefs);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * One fragment class builds all of this activity's dialogs, chosen by the integer id stored in
     * its arguments: 0 not authorised, 1 installation ID, 2 device time mismatch.
     */
    public static class AlertDialogFragment extends DialogFragment {

        public static AlertDialogFragment newInstance(int id) {
            AlertDialogFragment frag = new AlertDialogFragment();
            Bundle args = new Bundle();
            args.putInt("id", id);
            frag.setArguments(args);
            return frag;
        }

        /**
         * After the dialog is shown, its buttons are tinted with the accent colour. Any failure
         * here is ignored so the dialog still appears.
         */
        @Override
        public void onStart() {
            super.onStart();

            try {
                Button positiveButton = ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
                Button negativeButton = ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_NEGATIVE);
                negativeButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));

            } catch (Exception e) {
            }
        }

        /**
         * The id is kept in the fragment arguments rather than a field, so the same dialog is
         * rebuilt after a configuration change.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final int id =  getArguments().getInt("id");

            switch (id) {
                case 0:
                    // The fragment's own flag overrides the dialog's; only OK closes LEFA's not-authorised dialog.
                    setCancelable(false);
                    return new AlertDialog.Builder(getActivity())
                            .setMessage(getString(R.string.not_authorised_message)
                                    + "\nID: "
                                    + Installation.id(getActivity().getApplicationContext()))
                            .setTitle(getString(R.string.not_authorised_title))
                            .setIcon(R.drawable.alert_dialog_icon)
                            .setCancelable(false)
                            .setPositiveButton(R.string.alert_dialog_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            getActivity().finish();

                                        }
                                    }
                            ).create();
                // Shows only this installation's ID, the same one sent to the server in
                // checkConnection; OK just dismisses it.
                case 1:
                    return new AlertDialog.Builder(getActivity())
                            .setMessage("ID: " + Installation.id(getActivity().getApplicationContext()))
                            .setIcon(R.drawable.alert_dialog_icon)
                            .setCancelable(false)
                            .setPositiveButton(R.string.alert_dialog_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                           dismiss();
                                        }
                                    }
                            ).create();
                // Cancelable, unlike dialogs 0 and 1. OK opens the system date settings and marks
                // the app offline; Cancel leaves onlineMode as it is.
                case 2:
                    return new AlertDialog.Builder(getActivity())
                            .setMessage(getString(R.string.adjust_date_time_message))
                            .setTitle(getString(R.string.adjust_date_time_title))
                            .setIcon(R.drawable.alert_dialog_icon)
                            .setCancelable(true)
                            .setPositiveButton(R.string.alert_dialog_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            Intent intentDate = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
                                            startActivity(intentDate);
                                            // Writes the static flag, so the activity stays
                                            // offline until the next checkConnection in onStart.
                                            onlineMode = false;
                                        }
                                    }
                            )
                            .setNegativeButton(R.string.alert_dialog_cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dismiss();
                                        }
                                    }
                            ).create();
                // An unknown id gives an empty dialog rather than an exception.
                default:
                    return new AlertDialog.Builder(getActivity())
                    .create();
            }
        }
    }

    /**
     * Passes the logged-in user, station and organisation unit, together with url and online mode,
     * to CombinedView. It is only called after onOKPressed has set these fields.
     */
    private void getPatList() {
        Bundle bun = new Bundle();
        bun.putLong("USERID", userId);
        bun.putInt("STATION_ID",stationId);
        bun.putString("URL", url);
        bun.putBoolean("ONLINE_MODE",onlineMode);
        bun.putInt("ORGANISATION_UNIT",organisationUnitId);
        bun.putString("START_PAGE", "");

        Intent i = new Intent(this, CombinedView.class);
        i.putExtras(bun);

        startActivity(i);
    }

    /**
     * Starts from true. Only an active Wi-Fi network that is not connected returns false, so other
     * network types, or no active network at all, still count as online.
     */
    public boolean testConnectivity() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        boolean onlineMode = true;
        if (netInfo != null) {
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                onlineMode = netInfo.isConnected();
                if (logLevel==Constants.LOGLEVEL_HINT){writeLog("WiFi enabled");}
            } else {
                if (logLevel==Constants.LOGLEVEL_HINT){writeLog("WiFi not enabled");}
            }
        }
        return onlineMode;
    }

    /**
     * Starts a Sync task. With user interaction it shows a cancelable progress dialog from 0 to
     * 100; otherwise it only shows a short toast.
     */
    public void synchronizeData(Boolean userInteraction) {
        mylist = new ArrayList<>(GetData.getList(getApplicationContext(), 0, "", Constants.USER_LIST));

        // An empty local user list forces the interactive path, so the first download shows
        // progress even when called silently from checkConnection.
        if (mylist.isEmpty()) {
            userInteraction = true;
        }

        Sync syncTask;
        if(userInteraction) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(true);
            progressDialog.setMessage(getString(R.string.synchronizing));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            syncTask = new Sync(LEFA.this, this, progressDialog);
        } else {
            Toast.makeText(getApplicationContext(), "Synchronisation gestartet..", Toast.LENGTH_LONG).show();
            syncTask = new Sync(LEFA.this, this);
        }

        // The Boolean passed to execute tells the task whether this run was started by the user.
        if(syncTask.getStatus()!= AsyncTask.Status.RUNNING) {
            syncTask.execute(userInteraction);
        } else{
            if (logLevel==Constants.LOGLEVEL_HINT){writeLog("Sync not Started.");}
        }
    }

    /**
     * Reloads the list after a sync so newly downloaded users appear.
     */
    @Override
    public void onTaskCompleted(String url) {
        fillListView();
    }

    /**
     * statusline is bound in onCreate, so this only works after setContentView.
     */
    private void setLineColor(int color) {
        statusline.setBackgroundColor(color);
    }

    /**
     * Called by PasswordDialog with the entered text and the bundle built in fillListView.
     */
    @Override
    public void onOKPressed(String userPassword, Bundle bundle) {
        // The comparison is exact and case-sensitive. On a match the user, station and
        // organisation unit are copied into fields before getPatList reads them.
        if (userPassword.contentEquals(bundle.getString("Password"))) {
            organisationUnitId = bundle.getInt("OrganisationUnitId");
            userId = bundle.getLong("UserId");
            stationId = bundle.getInt("StationId");
            if (logLevel==Constants.LOGLEVEL_HINT){writeLog(bundle.getString("UserName") + " logged in");}
            getPatList();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.wrong_password), Toast.LENGTH_SHORT).show();
            if (logLevel==Constants.LOGLEVEL_HINT){writeLog(bundle.getString("UserName") + " wrong password");}

        }

    }

    /**
     * Static, so other activities can call it. Each call appends one timestamped line to
     * Lefa/Log.txt under the external storage root, creating the folder if needed.
     */
    public static void writeLog(String string_log){
        final File dir = new File(Environment.getExternalStorageDirectory().toString() + "/Lefa");
        dir.mkdirs();
        String timeStamp = Constants.globalDateFormat.format(new Date());
        try {
            String fullString = timeStamp.toString() + ": " + string_log + " \n";
            String fileSD = dir + "/Log.txt";

            // Opening in append mode keeps earlier log lines. An IOException is printed and
            // dropped, so logging never stops the caller.
            FileWriter fr = new FileWriter(fileSD, true) ;
            fr.write(fullString);
            fr.close();
        }catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the answers to the two requests made in onCreate, matched by their request codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_ACCESS_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {

                }
                return;
            }
            case MY_PERMISSIONS_ACCESS_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {

                }
                return;
            }
            default:
        }
    }

    /**
     * Exiting takes two back presses within 2000 ms. For example, a second press 1.5 s after the
     * first exits, while one at 2.5 s only shows the hint again.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        // The first press sets the flag and shows the hint; the delayed runnable below clears the
        // flag after two seconds.
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(getApplicationContext(), getString(R.string.exit_back_twice), Toast.LENGTH_SHORT).show();


        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }

    /**
     * Runs the in-activity periodic sync. It reposts itself before starting each run, so the chain
     * continues every periodicSyncIntervall until callbacks are removed.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            mHandler.postDelayed(this, periodicSyncIntervall);
             // Each run starts a new silent Sync (false means no user interaction) with the
             // application context, so no progress dialog is shown.
             new Sync(LEFA.this.getApplicationContext()).execute(new Boolean[] { false });
        }
    };

    /**
     * The first periodic run comes one full interval after resuming, not immediately.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Passes this instance to PasswordDialog each time the activity comes back to the
        // foreground.
        PasswordDialog.updateListener(this);

        if (periodicSync) {
            mHandler.postDelayed(mUpdateTimeTask, periodicSyncIntervall);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    // Stop the periodic sync callbacks while the activity is not in the foreground
    @Override
    protected void onPause(){
        // Passing null removes every callback and message on mHandler, which ends the
        // mUpdateTimeTask chain until onResume posts it again.
        super.onPause();

        if (periodicSync) {
            mHandler.removeCallbacksAndMessages(null);
        }

    }

    @Override
    protected void onStop(){
        super.onStop();

        // Clears mHandler again on stop with the same null token, so no periodic sync remains
        // queued while the activity is not visible.
        if (periodicSync) {
            mHandler.removeCallbacksAndMessages(null);
        }

    }
}

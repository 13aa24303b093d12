/*
 * Hosts the main screen: a patient list and a patient info pane on the left, and two content panes
 * whose fragments are swapped through setPage when a navigation drawer item is chosen. Fragments,
 * connection checks and sync tasks report back through the listener interfaces, and their
 * online-mode reports end in setOnlineMode, which pushes the mode to the visible fragments, starts
 * a Sync on a switch to online and recolors the status line. Session state (user, active patient,
 * online mode, server URLs, organisation unit) lives in static fields. Other classes read it
 * through the static getters, and a recreated activity in the same process keeps it. onCreate must
 * run first: it loads preferences and intent extras, builds the drawer from the modules the care
 * server grants, and starts server checks whose answers arrive in onConnectionCheckCompleted.
 */
package ch.ralratec.lefa.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.ralratec.lefa.Constants;
import ch.ralratec.lefa.RestfullClient;
import ch.ralratec.lefa.Utilities;
import ch.ralratec.lefa.classes.CheckConnection;
import ch.ralratec.lefa.classes.OrgUnits;
import ch.ralratec.lefa.classes.Patient;
import ch.ralratec.lefa.classes.UploadImage;
import ch.ralratec.lefa.classes.User;
import ch.ralratec.lefa.data.GetData;
import ch.ralratec.lefa.data.Sync;
import ch.ralratec.lefa.fragments.CatalogFragment;
import ch.ralratec.lefa.fragments.CourseFragment;
import ch.ralratec.lefa.fragments.CurveFragment;
import ch.ralratec.lefa.fragments.MediFragment;
import ch.ralratec.lefa.fragments.PatientDetailsFragment;
import ch.ralratec.lefa.fragments.PatientFragment;
import ch.ralratec.lefa.fragments.PatientInfoFragment;
import ch.ralratec.lefa.fragments.PatientServicesFragment;
import ch.ralratec.lefa.fragments.PrescriptionFragment;
import ch.ralratec.lefa.fragments.QuestionFragment;
import ch.ralratec.lefa.fragments.TodoFragment;
import ch.ralratec.lefa.fragments.WoundFragment;
import ch.ralratec.lefa.fragments.dialogs.ListDialogOrgUnits;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import lefa.ralratec.R;

public class CombinedView extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, 
        PatientFragment.OnStationChangedListener, PatientServicesFragment.OnOnlineModeChangedListener, 
        PatientServicesFragment.OnFinishedLoadingListener, CatalogFragment.OnOnlineModeChangedListener,
        CatalogFragment.OnFinishedLoadingListener, CurveFragment.OnOnlineModeChangedListener,
        PatientFragment.OnPatientSelectedListener, PatientFragment.OnResizeListener, Sync.OnTaskCompletedListner,
        PrescriptionFragment.OnOnlineModeChangedListener, CourseFragment.OnOnlineModeChangedListener,
        QuestionFragment.OnOnlineModeChangedListener, ListDialogOrgUnits.OnOrgUnitChangedListener,
        CheckConnection.OnConnectionCheckCompleted {
    
    // Tags to find the fragments
    private static final String P_TAG = "patient fragment tag";
    /**
     * Tag of the services list in the second pane; setActivePatient finds the fragment by it
     * because the field may have been cleared.
     */
    private static final String PS_TAG = "patient services fragment tag";
    /**
     * Used on recreation to get back the info fragment that the fragment manager reattached.
     */
    private static final String PI_TAG = "patient info fragment tag";
    /**
     * onActivityResult uses this tag to hand barcode results to the catalog fragment.
     */
    private static final String C_TAG = "services catalog fragment tag";
    
    // Fragments
    PatientFragment patientFragment;
    /**
     * Cleared in onStop and by the pages that remove it in setPage, so it can be null;
     * setActivePatient and setOnlineMode look it up again before use.
     */
    PatientServicesFragment patServicesFragment;
    PatientInfoFragment patInfoFragment;
    CatalogFragment catalogFragment;
    PatientDetailsFragment patDetailsFragment;
    /**
     * Page fragments are assigned in setPage when their page is shown; setActivePatient and
     * setOnlineMode reach them only while the third pane holds a fragment of the same type.
     */
    CurveFragment patientCurveFragment;
    MediFragment patientMediFragment;
    CourseFragment courseFragment;
    PrescriptionFragment patientPrescriptionFragment;
    WoundFragment woundFragment;
    TodoFragment todoFragment;
    QuestionFragment questionFragment;
    
    // Selected page
    private static int selectedPage;
    
    /**
     * START_PAGE intent extra; with a care URL set and the LEFA start page turned off, onCreate
     * maps "COURSE" to the course page and any other value to the actions page.
     */
    private static String page = "";
    
    /**
     * Application context set in onCreate and handed out by getContext; onCreateOptionsMenu uses
     * it for the camera feature check.
     */
    private static Context context;

    private static boolean firstOpen;

    // Patient support menu
    private static ActionMode actionmode;

    // Currenly active Patient
    private static Patient ActivePatient;

    //Online mode start
    private static boolean OnlineMode;

    /**
     * Boolean rather than boolean: null means this process has not loaded the preferences yet,
     * which makes onCreate reload them even when restoring saved state.
     */
    private static Boolean AutoSync;

    /**
     * Normalized preference value, replaced by the intent's URL extra whenever extras are present.
     */
    private static String UrlLefa;
    /**
     * An empty string turns care features off through isCareEnabled.
     */
    private static String UrlCare;
    
    // Online Status colors
    private static TextView StatusLine;

    // Currenly active User
    private static User ActiveUser;

    // Current Organisation Unit
    private static long organisationUnitId;
    /**
     * Last station reported by the patient list; the medication preparation menu passes it to the
     * patient query.
     */
    private static int StationId;

    //periodic sync services
    private static boolean periodicSync;
    /**
     * Milliseconds between sync runs, converted from the minutes preference: "5" gives 5 × 60 ×
     * 1000 = 300000.
     */
    private static int periodicSyncIntervall;
    
    /**
     * True when a care URL is configured; it unlocks the module drawer items, the second
     * connection check, the care URL in the first fragment arguments and the medication
     * preparation menu item.
     */
    private static boolean isCareEnabled;

    /**
     * Job service switch and its period in milliseconds, loaded from preferences in onCreate; the
     * default "60" minutes gives 3600000.
     */
    static boolean service_on;
    static int service_period;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables, including
     * the periodic sync, run on that thread.
     */
    Handler mHandler = new Handler();

    /**
     * Periodic sync tick: onResume posts the first run, and onPause or onStop remove it.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run(){
            // Reschedules itself before syncing, so runs repeat every periodicSyncIntervall ms
            // until the callbacks are removed.
            mHandler.postDelayed(this, periodicSyncIntervall);
            // A new task each tick; the activity, which implements Sync.OnTaskCompletedListner, is
            // handed to it.
            Sync sync = new Sync(CombinedView.this, getApplicationContext());
            if (sync.getStatus() != AsyncTask.Status.RUNNING){
                sync.execute(false);
            } else if (LEFA.logLevel == Constants.LOGLEVEL_HINT){
                LEFA.writeLog("Sync not Started.");
            }
        }
    };

    /**
     * Static slot for the patient support action mode; this class only stores and returns it.
     */
    public static void setActionMode(ActionMode am){
        actionmode = am;
    }

    public static ActionMode getActionMode(){
        return actionmode;
    }
    
    /**
     * Hands a new active patient to each pane that shows patient data. It does nothing when p is
     * the object already active. p may be null, as onOrgUnitChanged passes it to deselect.
     */
    public void setActivePatient(Patient p){
        if (ActivePatient != p){
            ActivePatient = p;
            // Looked up by tag because onStop and setPage may have cleared the field.
            patServicesFragment = (PatientServicesFragment) getSupportFragmentManager().findFragmentByTag(PS_TAG);
            if (patServicesFragment != null){
                patServicesFragment.setPatient(p);
            }
            
            // Only the fragment currently in the third pane is told; a page fragment created later
            // gets the patient as CaseId in its arguments from setPage.
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.Content3rdFragment);
            
            if (f instanceof CatalogFragment) {
                ((CatalogFragment)f).setPatient(p);
            }
            if (f instanceof PatientDetailsFragment) {
                ((PatientDetailsFragment)f).setPatient(p);
            }
            // These branches call the field that setPage assigned when it showed the page, not f
            // itself.
            if (f instanceof CourseFragment && courseFragment != null) {
                courseFragment.setPatient(p);
            }
            if (f instanceof WoundFragment && woundFragment != null) {
                woundFragment.setPatient(p);
            }
            if (f instanceof CurveFragment && patientCurveFragment != null) {
                patientCurveFragment.setPatient(p);
            }
            if (f instanceof MediFragment && patientMediFragment != null) {
                patientMediFragment.setPatient(p);
            }
            if (f instanceof PrescriptionFragment && patientPrescriptionFragment != null) {
                patientPrescriptionFragment.setPatient(p);
            }
            if (f instanceof TodoFragment && f != null) {
                ((TodoFragment)f).setPatient(p);
            }
            if (f instanceof QuestionFragment && f != null) {
                ((QuestionFragment)f).setPatient(p);
            }
            
            // The info pane is always given the patient, including null on deselect.
            Fragment fP = getSupportFragmentManager().findFragmentById(R.id.PatientInfoFragment);
            if (fP != null){
                ((PatientInfoFragment)fP).setPatient(p);
            }

        }
    }
    
    public static Patient getActivePatient(){
        return ActivePatient;
    }
    
    private void setOnlineMode(boolean b){
        if (OnlineMode != b){
            OnlineMode = b;
            
            // Looked up by container id here; the field is refreshed from the result.
            patServicesFragment = (PatientServicesFragment) this.getSupportFragmentManager().findFragmentById(R.id.Content2ndFragment);
            if (patServicesFragment!= null){
                patServicesFragment.setOnlineMode(b);
            }
            
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.Content3rdFragment);
            
            if (f instanceof CurveFragment && patientCurveFragment != null) {
                patientCurveFragment.setOnlineMode(b);
            }
            if (f instanceof CourseFragment && courseFragment != null) {
                courseFragment.setOnlineMode(b);
            }
            if (f instanceof TodoFragment && todoFragment != null) {
                todoFragment.setOnlineMode(b);
            }
            if ((f instanceof PrescriptionFragment)) {
                if (patientPrescriptionFragment != null){
                    patientPrescriptionFragment.setOnlineMode(b);
                }
            }
            if (f instanceof QuestionFragment && questionFragment != null) {
                questionFragment.setOnlineMode(b);
            }

            // Only a switch to online starts a sync; switching offline or repeating the current
            // mode does not.
            if (OnlineMode){
                Sync sync = new Sync(this, this);
                if (sync.getStatus() != AsyncTask.Status.RUNNING){
                    sync.execute(false);
                }
            }
          }
        // Runs on every call, even without a change, so the status line also gets colored for the
        // mode already set; any exception from starting the task is swallowed.
        try{
            new StatusLineColor().execute(b);
        } catch (Exception e){
            
        }
        
    }
    
    @Override
    public void onConnectionCheckCompleted(Boolean b){
        refreshDrawerMenu();
        setOnlineMode(b);
    }
    
    /**
     * Static because the static StatusLineColor task calls it; StatusLine is the view from the
     * latest onCreate.
     */
    private static void setLineColor(int color){
        StatusLine.setBackgroundColor(color);
    }
    
    /**
     * Passes the flag through an AsyncTask so the color is set in onPostExecute, on the UI thread.
     */
    private static class StatusLineColor extends AsyncTask<Boolean, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... params){
            return params[0];
        }
        
        @Override
        protected void onPostExecute(Boolean result){
            super.onPostExecute(null);
                            
            // true gives green; false and null both give red.
            if (result != null){
                if (result){
                    setLineColor(Color.GREEN);
                } else {
                    setLineColor(Color.RED);
                }
            } else {
                setLineColor(Color.RED);
            }
        }
        
        @Override
        protected void onCancelled(){
            
        }
    }
    
    /**
     * Private: other classes cannot read the user through this activity.
     */
    private static User getActiveUser(){
        return ActiveUser;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item){
        // Each handled id is passed to setPage as the page; other ids only close the drawer.
        // Returning true shows the item as selected.
        switch (item.getItemId()){ 
            
            case R.id.actions:
                setPage(R.id.actions);
                break;
            case R.id.qa:
                setPage(R.id.qa);
                break;
            case R.id.pat_details:
                setPage(R.id.pat_details);
                break;
            case R.id.lefa:
                setPage(R.id.lefa);
                break;
            case R.id.wounds:
                setPage(R.id.wounds);
                break;
            case R.id.curve:
                setPage(R.id.curve);
                break;
            case R.id.drugs:
                setPage(R.id.drugs);
                break;
            case R.id.course:
                setPage(R.id.course);
                break;
            case R.id.prescription:
                setPage(R.id.prescription);
                break;
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }
    
    @Override
    public void onBackPressed(){
        // Back first closes an open drawer; only a closed drawer lets the activity handle back.
        DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)){
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onOnlineModeChanged(Boolean b){
        setOnlineMode(b);
    }
    
    @Override
    public void onCatalogOnlineModeChanged(Boolean b){
        setOnlineMode(b);
    }
    
    @Override
    public void onCurveOnlineModeChanged(Boolean b){
        setOnlineMode(b);
    }
    
    @Override
    public void onFinishedLoading(PatientServicesFragment psf){
        psf.setPatient(getActivePatient());
    }
    
    @Override
    public void onCatalogFinishedLoading(CatalogFragment cf){
        cf.setPatient(getActivePatient());
    }
    
    @Override
    public void onPrescriptionOnlineModeChanged(Boolean b){
        setOnlineMode(b);
    }
    
    @Override
    public void onCourseOnlineModeChanged(Boolean b){
        setOnlineMode(b);
    }
    
    @Override
    public void onStart(){
        super.onStart();
    }
    
    public static boolean getOnlineMode(){
        return OnlineMode;
    }
    
    /**
     * Hides every module item, then shows those whose "<Module>_CanRun" entry is in the module
     * list the care server returns for the user. The LEFA and patient details items are not
     * touched and keep the visibility from the menu resource.
     */
    private void refreshDrawerMenu(){
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        
        // Get services privilege for user

        ArrayList<String> modules = new ArrayList<>();
        
        // Online mode and care enabled: get module info
        if (getOnlineMode() & isCareEnabled){
            try{
                // Network call with the user's external id. Any failure, including no active user,
                // switches to offline mode and leaves the list empty, so every module item stays
                // hidden.
                modules = GetData.getModuleList(UrlCare+"/GetModules/"+ getActiveUser().getExtUserId());
            } catch (Exception e){
                setOnlineMode(false);
            }
        }

        // Default
        menu.findItem(R.id.course).setVisible(false);
        menu.findItem(R.id.curve).setVisible(false);
        menu.findItem(R.id.wounds).setVisible(false);
        menu.findItem(R.id.drugs).setVisible(false);
        menu.findItem(R.id.prescription).setVisible(false);
        menu.findItem(R.id.actions).setVisible(false);
        menu.findItem(R.id.qa).setVisible(false);

        // Loop bound: 2 with care off, so no case from 2 up runs and all module items stay hidden;
        // 8 with care on, so i runs 2 through 7.
        int items = 2;
        if (isCareEnabled) {
            items = 8;
        }
        
        for (int i = 0; i < items; i++){
            switch(i){
                case 2:
                    // Absent (-1) leaves the item hidden. The & evaluates both sides.
                    if (modules.indexOf("Verlauf_CanRun") >= 0 & getOnlineMode()) {
                        menu.findItem(R.id.course).setVisible(true);
                    }
                    break;
                case 3:
                    if (modules.indexOf("Wound_CanRun") >= 0 & getOnlineMode()){
                        menu.findItem(R.id.wounds).setVisible(true);
                    }
                    break;
                case 4:
                    if (modules.indexOf("Curve_CanRun") >= 0 & getOnlineMode()){
                        menu.findItem(R.id.curve).setVisible(true);
                    }
                    break;
                case 5:
                    if (modules.indexOf("Medication_CanRun") >= 0 & getOnlineMode()){
                        menu.findItem(R.id.drugs).setVisible(true);
                    }
                    break;
                case 6:
                    if (modules.indexOf("Prescription_CanRun") >= 0 & getOnlineMode()){
                        menu.findItem(R.id.prescription).setVisible(true);
                    }
                    break;
                case 7:
                    // The actions and Q&A items need only the module entry, not online mode.
                    if (modules.indexOf("Massnahmen_CanRun") >= 0){
                        menu.findItem(R.id.actions).setVisible(true);
                    }
                // Reached from case 7, which has no break; the loop never sets i to 8, so this is
                // the path by which the Q&A check runs.
                case 8:
                    if (modules.indexOf("QandA_CanRun") >= 0){
                        menu.findItem(R.id.qa).setVisible(true);
                    }
                default:
                    break;
            }
        }

        // Registered again on each rebuild so drawer clicks keep reaching
        // onNavigationItemSelected.
        navigationView.setNavigationItemSelectedListener(this);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContext(this.getApplicationContext());
        setContentView(R.layout.lefa_three_frames);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // Stored statically so StatusLineColor can reach it; each onCreate points it at the new
        // view.
        StatusLine = (TextView) findViewById(R.id.status_line_all);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Links the toolbar's drawer button to the drawer; syncState shows the icon matching the
        // drawer's current open or closed state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        
        Boolean useTls;
        
        // Preferences and intent extras are read on a fresh start, and on a restore after the
        // process was killed (AutoSync is null again). On recreation in the same process the
        // static fields keep the values of the earlier instance.
        if (savedInstanceState == null || AutoSync == null){
            // Defaults to true; only passed to the URL checks below.
            useTls = sharedPref.getBoolean("prefs_use_ssl", true);
            periodicSync = sharedPref.getBoolean("periodic_sync", false);
            periodicSyncIntervall = (int) (Float.parseFloat(sharedPref.getString("sync_intervall_minutes", "5")) * 60.0f * 1000.0f);
            AutoSync = sharedPref.getBoolean("automatic_sync", true);
            // Without the preference the previous static value is kept, which is null in a new
            // process.
            UrlLefa = sharedPref.getString("ip_address", UrlLefa);
            UrlCare = sharedPref.getString("ip_address_care", "");
            service_on = sharedPref.getBoolean("jobService_on", true);
            service_period = Integer.parseInt(sharedPref.getString("service_intervall_minutes", "60")) * 60 * 1000;
            
            // The raw preference values are normalized by Utilities before use.
            setUrlLefa(Utilities.checkUrlLefa(getApplicationContext(), UrlLefa, useTls));
            // An empty care URL switches care off; any other value turns it on and is normalized
            // like the LEFA URL.
            if (UrlCare.equals("")){
                isCareEnabled = false;
            } else {
                isCareEnabled = true;
                setUrlCare(Utilities.checkUrlCare(getApplicationContext(), UrlCare, useTls));
            }
            
            // Get Data from intent
            Bundle extras = getIntent().getExtras();
            // Extras are applied last, so the URL extra replaces the LEFA URL just set from
            // preferences. The organisation unit comes in as int and widens to long.
            if (extras != null){
                UrlLefa = extras.getString("URL");
                ActiveUser = GetData.getUser(this, extras.getLong("USERID"));
                OnlineMode = extras.getBoolean("ONLINE_MODE");
                organisationUnitId = extras.getInt("ORGANISATION_UNIT");
                page = extras.getString("START_PAGE");
            }
            
        }
        
        // starting_page defaults to true, which opens the LEFA page.
        boolean showLEFA = sharedPref.getBoolean("starting_page", true);
        
        Bundle args = new Bundle();
        // Built with the mode from the intent or from before the recreation. The setOnlineMode
        // call that follows passes the current value, so it skips propagation and sync and only
        // colors the status line.
        refreshDrawerMenu();
        // Set online mode status
        setOnlineMode(OnlineMode);
        
        // The return value is not used; the check results arrive later in
        // onConnectionCheckCompleted.
        testConnection();
        
        // Fresh start: new patient list and info fragments get the session values as arguments.
        if (savedInstanceState ==  null) {
            if (getActiveUser() != null){
                args.putLong("UserId", getActiveUser().getUserId());
            }
            args.putLong("OrganisationUnitId", organisationUnitId);
            args.putBoolean("OnlineMode", getOnlineMode());
            args.putBoolean("AutoSync", getAutoSync());
            // The care URL is put in the arguments only when care is enabled.
            if (isCareEnabled){
                args.putString("UrlCare", getUrlCare());
            }
            args.putString("UrlLefa", getUrlLefa());

            patientFragment = new PatientFragment();
            patientFragment.setArguments(args);

            patInfoFragment = new PatientInfoFragment();
            
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Added with tags so a recreated activity can find them again.
            transaction.add(R.id.PatientFragment, patientFragment, P_TAG);
            transaction.add(R.id.PatientInfoFragment, patInfoFragment, PI_TAG);
            transaction.commit();
            this.getFragmentManager().executePendingTransactions();
            
            // Uses | and evaluates both sides: the LEFA page opens when no care URL is set or the
            // LEFA start page preference is on.
            if (UrlCare.equals("") | showLEFA) {
                selectedPage = R.id.lefa;
            } else {
                switch (page) {
                    case "COURSE":
                        selectedPage = R.id.course;
                        break;
                    default:
                        selectedPage = R.id.actions;
                        break;
                }

                // Marks the chosen page as checked in the drawer; this runs only on the care start
                // path.
                Menu menu = ((NavigationView) findViewById(R.id.nav_view)).getMenu();
                menu.findItem(selectedPage).setChecked(true);
            }
        } else {
            // Recreation: the fragment manager has reattached the fragments, so they are fetched
            // by tag and the page comes from the saved state.
            patientFragment = (PatientFragment) getSupportFragmentManager().findFragmentByTag(P_TAG);
            patInfoFragment = (PatientInfoFragment) getSupportFragmentManager().findFragmentByTag(PI_TAG);
            selectedPage = savedInstanceState.getInt("SelectedPage");
        }
        // On recreation onRestoreInstanceState has not run yet, so selectedPage is read from the
        // saved state above; a new process would have 0 here.
        setPage(selectedPage);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_combined_view, menu);
        // One try covers all removals, so the first exception skips the remaining checks and
        // leaves those items in the menu.
        try{
            // Remove menu item on base of configuration
            if (!GetData.getUser(getApplicationContext(), getActiveUser().getUserId()).isCanCangeOrgUnit()){
                menu.removeItem(R.id.menu_change_orgunit);
            }
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                menu.removeItem(R.id.menu_camera);
            }
            
            // The medication preparation item is removed without care and enabled with care.
            MenuItem item = menu.findItem(R.id.menu_medi_richten);
            if (!isCareEnabled){
                menu.removeItem(R.id.menu_medi_richten);
            } else {
                item.setEnabled(true);
            }
        } catch (Exception e){
            
        }
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    
    
    /**
     * Shows a page: stores it as selectedPage, builds one argument bundle with the session values,
     * and replaces the third pane's fragment. Only the LEFA page shows the second pane; the others
     * hide it. Any exception is swallowed, leaving the panes as they were.
     */
    private void setPage(int layout) {
        selectedPage = layout;
        patientFragment = (PatientFragment) getSupportFragmentManager().findFragmentByTag(P_TAG);
        
        FragmentTransaction transaction = null;
        
        try{
            // Missing user or patient is sent as 0; UrlCare is sent even when care is off.
            Bundle args = new Bundle();
            if (getActiveUser() != null){
                args.putLong("UserId", getActiveUser().getUserId());
            } else {
                args.putLong("UserId", 0);
            }
            if (getActivePatient() != null){
                args.putLong("CaseId", getActivePatient().getCaseId());
            } else {
                args.putLong("CaseId", 0);
            }
            args.putLong("OrganisationUnitId", organisationUnitId);
            args.putBoolean("OnlineMode", getOnlineMode());
            args.putBoolean("AutoSync", getAutoSync());
            args.putString("UrlCare", getUrlCare());
            args.putString("UrlLefa", getUrlLefa());

            transaction = getSupportFragmentManager().beginTransaction();
        
            switch(layout){
                // The LEFA page fills both content panes, the services list in the second and the
                // catalog in the third, each with a tag for later lookup.
                case R.id.lefa:
                    patServicesFragment = new PatientServicesFragment();
                    patServicesFragment.setArguments(args);
                    transaction.replace(R.id.Content2ndFragment, patServicesFragment, PS_TAG);

                    catalogFragment = new CatalogFragment();
                    catalogFragment.setArguments(args);
                    transaction.replace(R.id.Content3rdFragment, catalogFragment, C_TAG);

                    // Makes the second pane visible again after pages that hid it.
                    LinearLayout l1 = (LinearLayout) findViewById(R.id.Content2ndFragment);
                    l1.setVisibility(View.VISIBLE);
                    // commitAllowingStateLoss does not throw when the state was already saved,
                    // unlike the commit used by the other pages.
                    transaction.commitAllowingStateLoss();
                    this.getFragmentManager().executePendingTransactions();
                    break;
                case R.id.actions:
                    // Set the last active patient
                    setActivePatient(ActivePatient);
            
                    // Hides the second pane without removing its fragment, as the Q&A page does
                    // too; the course, wound, curve, medication, details and prescription pages
                    // remove it.
                    todoFragment = TodoFragment.newInstance(args);
                    LinearLayout l2a = (LinearLayout) findViewById(R.id.Content2ndFragment);
                    l2a.setVisibility(View.GONE);
                    transaction.replace(R.id.Content3rdFragment, todoFragment);
                    // commit throws IllegalStateException after onSaveInstanceState; the catch
                    // below swallows it and the page stays unchanged.
                    transaction.commit();
                    this.getFragmentManager().executePendingTransactions();
                    break;
                case R.id.course:
                    // Set the last active patient
                    setActivePatient(ActivePatient);
                
                    courseFragment = CourseFragment.newInstance(args);
                    LinearLayout l2b = (LinearLayout) findViewById(R.id.Content2ndFragment);
                    l2b.setVisibility(View.GONE);
                    // Removes the services fragment outright and clears the field so the next page
                    // change does not remove it again.
                    if (patServicesFragment != null){
                        transaction.remove(patServicesFragment);
                        patServicesFragment = null;
                    }
                    transaction.replace(R.id.Content3rdFragment, courseFragment);
                    transaction.commit();
                    this.getFragmentManager().executePendingTransactions();
                    break;
                case R.id.wounds:
                    // Set the last active patient
                    setActivePatient(ActivePatient);
            
                    woundFragment = WoundFragment.newInstance(args);
                    LinearLayout l2c = (LinearLayout) findViewById(R.id.Content2ndFragment);
                    l2c.setVisibility(View.GONE);
                    if (patServicesFragment != null){
                        transaction.remove(patServicesFragment);
                        patServicesFragment = null;
                    }
                    transaction.replace(R.id.Content3rdFragment, woundFragment);
                    transaction.commit();
                    this.getFragmentManager().executePendingTransactions();
                    break;
                case R.id.curve:
                    // Set the last active patient
                    setActivePatient(ActivePatient);

                    patientCurveFragment = CurveFragment.newInstance(args);
                    LinearLayout l2d = (LinearLayout) findViewById(R.id.Content2ndFragment);
                    l2d.setVisibility(View.GONE);
                    if (patServicesFragment != null){
                        transaction.remove(patServicesFragment);
                        patServicesFragment = null;
                    }
                    
                    transaction.replace(R.id.Content3rdFragment, patientCurveFragment);
                    transaction.commit();
                    this.getFragmentManager().executePendingTransactions();
                    break;
                case R.id.drugs:
                    // Set the last active patient
                    setActivePatient(ActivePatient);

                    patientMediFragment = MediFragment.newInstance(args);
                    LinearLayout l2e = (LinearLayout) findViewById(R.id.Content2ndFragment);
                    l2e.setVisibility(View.GONE);
                    if (patServicesFragment != null){
                        transaction.remove(patServicesFragment);
                        patServicesFragment = null;
                    }
                    transaction.replace(R.id.Content3rdFragment, patientMediFragment);
                    transaction.commit();
                    this.getFragmentManager().executePendingTransactions();
                    break;
                case R.id.pat_details:
                    // The details page does not call setActivePatient; it gets the patient only as
                    // CaseId in its arguments.
                    patDetailsFragment = PatientDetailsFragment.newInstance(args);
                    if (patServicesFragment != null){
                        transaction.remove(patServicesFragment);
                        patServicesFragment = null;
                    }
                    LinearLayout l2 = (LinearLayout) findViewById(R.id.Content2ndFragment);
                    l2.setVisibility(View.GONE);
                    transaction.replace(R.id.Content3rdFragment, patDetailsFragment);
                    transaction.commit();
                    this.getFragmentManager().executePendingTransactions();
                    break;
                case R.id.qa:
                    // Set the last active patient
                    setActivePatient(ActivePatient);

                    questionFragment = QuestionFragment.newInstance(args);
                    LinearLayout l2f = (LinearLayout) findViewById(R.id.Content2ndFragment);
                    l2f.setVisibility(View.GONE);
                    transaction.replace(R.id.Content3rdFragment, questionFragment);
                    transaction.commit();
                    this.getFragmentManager().executePendingTransactions();
                    break;
                case R.id.prescription:
                    // Set the last active patient
                    setActivePatient(ActivePatient);

                    patientPrescriptionFragment = PrescriptionFragment.newInstance(args);
                    LinearLayout l2g = (LinearLayout) findViewById(R.id.Content2ndFragment);
                    l2g.setVisibility(View.GONE);
                    if (patServicesFragment != null){
                        transaction.remove(patServicesFragment);
                        patServicesFragment = null;
                    }
                    
                    transaction.replace(R.id.Content3rdFragment, patientPrescriptionFragment);
                    transaction.commit();
                    this.getFragmentManager().executePendingTransactions();
                    break;
            }
        } catch (Exception e){
            
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        // Read back in onCreate on recreation, and in onRestoreInstanceState, which runs after
        // onCreate.
        savedInstanceState.putInt("SelectedPage", selectedPage);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        selectedPage = savedInstanceState.getInt("SelectedPage");
    }

    /**
     * Decides whether to probe the servers. b starts as the current mode; on Wi‑Fi it becomes the
     * connection state instead. Example: mode offline on a connected Wi‑Fi gives true, checks run,
     * and the method returns false; mode online on mobile data stays true and checks run.
     */
    public boolean testConnection(){
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean b = getOnlineMode();

        // Only Wi‑Fi is inspected; any other network, or none, leaves b at the current mode.
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            b = networkInfo.isConnected();
        }
        if (b){
            b = getOnlineMode();
            // Results arrive asynchronously in onConnectionCheckCompleted; the care server is
            // checked as well when care is enabled.
            new CheckConnection(this).execute(UrlLefa);
            if (isCareEnabled){
                new CheckConnection(this).execute(UrlCare);
            }
        } else {
            b = false;
        }
        
        return b;
    }
    
    @Override
    protected void onPause(){
        super.onPause();
        if (periodicSync){
            mHandler.removeCallbacks(mUpdateTimeTask);
        }
    }
    
    @Override
    protected void onStop(){
        // Drops the fragment references; setActivePatient and setOnlineMode look the fragments up
        // again when needed.
        super.onStop();
        patientFragment = null;
        patServicesFragment = null;
        catalogFragment = null;
        patDetailsFragment = null;

        // Periodic sync is active, remove all callbacks
        if (periodicSync){
            // A null token removes every callback and message queued on this handler.
            mHandler.removeCallbacksAndMessages(null);
        }
    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
    }
    
    @Override
    protected void onResume(){
        // The first periodic sync runs 5000 ms after resume, then every periodicSyncIntervall ms.
        super.onResume();
        // Periodic sync starts after 5 seconds
        if (periodicSync){
            mHandler.postDelayed(mUpdateTimeTask, 5000);
        }
    }

    @Override
    public void onPatientSelected(Patient p){
        setActivePatient(p);
    }

    @Override
    public void onStationChanged(int stationId){
        StationId = stationId;
    }


    /**
     * Null until onCreate has loaded the preferences in this process.
     */
    public static Boolean getAutoSync() {
        return AutoSync;
    }
    
    public static String getUrlLefa(){
        return UrlLefa;
    }
    
    /**
     * Instance setter for the static URL, so the value is shared by every instance.
     */
    public void setUrlLefa(String s){
        UrlLefa = s;
    }
    
    public static String getUrlCare(){
        return UrlCare;
    }
    
    public void setUrlCare(String s){
        UrlCare = s;
    }
    
    public static Context getContext() {
        return context;
    }

    public static void setContext(Context con) {
        context = con;
    }

    @Override
    public void onTaskCompleted(String error){
        if (error.length() > 0){
            setOnlineMode(false);
        } else {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.Content3rdFragment);
            if (f instanceof TodoFragment && f != null){
                ((TodoFragment)f).syncFinisihed();
            }
            setOnlineMode(true);
        }
        refreshDrawerMenu();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        
        switch (id){
            case R.id.menu_change_orgunit:
                // The dialog reads the user from a static field, so it is set before show.
                ListDialogOrgUnits f = ListDialogOrgUnits.newInstance(this);
                ListDialogOrgUnits.user = GetData.getUser(this, getActiveUser().getUserId());
                f.show(getSupportFragmentManager(), "dialog");
                return true;
            case R.id.menu_medi_richten:
                // Read from the intent, which onOrgUnitChanged updates through putExtra.
                int orgUnitId = getIntent().getExtras().getInt("ORGANISATION_UNIT");

                ArrayList<Patient> patients = GetData.getPatients(this, orgUnitId, StationId, "", 0);
                // Joins the external case ids with commas, e.g. "A", "B", "C" give "A,B,C". No
                // patients give "".
                String extCaseIds = patients.isEmpty() ? "" : patients.get(0).getExtCaseId();
                for (int i = 1; i < patients.size(); i++){
                    extCaseIds = extCaseIds + "," + patients.get(i).getExtCaseId();
                }

                // Same arguments as setPage builds, plus the joined external case ids.
                Bundle args = new Bundle();
                if (getActiveUser() != null){
                    args.putLong("UserId", getActiveUser().getUserId());
                } else {
                    args.putLong("UserId", 0);
                }
                if (getActivePatient() != null){
                    args.putLong("CaseId", getActivePatient().getCaseId());
                } else {
                    args.putLong("CaseId", 0);
                }
                args.putLong("OrganisationUnitId", organisationUnitId);
                args.putBoolean("OnlineMode", getOnlineMode());
                args.putBoolean("AutoSync", getAutoSync());
                args.putString("UrlCare", getUrlCare());
                args.putString("UrlLefa", getUrlLefa());
                args.putString("ExtCaseIdString", extCaseIds);

                Intent richtenIntent = new Intent(this, Richten.class);
                richtenIntent.putExtra("ExtCaseIdString", extCaseIds);
                richtenIntent.putExtras(args);
                startActivity(richtenIntent);
                return true;
            // Breaks instead of returning, so the result of super.onOptionsItemSelected is
            // returned.
            case R.id.menu_messenger:
                Bundle args1 = new Bundle();
                args1.putLong("ActiveUserId", getActiveUser().getUserId());

                Intent messengerIntent = new Intent(this, Messenger.class);
                messengerIntent.putExtras(args1);
                startActivity(messengerIntent);
                break;
            case R.id.menu_camera:
                try {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The authority must match a FileProvider declared for the app; the camera
                    // writes straight into the file made by createImageFile.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "ch.ralratec.lefa.fileprovider", createImageFile()));
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // Request code 1 is what onActivityResult matches to upload the photo.
                    startActivityForResult(takePictureIntent, 1);
                } catch (Exception e) {
                }
                // Returns true even when building the intent failed, for example with no active
                // patient.
                return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Creates the photo file in files/Pictures, making the folder when missing. The name starts
     * with "<extCaseId>~<yyyyMMdd_HHmmss>~"; createTempFile adds random digits and ".jpg". Throws
     * when no patient is active.
     */
    private File createImageFile()throws IOException{
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String prefix = getActivePatient().getExtCaseId() + "~" + timeStamp + "~";
        File storageDir;
        storageDir = new File(getFilesDir(), "Pictures");
        if (!storageDir.exists()){
            storageDir.mkdirs();
        }
        File image = File.createTempFile(prefix, ".jpg", storageDir);
        
        // Kept in an instance field, not in saved state; after a recreation it is null and
        // onActivityResult skips the upload.
        mCurrentPhotoPath = image.getAbsolutePath();
        
        return image;
    }
    
    private static File photoFile;
    
    String mCurrentPhotoPath;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // The barcode scan started by CatalogFragment is the catalog's result, not a photo
        if (requestCode == com.google.zxing.integration.android.IntentIntegrator.REQUEST_CODE){
            // Hands the scan result to the catalog fragment found by its tag, then stops.
            getSupportFragmentManager().findFragmentByTag(C_TAG).onActivityResult(requestCode, resultCode, data);
            return;
        }

        // Only a picture the camera took for menu_camera (request 1) is uploaded
        if (requestCode != 1 || resultCode != RESULT_OK || mCurrentPhotoPath == null){
            return;
        }

        try{
            // Submit async task to upload image; its result arrives in onPostExecute, so the UI
            // thread does not wait for the upload
            new UploadImage(mCurrentPhotoPath, getActivePatient().getExtCaseId()){
                @Override
                protected Boolean doInBackground(String... params){
                    // Test if error on connection or error in file (e.g file not found)
                    return super.doInBackground(params) || RestfullClient.checkConnection(UrlLefa);
                }

                @Override
                protected void onPostExecute(Boolean b){
                    // Runs on the UI thread; only a failed upload together with an unreachable
                    // server switches to offline mode.
                    if (!b){
                        setOnlineMode(false);
                    }
                }
            }.execute(UrlLefa+"UploadImage");
        } catch (Exception e){
        }
    }

    @Override
    public void onOrgUnitChanged(OrgUnits orgUnit){
        // Set org unit in intent
        getIntent().getExtras().putInt("ORGANISATION_UNIT", orgUnit.getOrgUnitId());
        // putExtra writes into the intent itself, where the medication preparation menu reads it.
        getIntent().putExtra("ORGANISATION_UNIT", orgUnit.getOrgUnitId());
        // setPage puts this value in the arguments of the rebuilt page.
        organisationUnitId = orgUnit.getOrgUnitId();

        // Deselect patient
        setActivePatient(null);

        // The new patient list gets only the user and the organisation unit as arguments, fewer
        // than onCreate passes.
        patientFragment = new PatientFragment();
        Bundle args = new Bundle();
        args.putLong("UserId", getActiveUser().getUserId());
        args.putLong("OrganisationUnitId", organisationUnitId);
        patientFragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.PatientFragment, patientFragment, P_TAG);
        transaction.commit();
        this.getFragmentManager().executePendingTransactions();

        // Rebuilds the current page so it gets the new organisation unit and, with no patient
        // active, CaseId 0.
        setPage(selectedPage);
    }

    @Override
    public void onResize(Boolean maximized){

    }
}

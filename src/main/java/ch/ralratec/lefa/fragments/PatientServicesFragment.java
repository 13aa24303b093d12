/*
 * Shows the services recorded for one patient case as a list and lets the user edit, delete, move,
 * split or change the services they recorded themselves. Loading runs through updatePatServices
 * and textChanged into the TextChanged task, which reads from the server when online mode and auto
 * sync are both on and from the local database otherwise, then fills the adapter. The fields
 * patServices, userId, onlineMode and autoSync are shared by loading, the action-mode menu and the
 * dialog callbacks. Each dialog callback writes its change through GetData or DataHandling,
 * recalculates times where needed and then reloads the list.
 */
package ch.ralratec.lefa.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.ralratec.lefa.activities.CombinedView;
import ch.ralratec.lefa.activities.UserServices;
import ch.ralratec.lefa.classes.PatService;
import ch.ralratec.lefa.classes.Patient;
import ch.ralratec.lefa.classes.Service;
import ch.ralratec.lefa.classes.User;
import ch.ralratec.lefa.data.DataHandling;
import ch.ralratec.lefa.data.GetData;
import ch.ralratec.lefa.data.Sync;
import ch.ralratec.lefa.fragments.dialogs.DeletePatServiceDialog;
import ch.ralratec.lefa.fragments.dialogs.EntryDialogTimePick;
import ch.ralratec.lefa.fragments.dialogs.ListDialog;
import ch.ralratec.lefa.fragments.dialogs.ListDialogChangeService;
import ch.ralratec.lefa.fragments.dialogs.ListDialogSplitServices;
import ch.ralratec.lefa.itemadapter.PatServiceItemAdapter;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import lefa.ralratec.R;

/**
 * The host activity must implement OnOnlineModeChangedListener and OnFinishedLoadingListener, as
 * onAttach casts the context to both. The dialogs report back through the listener interfaces
 * implemented here.
 */
public class PatientServicesFragment extends ListFragment
    implements Sync.OnTaskCompletedListner,
    EntryDialogTimePick.OnInputChangedListener,
    DeletePatServiceDialog.OnDeleteListener,
    ListDialog.OnServiceMovedListener,
    ListDialogChangeService.OnServiceChangedListener,
    ListDialogSplitServices.OnServiceSplitListener {

  public interface OnFinishedLoadingListener {
    /**
     * Called once at the end of onActivityCreated, after arguments, user and list view are set up.
     */
    void onFinishedLoading(PatientServicesFragment patientServicesFragment);
  }

  private Patient patient;
  /**
   * Backing list of the adapter; list positions and checked positions index straight into it, so
   * it must hold the list as last loaded.
   */
  private ArrayList<PatService> patServices;
  private User user;
  private View view;
  /**
   * Assigned in onActivityCreated; the action-mode code and onPostExecute use it afterwards.
   */
  private ListView lv;
  private SwipeRefreshLayout swipeLayout;
  private Context ctx;
  private FragmentManager fm;
  /**
   * Base server address from the "UrlLefa" argument; "PatServiceList/" plus the case id is
   * appended to it when loading.
   */
  public String url = "";
  private boolean onlineMode = false;
  private boolean autoSync;
  private int organisationUnitId = 0;
  /**
   * Id of the signed-in user; services whose user id differs count as foreign and cannot be
   * edited, moved, split or deleted here.
   */
  private long userId = 0;
  private boolean detailedView = false;

  /**
   * OnOnlineModeChangedListener
   */
  public interface OnOnlineModeChangedListener {
    /**
     * Called with false whenever a server or database call fails, so the host can switch to
     * offline mode.
     */
    void onOnlineModeChanged(Boolean onlineMode);
  }

  /**
   * TextChanged
   */
  private class TextChanged extends AsyncTask<Void, Void, Integer> {
    /**
     * Case id as text; empty when no patient is set.
     */
    private String patIdString;

    TextChanged(String patId) {
      this.patIdString = patId;
    }

    @Override
    protected Integer doInBackground(final Void... params) {
      // Stays empty unless the user is limited to the preferred catalog, in which case the user's
      // allowed catalog ids filter the list.
      String allowedCatalogIds = "";
      /*
       * check if user sees only prefered catalog
       */
      if (user.getSeesOnlyPreferedCatalog()) {
        allowedCatalogIds = user.getAllowedCatalogIds();
      }

      // The server is only asked when online, auto sync is on and a case id is present; otherwise
      // the local database is read.
      if (onlineMode & autoSync & !(patIdString.equals(""))) {
        try {
          patServices = GetData.getPatServiceList(url + "PatServiceList/" + patIdString, allowedCatalogIds, ctx);
        } catch (Exception e) {
          // A failed server request reports offline to the host and falls back to the local list
          // for the same case.
          onOnlineModeChangedListener.onOnlineModeChanged(false);
          patServices = GetData.getPatServiceList(ctx, Long.parseLong(patIdString), allowedCatalogIds);
        }
      } else {
        try {
          // With an empty case id Long.parseLong throws, the exception is ignored and patServices
          // keeps its previous value.
          patServices = GetData.getPatServiceList(ctx, Long.parseLong(patIdString), allowedCatalogIds);
        } catch (Exception ignored) {
        }
      }
      // The result value is not read; onPostExecute works from the patServices field.
      return 1;
    }

    @Override
    protected void onPostExecute(Integer result) {
      if (isCancelled()) {
        return;
      }

      // A null list is taken as a failed load: the host is told to go offline and the list is
      // cleared.
      if (patServices != null) {
        PatServiceItemAdapter adapter = null;

        int resource = R.layout.pat_services_multicolumns;
        if (detailedView) {
          resource = R.layout.pat_services_multicolumns2;
        }

        // An empty list leaves the adapter null, so the ListFragment shows its empty state.
        if (!patServices.isEmpty()) {
          adapter = new PatServiceItemAdapter(ctx, resource, patServices);
        }
        setListAdapter(adapter);
        if (adapter != null) {
          // Scrolls to the newest entry; with 5 services the selection is position 4.
          lv.setSelection(adapter.getCount() - 1);
        }
      } else {
        onOnlineModeChangedListener.onOnlineModeChanged(false);
        onlineMode = false;
        setListAdapter(null);
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  OnOnlineModeChangedListener onOnlineModeChangedListener;
  OnFinishedLoadingListener onFinishedLoadingListener;

  public void setPatient(Patient pat) {
    // The patient is only stored and loaded while attached to an activity; a null patient just
    // clears the list and keeps the old patient field.
    if ((pat != null) & (getActivity() != null)) {
      patient = pat;
      updatePatServices();
    } else {
      setListAdapter(null);
    }
  }

  public void setOnlineMode(Boolean online) {
    // XOR is true only when the value changes, so repeated calls with the same mode do not reload;
    // false then true reloads once.
    if (onlineMode ^ online) {
      onlineMode = online;
      updatePatServices();
    }
  }

  @Override
  public void onAttach(final Context context) {
    super.onAttach(context);
    try {
      // Fails early with a clear message when the host activity lacks the interface.
      onOnlineModeChangedListener = (OnOnlineModeChangedListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString()
          + " must implement OnOnlineModeChangedListener");
    }
    try {
      onFinishedLoadingListener = (OnFinishedLoadingListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString()
          + " must implement OnFinishedLoadingListener");
    }

  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The application context is kept because it outlives the activity and is used by background
    // loading and database calls.
    ctx = getActivity().getApplicationContext();
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    // keep alive on Rotate
    setRetainInstance(true);
    // On re-creation, the view inflated earlier and kept in the field is returned again; a new
    // instance (also one restored after the process was killed) inflates it.
    if (view == null) {
      view = inflater.inflate(R.layout.fragment_list_swipe, container, false);
      TextView title = (TextView) view.findViewById(R.id.title);
      // The shared swipe-list layout is reused, with its title set and its search field hidden.
      title.setText(getString(R.string.patient_services_title));
      ConstraintLayout searchField = (ConstraintLayout) view.findViewById(R.id.search_view);
      searchField.setVisibility(View.GONE);
    }

    return view;
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // do work once if not already done (second instantiation due to
    // retained instance; a new instance after the process was killed has no swipe layout yet)
    if (swipeLayout == null) {
      // Reads whether the detailed two-row layout is used for items.
      if (ctx != null) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        detailedView = sharedPreferences.getBoolean("pat_service_view_detailed", false);
      }

      // Swipe thing
      swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
      swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, //
          android.R.color.holo_green_light, // 
          android.R.color.holo_orange_light, //
          android.R.color.holo_red_light);
      swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
          // The spinner stays visible for the fixed delay, then it is hidden and the list is
          // reloaded.
          swipeLayout.setRefreshing(true);
          Handler handler = new Handler();
          final int delay = 2000; // milliseconds

          handler.postDelayed(new Runnable() {
            public void run() {
              swipeLayout.setRefreshing(false);
              updatePatServices();
            }
          }, delay);
        }
      });

      fm = getFragmentManager();

      lv = getListView();
      if (lv != null) {
        // Long-press starts a contextual action mode where several rows can be checked.
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        lv.setMultiChoiceModeListener(new ModeCallback());
      }
      try {
        // All arguments are read inside one try block, so a missing bundle leaves every later
        // value at its default.
        userId = getArguments().getLong("UserId", 0);
        user = GetData.getUser(ctx, userId);
        organisationUnitId = (int) getArguments().getLong("OrganisationUnitId", 0);
        onlineMode = getArguments().getBoolean("OnlineMode", false);
        autoSync = getArguments().getBoolean("AutoSync", true);
        long caseId = getArguments().getLong("CaseId", 0);
        if (caseId > 0) {
          // A case id above zero preloads that patient; zero leaves the patient unset.
          patient = GetData.getPatientDetails(ctx, caseId);
        }
        url = getArguments().getString("UrlLefa", "");
      } catch (Exception ignored) {
      }
      onFinishedLoadingListener.onFinishedLoading(this);
    }
  }

  /**
   * Delete one or more PatServices
   *
   * @param patServList List
   */
  private void deletePatServices(final ArrayList<PatService> patServList) {
    DeletePatServiceDialog dialog = DeletePatServiceDialog.newInstance(this, patServList);
    dialog.show(fm, "dialog");
  }

  /**
   * Selected action-item
   *
   * @param item selected action
   */
  private void itemSelected(final MenuItem item) {
    PatService patServ = new PatService();
    ArrayList<PatService> patServList = new ArrayList<>();
    // checkedCount counts checked rows only, while the SparseBooleanArray may also hold positions
    // whose value is false, hence the valueAt checks in the loops.
    int checkedCount = lv.getCheckedItemCount();
    SparseBooleanArray checked = lv.getCheckedItemPositions();

    int itemCount;
    if (checked == null) {
      itemCount = 0;
    } else {
      itemCount = checked.size();
    }

    int foreign;
    boolean onlyOne;
    switch (item.getItemId()) {
      case R.id.delete:
        // collect the selected PatServices of the user
        foreign = 0;
        // Keys of the array are list positions and map directly into patServices.
        for (int i = 0; i < itemCount; i++) {
          if (checked.valueAt(i)) {
            PatService selected = patServices.get(checked.keyAt(i));
            if (userId == selected.getUser().getUserId()) {
              patServList.add(selected);
            } else {
              foreign++;
            }
          }
        }
        // A single foreign entry cancels the whole delete; nothing is deleted, and the message
        // depends on whether one or more rows were checked.
        if (foreign != 0) {
          if (checkedCount == 1) { // single Delete
            Toast.makeText(ctx, R.string.not_delete, Toast.LENGTH_SHORT).show();
          } else { // multiple delete
            Toast.makeText(ctx, R.string.items_not_delete, Toast.LENGTH_SHORT).show();
          }
        } else {
          deletePatServices(patServList);
        }
        break;
      case R.id.split_service:
        onlyOne = true;
        // Splitting only works on exactly one checked row; any other count shows a toast.
        if (checkedCount == 1) {
          for (int i = 0; i < itemCount; i++) {
            if (checked.valueAt(i)) {
              patServ = patServices.get(checked.keyAt(i));
            }
          }

          if (userId == patServ.getUser().getUserId()) {
            ListDialogSplitServices dialog = ListDialogSplitServices
                .newInstance(this, patServ, organisationUnitId);
            dialog.show(fm, "dialog");
          } else {
            Toast.makeText(ctx, R.string.not_modify, Toast.LENGTH_SHORT).show();
          }
        } else {
          onlyOne = false;
        }
        if (!onlyOne) {
          Toast.makeText(ctx, "Kein teilen möglich!!", Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.menu_edit:
        // change Service
        for (int i = 0; i < itemCount; i++) {
          if (checked.valueAt(i)) {
            patServ = patServices.get(checked.keyAt(i));
          }
        }

        if (userId == patServ.getUser().getUserId()) {
          ListDialogChangeService changeDialog = ListDialogChangeService
              .newInstance(this, patServ, organisationUnitId);
          changeDialog.show(fm, "dialog");
        } else {
          Toast.makeText(ctx, R.string.not_modify, Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.move_service:
        foreign = 0;
        for (int i = 0; i < itemCount; i++) {
          if (checked.valueAt(i)) {
            PatService selected = patServices.get(checked.keyAt(i));
            // ignore foreign stuff
            if (userId == selected.getUser().getUserId()) {
              patServList.add(selected);
            } else {
              foreign++;
            }
          }
        }

        // As with delete, one foreign entry blocks the move of all checked rows.
        if (foreign != 0) {
          if (checkedCount == 1) {
            Toast.makeText(ctx, R.string.not_modify, Toast.LENGTH_SHORT).show();
          } else {
            Toast.makeText(ctx, R.string.items_not_modify, Toast.LENGTH_SHORT).show();
          }
        } else {
          // The dialog lists target patients within the organisation unit and calls onServiceMoved
          // with the chosen one.
          ListDialog dialog = ListDialog.newInstance(this, patServList, organisationUnitId);
          dialog.show(fm, "dialog");
        }
        break;
      default:

    }
  }

  /*
   * (non-Javadoc)
   *
   * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu,
   * android.view.MenuInflater)
   */
  @Override
  public void onCreateOptionsMenu(final Menu menu,
                                  final MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.menu_patservices, menu);
    // The get_catalog item stays only when online and auto sync is off; online true with auto sync
    // false gives false | false, so it is kept.
    if (!onlineMode | autoSync) {
      menu.removeItem(R.id.get_catalog);
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see android.support.v4.app.Fragment#onOptionsItemSelected(android.view.
   * MenuItem)
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case R.id.get_catalog:
        if (onlineMode) {
          // Manual synchronising is only started while online.
          sendData();
        }
        return true;
      case R.id.day_overview:
        // Start Activity UserServices
        getUserServiceList();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }

  }

  /**
   * Loads the PatServices of the given case
   *
   * @param patIdString case id, empty if no patient is set
   */
  public void textChanged(String patIdString) {
    // clear selection
    ActionMode actionMode = CombinedView.getActionMode();
    if (actionMode != null) {
      // Checked positions refer to the current list, so the selection is cleared before it is
      // replaced.
      CombinedView.getActionMode().finish();
    }

    //create AsyncTask um Data aus DB zu bekommen
    TextChanged updatePatServices = new TextChanged(patIdString);
    try {
      // get() waits until doInBackground has returned; interruption or a failure in the task is
      // only printed.
      updatePatServices.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
          .get();
    } catch (InterruptedException | ExecutionException e) {
      e.printStackTrace();
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see android.support.v4.app.ListFragment#onListItemClick(android.widget.
   * ListView, android.view.View, int, long)
   */
  @Override
  public void onListItemClick(final ListView l, final View v, final int position,
                              final long id) {
    // clear selection
    ActionMode actionMode = CombinedView.getActionMode();
    if (actionMode != null) {
      // A normal tap ends any multi-selection before opening the edit dialog.
      CombinedView.getActionMode().finish();
    }

    editPosition(position);
  }

  /**
   * Edit position
   *
   * @param position Position
   */
  private void editPosition(final int position) {
    /*
     * Only the user's own services can be edited
     */
    PatService serv = patServices.get(position);
    // Entries without a user or of another user are refused with the same message.
    if (serv.getUser() != null) {
      if (userId == serv.getUser().getUserId()) {
        EntryDialogTimePick dialog = EntryDialogTimePick.newInstance(this, serv);
        dialog.show(fm, "dialog");
      } else {
        Toast.makeText(ctx, R.string.not_modify, Toast.LENGTH_SHORT).show();
      }
    } else {
      Toast.makeText(ctx, R.string.not_modify, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Synchronize data
   */
  private void sendData() {
    // The context is read again from the activity before the sync starts.
    ctx = getActivity().getApplicationContext();

    // Cancelable progress dialog from 0 to 100 that the Sync task updates.
    ProgressDialog progressDialog = new ProgressDialog(getActivity());
    progressDialog.setCancelable(true);
    progressDialog.setMessage(getString(R.string.synchronizing));
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDialog.setProgress(0);
    progressDialog.setMax(100);

    Boolean[] myTaskParams = {false, true};
    try {
      Sync syncTimes = new Sync(this, getActivity(), progressDialog);
      // Sync reports back through onTaskCompleted; exceptions raised while creating or starting it
      // are shown as a long toast.
      syncTimes.execute(myTaskParams);
    } catch (Exception e) {
      Toast toast = Toast.makeText(getActivity().getApplicationContext(),
          e.getLocalizedMessage(), Toast.LENGTH_LONG);
      toast.show();
    }
  }

  /**
   * getUserServiceList start Activity with serviceList
   */
  private void getUserServiceList() {
    Bundle arguments = getActivity().getIntent().getExtras();
    Intent userServices = new Intent(getActivity(), UserServices.class);
    // All extras of the hosting activity, such as user and unit ids, are passed on unchanged.
    userServices.putExtras(arguments);
    startActivity(userServices);
  }

  /**
   * updates patServices for patient
   */
  private void updatePatServices() {
    String patIdString = "";
    // Without a patient an empty id is passed on, which loads no services.
    if (patient != null) {
      patIdString = String.valueOf(patient.getCaseId());
    }
    textChanged(patIdString);
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * ch.ralratec.lefa.fragments.dialogs.DeletePatServiceDialog.OnDeleteListener#onDelete(
   * java.util.ArrayList)
   */
  @Override
  public void onDelete(final ArrayList<PatService> patServices) {
    // An empty list does nothing, not even a reload.
    if (!patServices.isEmpty()) {
      Boolean newTimes = false;
      for (PatService patServ : patServices) {
        // Times are recalculated once after the loop if any deleted service was time relevant, not
        // once per entry.
        if (patServ.getService().getTimeRelevant() > 0) {
          newTimes = true;
        }
        // A failed delete reports offline but the loop goes on with the rest.
        if (!GetData.deletePatService(ctx, patServ)) {
          onOnlineModeChangedListener.onOnlineModeChanged(false);
        }
      }
      if (newTimes) {
        DataHandling dataHandling = new DataHandling(ctx);
        dataHandling.recalcTimes(userId);
      }
      updatePatServices();
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see ch.ralratec.lefa.fragments.dialogs.ListDialog.
   * OnServiceMovedListener#onServiceMoved(java.util.ArrayList,
   * ch.ralratec.lefa.classes.Patient)
   */
  @Override
  public void onServiceMoved(ArrayList<PatService> patServices,
                             Patient patient) {
    for (PatService patServ : patServices) {
      // Case id and patient are changed on the object before it is saved, so both server and local
      // paths store the new case.
      patServ.setCaseId(patient.getCaseId());
      patServ.setPatient(patient);
      if (onlineMode & autoSync) {
        try {
          // A refused move is turned into an exception so it takes the same offline fallback as a
          // lost connection.
          if (!GetData.moveServiceRecord(url, patServ)) {
            throw new IllegalStateException("move refused");
          }
        } catch (Exception e) {
          onOnlineModeChangedListener.onOnlineModeChanged(false);
          // Once offline is set, the rest of the loop saves locally; with three services and a
          // failure on the first, all three end up local.
          onlineMode = false;
          GetData.moveServiceRecord(ctx, patServ);
          Toast.makeText(ctx, R.string.lost_connection, Toast.LENGTH_SHORT).show();
        }
      } else {
        GetData.moveServiceRecord(ctx, patServ);
      }
    }
    updatePatServices();
  }

  /*
   * (non-Javadoc)
   *
   * @see ch.ralratec.lefa.fragments.dialogs.ListDialogChangeService.
   * OnServiceChangedListener#onServiceChanged(ch.ralratec.lefa.classes.PatService,
   * ch.ralratec.lefa.classes.Service)
   */
  @Override
  public void onServiceChanged(PatService patService, Service service) {
    // delete the old entry and insert the changed one, then recalc
    patService.setService(service);
    // The unit follows the new service before the entry is replaced.
    patService.setUnit(service.getUnit());

    // The entry is replaced by deleting the old row and inserting the changed object; each failure
    // reports offline.
    if (!GetData.deletePatService(ctx, patService)) {
      onOnlineModeChangedListener.onOnlineModeChanged(false);
    }

    if (!GetData.insertPatService(ctx, patService)) {
      onOnlineModeChangedListener.onOnlineModeChanged(false);
    }

    DataHandling dataHandling = new DataHandling(ctx);
    // Times are always recalculated here, whatever the time relevance of the old or new service.
    dataHandling.recalcTimes(userId);
    updatePatServices();
  }

  @Override
  public void onServiceSplit(PatService patService, Service service) {
    DataHandling dataHandling = new DataHandling(ctx);

    // The list is only reloaded when the split succeeded.
    if (dataHandling.splitPatService(patService, service)) {
      updatePatServices();
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * ch.ralratec.lefa.fragments.dialogs.EntryDialogTimePick.OnInputChangedListener
   * #onInputChanged(java.util.ArrayList, java.lang.Boolean)
   */
  @Override
  public void onInputChanged(ArrayList<PatService> patServicesList,
                             Boolean newEntry) {
    for (PatService patServ : patServicesList) {
      // newEntry decides between insert and update for every entry of the list.
      if (newEntry) {
        if (!GetData.insertPatService(ctx, patServ)) {
          onOnlineModeChangedListener.onOnlineModeChanged(false);
        }
      } else {
        if (!GetData.updatePatService(ctx, patServ)) {
          onOnlineModeChangedListener.onOnlineModeChanged(false);
        }
      }
    }

    // Only the first entry's service is checked for time relevance, and get(0) needs a list with
    // at least one entry.
    if (patServicesList.get(0).getService().getTimeRelevant() > 0) {
      DataHandling dataHandling = new DataHandling(ctx);
      dataHandling.recalcTimes(userId);
    }
    updatePatServices();
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.support.v4.app.Fragment#onResume()
   */
  @Override
  public void onResume() {
    super.onResume();
    // Dialogs created before a rotation or pause call back through these static listeners, so they
    // are pointed at this instance on every resume.
    DeletePatServiceDialog.updateListener(this);
    ListDialog.updateListener(this);
    ListDialogChangeService.updateListener(this);
    ListDialogSplitServices.updateListener(this);
    EntryDialogTimePick.updateListener(this);
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * ch.ralratec.lefa.data.Sync.OnTaskCompletedListner#onTaskCompleted(java.
   * lang .String)
   */
  @Override
  public void onTaskCompleted(String errMsg) {
    // An empty message means the sync succeeded and the list is reloaded; any error leaves it as
    // it is.
    if (errMsg.length() == 0) {
      updatePatServices();
    }
  }

  /**
   * ModeCallback handling the contextual action mode of the multiple selection
   */
  @SuppressWarnings("deprecation")
  private final class ModeCallback implements AbsListView.MultiChoiceModeListener {
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      // The mode is stored in CombinedView so other code can finish it before the list changes.
      CombinedView.setActionMode(mode);
      mode.setTitle(getString(R.string.actionmode_title));
      getActivity().getMenuInflater().inflate(R.menu.pat_service_context_menu,
          menu);
      return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      // The action runs before finish() because ending the mode clears the checked positions that
      // itemSelected reads.
      itemSelected(item);
      // Close the CAB
      mode.finish();
      return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      mode.finish();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      return true;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position,
                                          long id, boolean checked) {
      // Menu items are enabled and icons greyed after every check change, based on how many rows
      // are checked and who owns them.
      int checkedItemCount = lv.getCheckedItemCount();
      final MenuItem item = mode.getMenu().findItem(R.id.split_service);
      final MenuItem edit = mode.getMenu().findItem(R.id.menu_edit);
      final MenuItem delete = mode.getMenu().findItem(R.id.delete);
      Drawable editDrawable = ContextCompat.getDrawable(getActivity(),
          android.R.drawable.ic_menu_edit);
      Drawable deleteDrawable = ContextCompat.getDrawable(getActivity(),
          android.R.drawable.ic_menu_delete);
      PatService ps;
      int itemCount;
      int size = mode.getMenu().size();
      SparseBooleanArray checkedItems = lv.getCheckedItemPositions();
      if (checkedItems == null) {
        itemCount = 0;
      } else {
        itemCount = checkedItems.size();
      }

      switch (checkedItemCount) {
        case 0:
          mode.setSubtitle(null);
          break;
        case 1:
          mode.setSubtitle(getString(R.string.actionmode_one_selected));
          ps = new PatService();
          for (int i = 0; i < itemCount; i++) {
            if (checkedItems.valueAt(i)) {
              ps = patServices.get(checkedItems.keyAt(i));
            }
          }

          // One own row enables all actions; split stays on only when the service is time
          // relevant, which gives 1.
          if (ps.getUser().getUserId() == userId) {

            if (edit != null) {
              edit.setEnabled(true);
              edit.setIcon(editDrawable);
            }
            if (delete != null) {
              delete.setIcon(deleteDrawable);
            }

            for (int i = 0; i < size; i++) {
              mode.getMenu().getItem(i).setEnabled(true);
            }

            long serviceId = ps.getService().getServiceId();
            if (item != null) {
              // The time relevance is read from the database by service id, not from the service
              // object.
              if (GetData.getServiceTimeRelevant(ctx, serviceId) == 1) {
                item.setEnabled(true);
              } else {
                item.setEnabled(false);
              }
            }
          } else {
            // One foreign row disables every action and greys the delete and edit icons.
            for (int i = 0; i < size; i++) {
              mode.getMenu().getItem(i).setEnabled(false);
            }
            if (deleteDrawable != null & delete != null) {
              // mutate() gives this drawable its own state, so the grey filter does not tint other
              // uses of the same system icon.
              deleteDrawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
              delete.setIcon(deleteDrawable);
            }
            if (editDrawable != null) {
              editDrawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
              edit.setIcon(editDrawable);
            }
            if (edit != null) {
              edit.setIcon(editDrawable);
            }
          }
          break;
        default:
          mode.setSubtitle(checkedItemCount + " "
              + getString(R.string.actionmode_more_selected));
          // Counts checked rows of other users; one such row disables all actions for the whole
          // selection.
          int foreignEntries = 0;
          for (int i = 0; i < itemCount; i++) {
            if (checkedItems.valueAt(i)) {
              ps = patServices.get(checkedItems.keyAt(i));
              if (userId != ps.getUser().getUserId()) {
                foreignEntries++;
              }
            }
          }
          if (foreignEntries > 0) {
            for (int i = 0; i < size; i++) {
              mode.getMenu().getItem(i).setEnabled(false);
            }
            if (deleteDrawable != null & delete != null) {
              deleteDrawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
              delete.setIcon(deleteDrawable);
            }

            if (editDrawable != null) {
              editDrawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            }
            if (edit != null) {
              edit.setIcon(editDrawable);
            }
          } else {
            for (int i = 0; i < size; i++) {
              mode.getMenu().getItem(i).setEnabled(true);
            }
            if (delete != null) {
              delete.setIcon(deleteDrawable);
            }
            if (edit != null) {
              edit.setIcon(editDrawable);
            }
          }
          // With two or more rows split and edit are always disabled and the edit icon greyed, as
          // both work on a single entry.
          if (item != null) {
            item.setEnabled(false);
          }
          if (edit != null) {
            edit.setEnabled(false);
          }
          if (editDrawable != null) {
            editDrawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
          }
          if (edit != null) {
            edit.setIcon(editDrawable);
          }
      }
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see android.support.v4.app.ListFragment#onDestroy()
   */
  @Override
  public void onDestroy() {
    super.onDestroy(); // Always call the superclass
    // clear selection
    ActionMode actionMode = CombinedView.getActionMode();
    if (actionMode != null) {
      // The action mode is held by CombinedView beyond this fragment, so it is finished here to
      // drop the selection.
      CombinedView.getActionMode().finish();
    }
  }
}

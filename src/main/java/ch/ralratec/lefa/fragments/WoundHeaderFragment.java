/*
 * Shows the details of a single wound and lets the user edit or delete it. On the first view
 * creation it reads the case, online flag, care URL and wound id from the arguments. textChanged
 * then fetches the patient's whole wound list in the background and picks the entry whose id
 * matches woundId. That entry is kept in the wound field, which the edit dialog, the delete dialog
 * and the context menu all act on, so they depend on a fetch having matched it. Tapping the text
 * opens the editor, a long press opens an action mode with edit and delete, and a save or a swipe
 * reloads the text.
 */
package ch.ralratec.lefa.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.method.ScrollingMovementMethod;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import ch.ralratec.lefa.activities.CombinedView;
import ch.ralratec.lefa.classes.Patient;
import ch.ralratec.lefa.classes.Wound;
import ch.ralratec.lefa.data.GetData;
import ch.ralratec.lefa.fragments.dialogs.DeleteWoundDialog;
import ch.ralratec.lefa.fragments.dialogs.WoundEntryDialog;

import java.util.ArrayList;

import lefa.ralratec.R;

/**
 * Receives OK from the entry dialog and the confirmation from the delete dialog.
 */
public class WoundHeaderFragment extends Fragment implements WoundEntryDialog.OnOKPressedListener,  DeleteWoundDialog.OnDeleteListener{
    private Patient activePatient;
    private boolean onlineMode;
    private SwipeRefreshLayout swipeLayout;
    TextView text;
    private View view;

    /**
     * Kept per instance and also used to build the fetch URL.
     */
    public String urlCare = "";

    /**
     * Id of the wound to show, from the WoundId argument; 0 when absent.
     */
    long woundId;
    /**
     * The latest matching entry from a fetch; null until a fetch finds the id.
     */
    Wound wound;

    public WoundHeaderFragment() {
    }

    public static WoundHeaderFragment newInstance(Bundle data){
        WoundHeaderFragment fragment = new WoundHeaderFragment();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // The instance is retained across recreation. A retained instance skips setup and returns
        // the view kept in the field again; a new one (also after the process was killed) sets up.
        setRetainInstance(true);

        // The view is built only once; later calls return the same view, so the arguments are read
        // only here.
        if (view == null) {
            final long selectedPatient = getArguments().getLong("CaseId", 0);
            if (selectedPatient>0) activePatient = GetData.getPatientDetails(getContext(), selectedPatient );
            onlineMode = getArguments().getBoolean("OnlineMode", true);
            urlCare =  getArguments().getString("UrlCare", "");
            woundId = getArguments().getLong("WoundId", 0);

            view = inflater.inflate(R.layout.fragment_details, container, false);

            final TextView title = (TextView) view.findViewById(R.id.title);
            title.setText("Wunde");

            text = (TextView) view.findViewById(R.id.text_details);
            text.setOnLongClickListener(new View.OnLongClickListener()
            {
                public boolean onLongClick(View v)
                {
                    // Starts a contextual action mode on the text; its callback hands the mode to
                    // CombinedView.
                    text.startActionMode(new ActionModeCallback());
                    return true;
                }
            });

            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if(CombinedView.getActionMode() != null) CombinedView.getActionMode().finish();
                    editWound();
                }
            });

            swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
            swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    swipeLayout.setRefreshing(true);
                    // The spinner shows for two seconds, then hides, and the text is fetched
                    // again.
                    new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    swipeLayout.setRefreshing(false);
                                    textChanged();
                                }
                            }, 2000);
                }
            });

            textChanged();
        }
        return view;
    }

    /**
     * Fetches the wound list in the background and then shows the wound on the UI thread.
     * activePatient must be set. In offline mode or on a failed fetch, the text is cleared.
     */
    private void textChanged()  {

        final TextView text = (TextView) view.findViewById(R.id.text_details);
        if (text != null) {
            // Lets long details scroll inside the text view.
            text.setMovementMethod(new ScrollingMovementMethod());

            // Uses this fragment's own care URL, so an empty UrlCare argument gives a path that
            // starts with WoundList/.
            final String url = urlCare + "WoundList/" + activePatient.getExtCaseId();
            new AsyncTask<Void, Void, ArrayList<Wound>>() {
                @Override
                protected ArrayList<Wound> doInBackground(final Void... params) {
                    ArrayList<Wound> woundList = null;
                    if (onlineMode) {
                        try {
                            woundList = GetData.getWoundsList( url);
                        } catch (final Exception e) {
                        }
                    }
                    return woundList;
                }

                @Override
                protected void onPostExecute(final ArrayList<Wound> woundList) {
                    String details = "";

                    if (woundList != null) {
                        int i = 0;
                        // Linear search by id: with ids 5, 9 and 12 and woundId 9 it stops at i =
                        // 1; with woundId 7 it ends at i = 3, the list size, so nothing is shown.
                        while (i < woundList.size() && woundList.get(i).getWoundId() != woundId) {
                            i++;
                        }
                        // the wound may no longer be in the list
                        if (i < woundList.size()) {
                            wound = woundList.get( i);
                            // The type goes on the first line, followed by the labelled location,
                            // cause and remarks, one per line.
                            details = wound.getType() + "\n" +
                                    "Ort: " + wound.getLocalization() + "\n" +
                                    "Ursache: " + wound.getCause() + "\n" +
                                    "Bemerkungen: " + wound.getRemark();
                        }
                    }
                    // A miss leaves the text empty but does not clear the wound field, so edit and
                    // delete still act on the last match.
                    text.setText(details);
                }
            }.execute();
        }
    }

    private void editWound() {
        // Passes the wound currently held, which stays null until a fetch has matched one.
        WoundEntryDialog dialog = WoundEntryDialog.newInstance( this, urlCare, wound);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        dialog.show(fm, "dialog");
    }

    @Override
    public void onOKPressed(final Wound item) {
        // After a successful save the details are fetched again; otherwise the old text stays.
        if (GetData.insertOrUpdateWound(getContext(), item)) {
            textChanged();
        }
    }

    private void deleteWound() {
        // Uses this fragment's own fragment manager, unlike the edit dialog, which uses the
        // activity's support manager.
        DeleteWoundDialog.newInstance( this, wound).show( getFragmentManager(), "dialog");
    }

    @Override
    public void onDelete(final Wound item) {
        // Marks the held wound as deleted, then saves the item from the dialog; on success it goes
        // back out of the detail screen, otherwise it shows a short notice.
        wound.setDeleted( true);
        if (GetData.insertOrUpdateWound(getContext(), item)) {
            getActivity().onBackPressed();
        } else {
            Toast.makeText(getContext(), "Nicht gespeichert", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inflates the wound context menu and publishes the mode to CombinedView, where other views
     * close it.
     */
    public class ActionModeCallback implements ActionMode.Callback
    {
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.wound_context_menu, menu);
            CombinedView.setActionMode( mode);
            return true;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            switch (item.getItemId())
            {
                case R.id.menu_delete:
                    deleteWound();
                    break;
                case R.id.menu_edit:
                    editWound();
                    break;
                default:
                    break;
            }
            // Every click, handled or not, ends the action mode.
            mode.finish();
            return true;
        }

        public void onDestroyActionMode(ActionMode mode)
        {
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this fragment again as the entry dialog's OK target on every resume.
        WoundEntryDialog.updateListener( this);
    }
}

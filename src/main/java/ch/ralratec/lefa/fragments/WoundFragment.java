/*
 * Shows the active patient's wounds as a list and lets the user open one or add a new one.
 * Patient, user, online flag and care URL come from the fragment arguments on a fresh start, and
 * setPatient and setOnlineMode can change them later. Each such change, a swipe refresh, a
 * successful save from the entry dialog and each resume start an UpdateContent task. That task
 * fetches the list off the UI thread into the shared wounds field, then rebuilds the adapter on
 * the UI thread. Tapping a row opens the Wounds activity for that wound, and the add button opens
 * a WoundEntryDialog whose OK result is saved and triggers a reload.
 */
package ch.ralratec.lefa.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.ralratec.lefa.activities.CombinedView;
import ch.ralratec.lefa.activities.Wounds;
import ch.ralratec.lefa.classes.Patient;
import ch.ralratec.lefa.classes.User;
import ch.ralratec.lefa.classes.Wound;
import ch.ralratec.lefa.data.GetData;
import ch.ralratec.lefa.fragments.dialogs.WoundEntryDialog;
import ch.ralratec.lefa.itemadapter.WoundAdapter;

import java.util.ArrayList;
import java.util.Date;

import lefa.ralratec.R;

/**
 * Acts as its own row click listener, refresh listener and dialog OK listener, so the adapter, the
 * swipe layout and the entry dialog all call back into this instance.
 */
public class WoundFragment extends Fragment implements WoundAdapter.ViewHolder.ClickListener,
        SwipeRefreshLayout.OnRefreshListener, WoundEntryDialog.OnOKPressedListener {
    private Context ctx;
    private FragmentManager fm;
    private SwipeRefreshLayout swipeLayout;
    private boolean onlineMode;
    private Patient activePatient;
    /**
     * Static, so a user loaded by one instance stays visible to later instances; it is set only
     * when the arguments carry a positive UserId.
     */
    private static User activeUser;
    /**
     * Set in onCreateView and read again in onActivityCreated to find the swipe container.
     */
    private static View view;
    private ActionMode actionMode;

    /**
     * Public and static; filled from the UrlCare argument and passed on to the entry dialog and
     * the Wounds activity, while the list fetch reads CombinedView.getUrlCare() instead.
     */
    public static String urlCare ="";

    RecyclerView recyclerView;
    /**
     * Written by UpdateContent on a background thread and read on the UI thread; set to null when
     * there is no patient or in offline mode.
     */
    ArrayList<Wound> wounds;
    private WoundAdapter woundAdapter;

    public WoundFragment() {
    }

    /**
     * Expected arguments, read in onActivityCreated: CaseId and UserId as longs, OnlineMode as a
     * boolean and UrlCare as a string.
     */
    public static WoundFragment newInstance(Bundle data){
        WoundFragment fragment = new WoundFragment();
        fragment.setArguments(data);
        return fragment;
    }

    /**
     * Nothing happens for a null patient or while detached from an activity; otherwise any open
     * action mode ends and the list reloads for the new patient.
     */
    public void setPatient(Patient item) {
        if (item != null & getActivity() != null) {
            activePatient = item;
            if (actionMode != null) {
                actionMode.finish();
            }
            new UpdateContent( this).execute();
        }
    }

    /**
     * Reloads only when the flag actually changes; switching to offline empties the list because
     * UpdateContent then sets wounds to null.
     */
    public void setOnlineMode(Boolean onlineModeNew) {
        if (onlineMode != onlineModeNew) {
            onlineMode = onlineModeNew;
            new UpdateContent( this).execute();
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_list_graphic_rv, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.message_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL));

        final TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(getString(R.string.wound_title));

        final ImageButton button = (ImageButton) view.findViewById(R.id.imageButton);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Closes the action mode shared through CombinedView before the entry dialog
                // opens.
                if(CombinedView.getActionMode() != null) CombinedView.getActionMode().finish();
                addWound();
            }
        });


        // This list has no search, so the layout's search row is hidden.
        final LinearLayout layoutSearch = (LinearLayout) view.findViewById(R.id.search_view);
        layoutSearch.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ctx = getActivity().getApplicationContext();
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        swipeLayout.setOnRefreshListener(this);

        // Arguments are read only on a fresh start; after recreation from saved state no reload
        // starts here, and onResume reloads instead.
        if (savedInstanceState == null) {
            try {
                // A missing or non-positive CaseId or UserId leaves the patient or user as it was;
                // for example, CaseId 0 keeps activePatient null, so the list stays empty and the
                // add button does nothing.
                final long selectedPatient = getArguments().getLong("CaseId", 0);
                if (selectedPatient>0) activePatient = GetData.getPatientDetails(getContext(), selectedPatient );

                final long selectedUser = getArguments().getLong("UserId", 0);
                if (selectedUser>0) activeUser = GetData.getUser(getContext(), selectedUser);

                // Online mode defaults to true when the argument is absent.
                onlineMode = getArguments().getBoolean("OnlineMode", true);
                urlCare =  getArguments().getString("UrlCare", "");

            } catch (final Exception e) {

            }
            new UpdateContent(this).execute();

        }

        fm = getFragmentManager();

    }

    @Override
    public void onRefresh() {
        // The spinner shows for two seconds, then hides, and only then does the reload start.
        swipeLayout.setRefreshing(true);
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        swipeLayout.setRefreshing(false);
                        new UpdateContent( WoundFragment.this).execute();
                    }
                }, 2000);
    }

    @Override
    public void onOKPressed(final Wound item) {
            // Reloads only when the save succeeded; after a failed save the list stays as it was.
            if (GetData.insertOrUpdateWound(ctx, item)) {
                new UpdateContent( WoundFragment.this).execute();
            }
    }

    @Override
    public void onItemClicked(final int position) {
        if (actionMode != null) {
            actionMode.finish();
        }
        // The position indexes the wounds list that the current adapter was built from.
        editPosition(wounds.get( position));
    }

    @Override
    public boolean onItemLongClicked(final int position) {
        // Returning false leaves long presses unhandled, so no selection starts from the list.
        return false;
    }

    private void editPosition(final Wound item) {
        final Bundle bundle = new Bundle();
        // activeUser and activePatient must be non-null here.
        bundle.putLong("USERID",   activeUser.getUserId());
        bundle.putString("URL", urlCare);
        bundle.putBoolean("ONLINE_MODE", onlineMode);
        bundle.putLong("CASE_ID", activePatient.getCaseId());
        bundle.putLong("WOUNDID",   item.getWoundId());

        Intent wound = new Intent(getActivity(), Wounds.class);
        wound.putExtras(bundle);

        startActivity(wound);
    }

    private class UpdateContent extends AsyncTask<Void, Void, Integer> {
        /**
         * Handed to each new adapter; the fragment passes itself.
         */
        WoundAdapter.ViewHolder.ClickListener listener;

        public UpdateContent(final WoundAdapter.ViewHolder.ClickListener listener) {
            this.listener = listener;
        }

        @Override
        protected Integer doInBackground(final Void... params) {
            // Relaxes the calling thread's policy to permit all operations before the fetch.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            if (activePatient != null) {
                // The URL is CombinedView's care URL, then WoundList/, then the patient's external
                // case id; for example, case 42 gives the base followed by WoundList/42.
                final String url = CombinedView.getUrlCare() + "WoundList/" + activePatient.getExtCaseId();
                if (onlineMode) {
                    try {
                        // If the fetch throws, the exception is dropped and wounds keeps its
                        // previous value.
                        wounds = GetData.getWoundsList( url);
                    } catch (final Exception e) {
                    }
                } else {
                    wounds = null;
                }
            } else {
                wounds = null;
            }
            // The result is a constant; onPostExecute reads the wounds field instead.
            return 1;
        }


        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Integer result) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            // The adapter is cleared first, so a null or empty result shows an empty list instead
            // of the old rows.
            recyclerView.setAdapter(null);

            if ((wounds != null) ) {
                if (!wounds.isEmpty()) {
                    // A new adapter is built on every reload rather than the old one being
                    // updated.
                    woundAdapter = new WoundAdapter( listener, wounds);
                    recyclerView.setAdapter(woundAdapter);
                }
            }
        }
    }

    /**
     * A new wound is prefilled from the current user and patient, with empty texts and today's
     * date. Without a patient nothing opens; the user must be non-null.
     */
    private void addWound() {
        if (activePatient == null) {
            return;
        }
        Wound item = new Wound();
        item.setVisumCare( activeUser.getVisum());
        item.setExtUserId( activeUser.getExtUserId());
        item.setExtCaseId( activePatient.getExtCaseId());
        item.setRemark( "");
        item.setCause( "");
        item.setLocalization( "");
        item.setWoundDate( new Date());

        WoundEntryDialog dialog = WoundEntryDialog.newInstance( this, urlCare, item);
        // Shown through the activity's support fragment manager, not the fm field.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        dialog.show(fm, "dialog");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ends any shared action mode when this fragment is destroyed.
        if(CombinedView.getActionMode() != null) CombinedView.getActionMode().finish();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this instance again as the entry dialog's OK target, then reloads the list on
        // every resume.
        WoundEntryDialog.updateListener( this);
        new UpdateContent( this).execute();
    }

}

/*
 * Lists the history entries of one wound in a RecyclerView, keeps one row selected and reports the
 * selected entry to the hosting activity through OnWoundDetailSelectedListener. The arguments
 * bundle supplies the service URL, wound id, online flag and user id; update starts an
 * UpdateContent task that loads the list in the background and rebuilds the adapter when it
 * finishes. The add button opens WoundHistoryEntryDialog with a new entry prefilled from the
 * active user, and an entry confirmed there is stored and followed by a reload. The instance is
 * retained, so its view, list and selection survive activity recreation.
 */
package ch.ralratec.lefa.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.ralratec.lefa.activities.CombinedView;
import ch.ralratec.lefa.classes.User;
import ch.ralratec.lefa.classes.WoundDetail;
import ch.ralratec.lefa.data.GetData;
import ch.ralratec.lefa.fragments.dialogs.WoundHistoryEntryDialog;
import ch.ralratec.lefa.itemadapter.WoundDetailAdapter;

import java.util.ArrayList;
import java.util.Date;

import lefa.ralratec.R;

public class WoundDetailListFragment extends Fragment implements WoundDetailAdapter.ViewHolder.ClickListener,
        SwipeRefreshLayout.OnRefreshListener, WoundHistoryEntryDialog.OnOKPressedListener {

    /**
     * Reports the tapped entry, then remembers its position so that the next reload selects the
     * same row again.
     */
    @Override
    public void onItemClicked(int position) {
        if (woundDetails != null) {
            onWoundDetailSelectedListener.onWoundDetailSelected(woundDetails.get(position));
        }
        cursorPosition = position;
        woundDetailAdapter.setSingleSelection(position);
    }

    long woundId;
    private boolean onlineMode;
    private User activeUser;
    /**
     * Index of the selected row; UpdateContent resets it to 0 when it falls outside the loaded
     * list.
     */
    private int cursorPosition = 0;
    /**
     * Static, so every instance reports to the activity most recently set here or in
     * onActivityCreated.
     */
    private static OnWoundDetailSelectedListener onWoundDetailSelectedListener;
    private SwipeRefreshLayout swipeLayout;
    private WoundDetailAdapter woundDetailAdapter;
    private View view;
    /**
     * Set once in onActivityCreated to the application context; used for storing entries and
     * handed to each UpdateContent.
     */
    private Context ctx;
    RecyclerView recyclerView;
    private ArrayList<WoundDetail> woundDetails;

    public interface OnWoundDetailSelectedListener {
        void onWoundDetailSelected(WoundDetail woundDetail);
    }

    /**
     * Reloads the list only when storing the entry from the dialog succeeds.
     */
    public void onOKPressed(WoundDetail woundDetail) {
        if (GetData.insertOrUpdateWoundDetail(ctx, woundDetail)) {
            update();
        }
    }

    /**
     * Lets the activity register itself again after recreation; an activity that does not
     * implement the interface gets a ClassCastException naming it.
     */
    public static void updateListener(Activity activity) {
        try {
            onWoundDetailSelectedListener = (OnWoundDetailSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnWoundDetailSelectedListener");
        }
    }

    public String urlCare = "";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setRetainInstance(true);

        // The retained view is reused after recreation, so setup and listeners happen once per
        // instance.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_list_graphic_rv, container, false);

            recyclerView = (RecyclerView) view.findViewById(R.id.message_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(R.string.wound_history);

            ImageButton imageButton = (ImageButton) view.findViewById(R.id.imageButton);
            imageButton.setVisibility(ImageButton.VISIBLE);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CombinedView.getActionMode() != null) {
                        CombinedView.getActionMode().finish();
                    }
                    addWoundHistory();
                }
            });

            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.search_view);
            linearLayout.setVisibility(LinearLayout.GONE);
        }
        return view;
    }

    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // swipeLayout is only assigned inside this block, so it marks the one-time setup: later
        // calls neither re-read the arguments nor reload.
        if (swipeLayout == null) {
            onWoundDetailSelectedListener = (OnWoundDetailSelectedListener) getContext();
            ctx = getActivity().getApplicationContext();

            swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
            swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);
            swipeLayout.setOnRefreshListener(this);

            // retrieve arguments
            try {
                // Missing keys fall back to online mode, an empty URL and user id 0; with id 0 no
                // user is loaded and the add button does nothing.
                onlineMode = getArguments().getBoolean("OnlineMode", true);
                urlCare = getArguments().getString("UrlCare", "");
                long userId = getArguments().getLong("UserId", 0);
                if (userId > 0) {
                    activeUser = GetData.getUser(getContext(), userId);
                }
                // The selection and the loaded entries are reset only when a different wound is
                // shown. Because the instance is retained, woundId still holds the previous wound.
                if (getArguments().getLong("WoundId", 0) != woundId) {
                    cursorPosition = 0;
                    woundDetails = null;
                    woundId = getArguments().getLong("WoundId", 0);
                }
            } catch (Exception e) {
            }

            // update only starts the background task; the adapter and the selection are set in its
            // onPostExecute.
            update();
            if (woundDetailAdapter != null) {
                woundDetailAdapter.setSingleSelection(cursorPosition);
            }
        }
    }

    /**
     * Shows the indicator for 2000 ms, then stops it and starts a reload.
     */
    public void onRefresh() {
        swipeLayout.setRefreshing(true);
        (new Handler()).postDelayed(
                new Runnable() {
                    public void run() {
                        swipeLayout.setRefreshing(false);
                        update();
                    }
                }, 2000); // Delay in millis
    }

    public void update() {
        // The three parameters must stay in the order doInBackground casts them; with urlCare U
        // and woundId 7 the task requests U + "WoundDetailList/7".
        new UpdateContent(ctx, this).execute(urlCare + "WoundDetailList/", woundId, onlineMode);
    }

    private class UpdateContent extends AsyncTask<Object, Void, Integer> {
        private Context _ctx;
        WoundDetailAdapter.ViewHolder.ClickListener listener;

        UpdateContent(Context ctx, WoundDetailAdapter.ViewHolder.ClickListener listener) {
            _ctx = ctx;
            this.listener = listener;
        }

        @Override
        protected Integer doInBackground(final Object... params) {
            final String urlCare = (String) params[0];
            final long woundId = (Long) params[1];
            final Boolean onlineMode = (Boolean) params[2];

            // Lifts every StrictMode restriction on the thread running this task.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // result is always 1, and onPostExecute does not look at it.
            int result = 1;

            String url = urlCare + woundId;

            if (onlineMode) {
                try {
                    // When the call throws, woundDetails keeps its previous value (none for a
                    // newly shown wound). Offline mode clears it.
                    woundDetails = GetData.getWoundDetailList(url);
                } catch (Exception e) {
                }
            } else {
                woundDetails = null;
            }

            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Integer result) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // The adapter is cleared first, so a null or empty result leaves the list empty and
            // the host is not told of any selection.
            recyclerView.setAdapter(null);
            if (woundDetails != null) {
                if (!woundDetails.isEmpty()){
                    woundDetailAdapter = new WoundDetailAdapter(listener, woundDetails);
                    recyclerView.setAdapter(woundDetailAdapter);

                    // Keeps the stored selection inside the new list: with cursorPosition 5 and 3
                    // entries it falls back to 0, after which that entry is highlighted and
                    // reported so the host can show its details.
                    if (cursorPosition >= woundDetails.size()) cursorPosition = 0;
                    woundDetailAdapter.setSingleSelection(cursorPosition);
                    onWoundDetailSelectedListener.onWoundDetailSelected(woundDetails.get(cursorPosition));
                }
            }
        }
    }


    /**
     * Prefills a new entry with the active user's visum and external id, the current wound id and
     * the current time before the dialog opens.
     */
    private void addWoundHistory() {
        WoundDetail woundDetail = new WoundDetail();
        // Needs activeUser, which is loaded only when the UserId argument is above 0; without it
        // nothing opens.
        if (activeUser == null) {
            return;
        }
        woundDetail.setVisumCare(activeUser.getVisum());
        woundDetail.setExtUserId(activeUser.getExtUserId());
        woundDetail.setWoundId(woundId);
        woundDetail.setWoundDetailDate(new Date());

        WoundHistoryEntryDialog woundHistoryEntryDialog = WoundHistoryEntryDialog.newInstance(this, urlCare, woundDetail);
        woundHistoryEntryDialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (CombinedView.getActionMode() != null) {
            CombinedView.getActionMode().finish();
        }
    }

    /**
     * Returning false leaves long presses on rows unconsumed; this list has no long-press action.
     */
    @Override
    public boolean onItemLongClicked(int position) {
        return false;
    }
}

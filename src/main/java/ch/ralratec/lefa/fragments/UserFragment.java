/*
 * Lists every user except the active one and reports the chosen user's id to the host activity,
 * which must implement OnUserSelectedListener. The active user comes from the ActiveUserId
 * argument in onCreate, and getUsers rebuilds the list from GetData and drops that user. The
 * instance and its view are retained, so the swipe refresh and the first load are set up only
 * while swipeLayout is still null, while the listener cast runs on every onActivityCreated. On a
 * fresh start the first listed user is selected.
 */
package ch.ralratec.lefa.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.ralratec.lefa.classes.User;
import ch.ralratec.lefa.data.GetData;
import ch.ralratec.lefa.itemadapter.UserAdapter;

import java.util.ArrayList;

import lefa.ralratec.R;

public class UserFragment extends Fragment implements UserAdapter.ViewHolderUser.ClickListener {
    UserFragment fragment;
    User activeUser;
    RecyclerView recyclerView;
    private OnUserSelectedListener onUserSelectedListener;
    private View view;
    private UserAdapter userAdapter;
    private SwipeRefreshLayout swipeLayout;
    private ArrayList<User> userArrayList;
    /**
     * Static: the last clicked position, written in onItemClicked and shared by all instances.
     */
    static int cursorPosition;

    public interface OnUserSelectedListener {
        void onUserSelected(long id);
    }

    public static UserFragment newInstance(long userId) {
        UserFragment fragment = new UserFragment();
        Bundle args = new Bundle();
        args.putLong("ActiveUserId", userId);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            long aUserId = getArguments().getLong("ActiveUserId", 0);
            // Looked up once per instance; since the instance is retained, this user survives
            // activity re-creation.
            activeUser = GetData.getUser(getContext(), aUserId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The instance is retained across re-creation. The view is inflated only by a new instance
        // (also one the system restores after the process was killed), and otherwise the kept view
        // is returned.
        setRetainInstance(true);
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_user, container, false);
            recyclerView = view.findViewById(R.id.message_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
          }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (swipeLayout == null) {
            swipeLayout = view.findViewById(R.id.swipe_container);
            swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);

            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The spinner shows for 2000 ms, then is hidden and getUsers reloads
                    // synchronously on the main thread.
                    swipeLayout.setRefreshing(true);

                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            swipeLayout.setRefreshing(false);
                            getUsers();
                        }
                    }, 2000);
                }
            });

            getUsers();
        }
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            onUserSelectedListener = (OnUserSelectedListener) getContext();
        } catch (ClassCastException e) {
            throw new ClassCastException(getContext().toString()
                    + " must implement OnPatientSelectedListener");
        }
        // Set first user in List to selected user
        if (savedInstanceState == null) {
            setUser(0);
        }
    }

    /**
     * Finds the active user's index by linear scan and removes it, so activeUser must be set and
     * present in the list. Example: ids [3, 7, 9] with active user 7 stop at idx 1, leaving [3,
     * 9]. An empty remainder gives a null adapter, which clears the list. Afterwards it scrolls to
     * the last entry.
     */
    private void getUsers() {
        int idx;

        userArrayList = GetData.getUserList(getContext());
        for(idx=0; userArrayList.get(idx).getUserId() != activeUser.getUserId(); idx++);
        userArrayList.remove(idx);

      if (userArrayList.size() > 0) {
          userAdapter = new UserAdapter(this, userArrayList);
        }
        else{
            userAdapter = null;
        }
        recyclerView.setAdapter(userAdapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.scrollToPosition(userArrayList.size() - 1);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        onUserSelectedListener = null;
    }

    /**
     * Highlights the row and passes that user's id to the host; any failure, such as an empty
     * list, a null adapter or a listener cleared in onDetach, is swallowed and nothing is
     * selected.
     */
    private void setUser(int position) {
        try {
            long userId = userArrayList.get(position).getUserId();
            userAdapter.setSingleSelection(position);
            onUserSelectedListener.onUserSelected(userId);
        } catch (Exception e) {
            e.getMessage();
        }
    }


    @Override
    public void onItemClicked(int position) {
        setUser(position);
        // Stored after the selection attempt, even when setUser swallowed a failure.
        UserFragment.cursorPosition = position;
    }


    @Override
    public boolean onItemLongClicked(int position) {
        // Returning false leaves long clicks unhandled.
        return false;
    }
}

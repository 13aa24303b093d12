/*
 * Keeps two ids: the active user, from the arguments, and the conversation partner, from setUser
 * or the saved state. updateMessages loads both users, reads their messages through GetData,
 * writes back each unread message of author type ISRESPONCE as read and binds the list scrolled to
 * its end. It returns early until both the view exists and a partner is set, so setUser and
 * onActivityCreated both call it, and whichever comes second loads the page. sendMessage stores a
 * typed message, then reloads.
 */
package ch.ralratec.lefa.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import ch.ralratec.lefa.Constants;
import ch.ralratec.lefa.classes.Message;
import ch.ralratec.lefa.classes.User;
import ch.ralratec.lefa.data.GetData;
import ch.ralratec.lefa.itemadapter.MessagesAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import lefa.ralratec.R;

/**
 * Conversation between the active user and the user chosen in the messenger, read from the local
 * database. Shown messages to the active user are marked read; a new message is stored locally
 * with Modified = 1 and sent by the next SyncMessages run.
 */
public class MessageFragment extends Fragment implements MessagesAdapter.ViewHolder.ClickListener {
    /**
     * Taken from the ActiveUserId argument and left at 0 when there are no arguments; the
     * arguments come back with a recreated fragment, so it is not saved separately.
     */
    private long activeUserId;
    /**
     * 0 until the host reports a user.
     */
    private long selectedUserId;
    /**
     * Null until onCreateView, which updateMessages uses as the sign that nothing can be shown
     * yet.
     */
    private View view;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeLayout;

    /**
     * Putting the id in the arguments lets a fragment recreated by the system read it again in
     * onCreate.
     */
    public static MessageFragment newInstance(long activeUserId) {
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putLong("ActiveUserId", activeUserId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            activeUserId = getArguments().getLong("ActiveUserId", 0);
        }
        // Restores the partner after recreation; without it the page stays empty until the host
        // calls setUser again.
        if (savedInstanceState != null) {
            selectedUserId = savedInstanceState.getLong("SelectedUserId", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_message, container, false);
        recyclerView = view.findViewById(R.id.message_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        view.findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        swipeLayout = view.findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // The reload reads the local database on the calling thread, so the spinner can be stopped
        // right after it returns.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateMessages();
                swipeLayout.setRefreshing(false);
            }
        });
        // A user reported before the view existed is loaded now.
        updateMessages();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("SelectedUserId", selectedUserId);
    }

    /**
     * Shows the conversation with the given user. May come before the view exists; the id is kept
     * and loaded in onActivityCreated.
     */
    public void setUser(long selectedUserId) {
        this.selectedUserId = selectedUserId;
        updateMessages();
    }

    /**
     * Reloads the conversation from the local database and marks the shown messages to the
     * active user read.
     */
    public void updateMessages() {
        // Before onCreateView recyclerView is still null, and 0 means no partner yet; either way
        // there is nothing to show.
        if (view == null || selectedUserId == 0) {
            return;
        }
        User caller = GetData.getUser(getContext(), activeUserId);
        User otherUser = GetData.getUser(getContext(), selectedUserId);
        // An id that the local database does not know leaves the current list as it is.
        if (caller == null || otherUser == null) {
            return;
        }
        ArrayList<Message> messages = GetData.getMessageListOfUser(getContext(), caller, otherUser);
        // One timestamp for the whole pass, so every message marked here gets the same read and
        // modified time.
        Date now = new Date();
        for (Message message : messages) {
            // Only unread messages of type ISRESPONCE are written, so a reload with nothing new
            // makes no database writes.
            if (message.getAuthorType() == Constants.ISRESPONCE && !message.isRead()) {
                message.setRead(true);
                message.setTimeRead(now);
                message.setLastModified(now);
                message.setModified(Constants.MODIFIED_TABLET);
                GetData.insertOrUpdateMessageDB(getContext(), message);
            }
        }
        recyclerView.setAdapter(new MessagesAdapter(this, messages));
        if (messages.size() > 0) {
            // Position size - 1 is the newest message, so 12 messages scroll to position 11; an
            // empty list is skipped because -1 is no valid position.
            recyclerView.scrollToPosition(messages.size() - 1);
        }
    }

    /**
     * Stores the typed text as a new message to the selected user.
     */
    private void sendMessage() {
        EditText input = view.findViewById(R.id.message_input);
        String text = input.getText().toString().trim();
        // Empty input, input that is only whitespace before trim, and no partner all send nothing.
        if (text.length() == 0 || selectedUserId == 0) {
            return;
        }
        Date now = new Date();
        Message message = new Message();
        // A fresh random UUID is the message's id; Sent starts false.
        message.setUUID(UUID.randomUUID().toString());
        message.setExtUserIdSender(activeUserId);
        message.setExtUserIdRecipient(selectedUserId);
        message.setCreated(now);
        message.setLastModified(now);
        message.setSent(false);
        message.setRead(false);
        message.setDeleted(false);
        message.setModified(Constants.MODIFIED_TABLET);
        message.setContent(text);
        // The input is cleared only if the store reports success, so the text survives a failed
        // insert; the list is reloaded either way.
        if (GetData.insertOrUpdateMessageDB(getContext(), message)) {
            input.setText("");
        }
        updateMessages();
    }

    /**
     * Clicks on a message are ignored.
     */
    @Override
    public void onItemClicked(int position) {
    }

    @Override
    public boolean onItemLongClicked(int position) {
        // False leaves the long click unhandled.
        return false;
    }
}

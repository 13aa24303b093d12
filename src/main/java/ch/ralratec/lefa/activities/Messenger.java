/*
 * Shows a messaging screen with a user list fragment and a message fragment for the user id passed
 * in the start intent, and polls for new messages while the screen is visible. Picking a user in
 * the list calls onUserSelected, which points the message fragment at that user and stores the id
 * in a static field. A runnable on the handler reschedules itself and starts a SyncMessages task
 * every 5000 ms from onResume until onStop clears the handler. When a task finishes with a
 * positive result, the message fragment reloads.
 */
package ch.ralratec.lefa.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import ch.ralratec.lefa.data.SyncMessages;
import ch.ralratec.lefa.fragments.MessageFragment;
import ch.ralratec.lefa.fragments.UserFragment;

import lefa.ralratec.R;

public class Messenger extends AppCompatActivity implements UserFragment.OnUserSelectedListener,
        SyncMessages.OnTaskCompletedListner {

    Handler mHandler = new Handler();
    /**
     * Polling period in milliseconds. It sets both the first delay after resuming and the gap
     * between syncs.
     */
    int milliSeconds = 5000;

    MessageFragment messageFragment;
    UserFragment userfragment;
    private static final String M_TAG = "messenger fragment tag";
    private static final String U_TAG = "messenger user fragment tag";

    /**
     * Static, so it is shared by all Messenger instances and outlives this one; set only in
     * onUserSelected and read through getSelectedUserId.
     */
    static long userId;
    /**
     * User id from the start intent's ActiveUserId extra, 0 when the intent has no extras. It is
     * given to both fragments and to every sync task.
     */
    long activeUserId;


    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            // Rescheduling before the task starts keeps the 5000 ms rhythm independent of how long
            // a sync takes. The loop ends only when the handler's callbacks are removed.
            mHandler.postDelayed(mUpdateTimeTask, milliSeconds);
            SyncMessages syncMessages = new SyncMessages(Messenger.this,
                    Messenger.this,
                    activeUserId);
            syncMessages.execute(false);
        }
    };


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_messenger);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            activeUserId = b.getLong("ActiveUserId");
        }


        // Fragments are added only on a fresh start. After recreation the fragment manager
        // restores them under the same tags, which the callbacks below look up.
        if (savedInstanceState == null) {
            messageFragment = MessageFragment.newInstance(activeUserId);
            userfragment = UserFragment.newInstance(activeUserId);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            fragmentTransaction.add(R.id.MessagesFragment, messageFragment, M_TAG);
            fragmentTransaction.add(R.id.MessengerUserFragment, userfragment, U_TAG);
            fragmentTransaction.commit();
            getFragmentManager().executePendingTransactions();

        }

    }

    public static long getSelectedUserId() {
        return userId;
    }


    @Override
    public void onUserSelected(long selectedUserId) {

        messageFragment = (MessageFragment)
                getSupportFragmentManager().findFragmentByTag(M_TAG);
        messageFragment.setUser(selectedUserId);

        userId = selectedUserId;

    }

    @Override
    public void onTaskCompleted(Long result) {

        // Only a positive result reloads the messages. Zero or a negative value leaves the shown
        // messages as they are.
        if(result > 0) {

            messageFragment = (MessageFragment)
                    getSupportFragmentManager().findFragmentByTag(M_TAG);
           messageFragment.updateMessages();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Removing every callback and message stops the polling loop while the screen is not
        // visible.
        mHandler.removeCallbacksAndMessages(null);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first sync after resuming runs 5000 ms later, not immediately. A loop still running
        // from a resume without a stop is dropped first, so only one loop polls.
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, milliSeconds);


    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

}

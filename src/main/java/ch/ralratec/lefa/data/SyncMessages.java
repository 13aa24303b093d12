/*
 * Background message exchange with the LEFA server for one user. It pushes locally modified
 * messages, then pulls the ones changed since LAST_MESSAGES_UPDATE, posts a notification when the
 * user has unread messages, and stores a new time. The callback receives how many messages were
 * copied.
 */
package ch.ralratec.lefa.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import ch.ralratec.lefa.Constants;
import ch.ralratec.lefa.Utilities;
import ch.ralratec.lefa.activities.Messenger;
import ch.ralratec.lefa.classes.SendNotification;

import java.util.Date;

public class SyncMessages extends AsyncTask<Object, Integer, Long> {

    private Context ctx = null;
    private OnTaskCompletedListner mCallback;
    /**
     * Replaced by the constructor argument; it is the user whose unread messages decide the
     * notification.
     */
    private long userId = 1;
    public interface OnTaskCompletedListner{
        public void onTaskCompleted(Long number);
    }

    public SyncMessages(OnTaskCompletedListner callback, Context context, long userId){
        this.ctx = context;
        this.mCallback = callback;
        this.userId = userId;
    }

    @Override
    protected Long doInBackground(Object[] arg0) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String time;
        long numberOfMessages = 0;
        long receiverId = 0;
        Boolean useSsl = sharedPrefs.getBoolean("prefs_use_ssl",true);
        String ipAddressLefa = sharedPrefs.getString("ip_address", "");
        // An empty address stays empty instead of being passed through Utilities.checkUrlLefa.
        if(! ipAddressLefa.equals(""))
            ipAddressLefa = Utilities.checkUrlLefa(ctx,ipAddressLefa, useSsl);

        // The same editor is used at the end to store the new update time.
        SharedPreferences.Editor editor = sharedPrefs.edit();
        String lastUpdate = sharedPrefs.getString("LAST_MESSAGES_UPDATE", "20000101000000000");
        // Commit the edits!
        editor.apply();
        GetData.sendModifiedMessages(ctx, ipAddressLefa);
        // Taken before the changed messages are asked for, so one changed meanwhile is pulled next time.
        time = Constants.globalDateFormatMillies.format(new Date());
        try{
            // When the server reports no changes, nothing is copied, but the update time is still
            // advanced below.
            if(GetData.getNumberOfModifiedMessages(ipAddressLefa, lastUpdate) > 0) {
                numberOfMessages = GetData.copyMessagesToDB(ctx, ipAddressLefa, lastUpdate);
                try {
                    // If Messenger has no selected user or throws, receiverId stays 0.
                    receiverId = Messenger.getSelectedUserId();
                }catch(Exception ignored){}
                try {
                    long unreadMessages = GetData.getUnreadMessagesOfUser(ctx, userId, receiverId);
                    // A single fixed notification is posted whenever the user has any unread
                    // messages, however many there are.
                    if (unreadMessages > 0) {
                        SendNotification sMess = new SendNotification(Messenger.class, ctx);
                        sMess.sendMessage("hallo", 1);
                    }
                }catch(Exception ignored){
                    // the last update time is kept when notifying fails
                    return numberOfMessages;
                }
            }

        }catch(Exception ex){
            // Any failure returns early without storing the time, so the next run asks again from
            // the same point.
            return numberOfMessages;
        }
        // Reached only when nothing failed, so the next run starts from the time taken before the
        // pull.
        editor.putString("LAST_MESSAGES_UPDATE", time);
        editor.apply();

        return numberOfMessages;
    }

    @Override
    protected void onPostExecute(Long result) {
        super.onPostExecute(null);

        // The callback receives the number of messages copied, which stays 0 when nothing was
        // pulled.
        if(mCallback != null)
            mCallback.onTaskCompleted(result);
    }
}

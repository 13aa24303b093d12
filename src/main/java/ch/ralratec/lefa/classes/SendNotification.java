/*
 * Posts a status-bar notification that opens a chosen activity when tapped. The constructor stores
 * the activity class and a Context. sendMessage first makes sure the "default" channel exists
 * through initChannels, then builds the notification. It wraps an Intent for the activity in a
 * back stack and hands the notification to the NotificationManager under the caller's id.
 */
package ch.ralratec.lefa.classes;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import lefa.ralratec.R;

public class SendNotification {

    Class ActivityToStart;
    Context ctx;

    public SendNotification(Class _ActivityToStart, Context _ctx){
        ActivityToStart = _ActivityToStart;
        ctx = _ctx;
    }

    public void initChannels(Context context) {
        // Notification channels exist only from Android 8.0 (API 26); on older versions the
        // builder ignores the channel id, so nothing needs creating.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The id "default" must match the one passed to NotificationCompat.Builder in sendMessage.
        // Creating a channel whose id already exists does not add a second one, so calling this on
        // every send is harmless.
        NotificationChannel channel = new NotificationChannel("default",
                "Channel name",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Channel description");
        notificationManager.createNotificationChannel(channel);
    }

    public void sendMessage(String _messageText, int _notificationId) {

        try {
            initChannels(ctx);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(ctx, "default")
                            .setSmallIcon(R.drawable.ic_webpage)
                            .setAutoCancel(true)
                            .setContentTitle("Hallo:")
                            .setContentText(_messageText);

            Intent resultIntent = new Intent(ctx, ActivityToStart);
            if (ctx instanceof Activity) {
                // Reopened with the extras it was started with (Messenger needs its ActiveUserId).
                resultIntent.putExtras(((Activity) ctx).getIntent());
            }
            // addParentStack adds the activity's declared parent activities, so pressing Back from
            // the opened activity goes to its parent instead of leaving the app.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
            stackBuilder.addParentStack(ActivityToStart);
            stackBuilder.addNextIntent(resultIntent);

            // Request code 0 with the same target activity yields one shared PendingIntent, and
            // FLAG_UPDATE_CURRENT replaces its extras. Every notification still shown therefore
            // opens with the extras of the latest call.
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            mBuilder.setContentIntent(resultPendingIntent);

            NotificationManager mNotificationManager =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            // A repeated notification id replaces the notification already shown under it; a new
            // id adds another one.
            mNotificationManager.notify(_notificationId, mBuilder.build());
        }catch (Exception px){
            px.getMessage().toString();
        }
    }
}

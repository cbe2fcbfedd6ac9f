/*
 * Builds and posts the one ongoing media notification for the radio service, always under
 * NOTIFICATION_ID, so each post replaces the one before. The constructor creates the
 * PendingIntents once: play, mute and stop go back to RadioStreamService as start commands
 * carrying PlayAction actions, and tapping the body opens MainActivity. The loading variant shows
 * only an indeterminate progress bar. The regular variant reads the isPlaying flag stored by
 * updateNotification(boolean) to choose mute or unmute, then adds stop. Both update methods return
 * the built Notification so the service can pass it to startForeground.
 */
package com.lornebex.radio.player.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;

import com.lornebex.MainActivity;
import com.lornebex.R;
import com.lornebex.radio.player.service.PlayAction;
import com.lornebex.radio.player.service.RadioStreamService;

public class NotificationHelper {
    public static final int NOTIFICATION_ID = 4012;

    private Context context;

    private @NonNull
    final PendingIntent radioOnPendingIntent;
    private @NonNull final PendingIntent radioOffPendingIntent;
    private @NonNull final PendingIntent radioStopPendingIntent;

    private @NonNull final PendingIntent openAppIntent;

    /**
     * Last play state passed to updateNotification(boolean), read by notificationInstance(false)
     * to choose between the mute and unmute action. It stays false until first set, and the
     * loading variant leaves it unchanged.
     */
    private boolean isPlaying;

    private NotificationManagerCompat notificationManager;

    public NotificationHelper(Context context) {
        this.context = context;
        notificationManager = NotificationManagerCompat.from(context);

        Intent radioOnIntent = new Intent(context, RadioStreamService.class);
        radioOnIntent.setAction(PlayAction.ACTION_PLAY);
        // FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent before creating this one.
        // Each of the three service intents has its own action and its own request code.
        radioOnPendingIntent = PendingIntent.getService(context, 111, radioOnIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent radioOffIntent = new Intent(context, RadioStreamService.class);
        radioOffIntent.setAction(PlayAction.ACTION_PAUSE);
        radioOffPendingIntent = PendingIntent.getService(context, 222, radioOffIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent radioStopIntent = new Intent(context, RadioStreamService.class);
        radioStopIntent.setAction(PlayAction.ACTION_STOP);
        radioStopPendingIntent = PendingIntent.getService(context, 444, radioStopIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent and only refreshes its
        // extras.
        openAppIntent = PendingIntent.getActivity(context, 333, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Just sets notification state before updating notification.
     * Show notification
     * @return current notification
     */
    public Notification updateNotification(boolean isPlaying) {
        this.isPlaying = isPlaying;
        Notification n = notificationInstance(false);
        notificationManager.notify(NOTIFICATION_ID, n);
        return n;
    }

    /**
     * Shows the loading notification with an indeterminate progress bar.
     * @return current notification
     */
    public Notification updateNotification() {
        Notification n = notificationInstance(true);
        notificationManager.notify(NOTIFICATION_ID, n);
        return n;
    }

    public void cancelNotification() {
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * background true gives the loading layout with no actions; false adds exactly two actions, a
     * play-state toggle and stop. The result is only built, not posted.
     */
    public Notification notificationInstance(boolean background) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        if (background) {
            // With indeterminate true, the progress value and the max of 100 are ignored and an
            // animated bar is shown.
            notificationBuilder.setProgress(0, 100, true);
        } else  {
            if (isPlaying) {
                // While playing, the button shows the radio-on icon but sends ACTION_PAUSE, so
                // tapping it mutes; when not playing, it sends ACTION_PLAY.
                notificationBuilder.addAction(R.drawable.ic_radio_on, context.getString(R.string.notification_action_mute), radioOffPendingIntent);
            } else {
                notificationBuilder.addAction(R.drawable.ic_radio_off, context.getString(R.string.notification_action_unmute), radioOnPendingIntent );
            }
            notificationBuilder.addAction(R.drawable.ic_stop, context.getString(R.string.notification_action_stop), radioStopPendingIntent);
        }

        // setOngoing(true) stops the user from swiping it away; cancelNotification or
        // stopForeground(true) in the service clears it.
        notificationBuilder
                .setSmallIcon(R.drawable.ic_push)
                .setWhen(System.currentTimeMillis())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(openAppIntent)
                .setContentTitle(context.getString(R.string.notification_title))
                .setColor(ContextCompat.getColor(context, R.color.equidia_dark_red))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true);

        return notificationBuilder.build();
    }
}

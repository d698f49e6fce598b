package com.zaldefen.gocamhd.uilib;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * FCM entry point. It creates the notification channel when the service starts and hands data
 * messages to PushNotification.
 */
public class StreamingFirebaseMessagingService extends FirebaseMessagingService implements StreamingNotification {

    private static final String TAG = "FCM";
    String channelId;
    CharSequence channelName;
    int importance = NotificationManager.IMPORTANCE_DEFAULT;
    NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG,"on Create");

        Context ctx = this.getBaseContext();

        boolean isPush = false;
        Resources res = ctx.getResources();
        // getIdentifier returns 0 when there is no raw resource named "push". The channel then
        // keeps the default sound.
        final int pushId = res.getIdentifier("push", "raw", ctx.getPackageName());
        if(pushId != 0){
            isPush = true;
        }

        // Must match the id built in PushNotification (app_id + "_channel_id"), so that posted
        // notifications land on this channel.
        channelId = getString(R.string.app_id) + "_channel_id";
        channelName = getString(R.string.msg_push_trigger_alarm);
        // Notification channels exist only from API 26.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O){
            notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);

            // Configure the notification channel.
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100,200,300,400,500,400,300,200,400});
            if(isPush){
                Uri alarmPush = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + ctx.getResources().getIdentifier("push", "raw", ctx.getPackageName()));
                // A channel's sound is fixed when it is first created. Recreating a channel with
                // the same id does not change the sound.
                notificationChannel.setSound(alarmPush, notificationChannel.getAudioAttributes());
            }
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

	@Override
	public void onMessageReceived(RemoteMessage message) {

        Log.d(TAG, "[From]: " + message.getFrom());

        // Only the data payload becomes a notification. The notification payload is only logged.
        if (message.getData().size() > 0) {

            Log.d(TAG, "[Message data]: " + message.getData());

            String msg =  message.getData().get("message");
            StreamingNotification(getBaseContext(), message.getData());
        }

        if (message.getNotification() != null) {

            RemoteMessage.Notification notification = message.getNotification();
            String body = notification.getBody();
            String title = notification.getTitle();

            Log.d(TAG, "[Message Notification]: "
                    + " Body=" + notification.getBody());

        }

	}



    /**
     * Logs that a short-lived task is done.
     */
    private void handleNow() {

        Log.d(TAG, "Short lived task is done.");

    }

    /**
     Create and show a simple notification containing the received FCM message.
     @param title notification title.
     @param body FCM message body received.
     */
    private void sendNotification(String title, String body) {

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // API 31 이상은 `FLAG_IMMUTABLE` 을 사용
        @SuppressLint("WrongConstant")
        int flags = (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)            // This the icon that is always present during the notification (appears in the title bar as well as a larger icon in the notification text).
                .setContentTitle(title)                          // This title appears in the notification text. Tapping notification takes user to app.
                .setContentText(body)                            // This text appears in the notification text. Tapping notification takes user to app.
                .setAutoCancel(true)                             // The notification dissapears from the title bar when user taps it.
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 means each call replaces the notification this method showed before.
        // PushNotification uses id 17 instead.
        notificationManager.notify(0, notificationBuilder.build());

    }


	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		Log.d("dd", "[NewToken]: " + token);
	}

	@Override
	public void StreamingNotification(Context context, Map<String, String> data) {
		// A new PushNotification is made for every message. Its push history list is static, so it
		// lasts across calls for the life of the process.
		new StreamingNotification.PushNotification().StreamingNotification(context, data);
	}

}

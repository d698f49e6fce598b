/*
 * Turns the data map of a push message into a status-bar notification. PushNotification reads the
 * RXID, DATE, TIME, CHANNEL, TRIGGER, DELETE and TURNED fields and looks the device up in the
 * DBHelper database for its name. It then builds a three-line entry for a trigger, delete,
 * turn-off or turn-on event. Entries go into a static list shared by every instance, which the
 * CLEAN_PUSH preference empties, and the whole list rides on the intent that opens MainActivity. A
 * message without RXID, or a database with no contacts, ends the call before any notification is
 * posted.
 */
package com.zaldefen.gocamhd.uilib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.fensavia.remotesettinguilib.PushInfo;

import java.util.ArrayList;
import java.util.Map;

import tw.com.fensavia.rxdblib.DBContactModel;
import tw.com.fensavia.rxdblib.DBHelper;

public interface StreamingNotification 
{	
  void StreamingNotification(Context context, Map<String, String> data);
  
  
  static class PushNotification implements StreamingNotification
  {
	SharedPreferences prefs;
	/**
	 * Static, so entries survive across PushNotification instances for the life of the process and
	 * are removed only when CLEAN_PUSH is set.
	 */
	private static ArrayList<PushInfo> pushInfoList = new ArrayList<>();      
    private static DBHelper settingDB;
    private String TAG = "StreamingNotification";
    String channelId;
    int importance = NotificationManager.IMPORTANCE_DEFAULT;
    NotificationManager notificationManager;

    public PushNotification() {
    }
  
    @Override
    public void StreamingNotification(Context ctx, Map<String, String> data) {

      ArrayList<String> dataList = new ArrayList<>();

      channelId = ctx.getResources().getString(R.string.app_id) + "_channel_id";

      String message = data.get("message");
      PushInfo pushInfo = new PushInfo();
      prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	
      // CLEAN_PUSH works once per request: it is reset to false right after the list is emptied,
      // and commit writes the change synchronously.
      if (prefs.getBoolean("CLEAN_PUSH", false)) {
        pushInfoList.clear();
        prefs.edit().putBoolean("CLEAN_PUSH", false).commit();
      }
     
      String delete = data.get("DELETE");
      // Without RXID nothing is shown and the list keeps its entries, apart from any clearing done
      // just above.
      if (data.get("RXID") == null){
	      return;
      }

      String rxid = data.get("RXID");
      String messageFcm = "";
      // Spaces are removed so the id matches the database key; "AB 12" becomes "AB12".
      String rxidN = rxid.replace(" ", "");
      String date = data.get("DATE");
      String time = data.get("TIME");
      String channel = data.get("CHANNEL");
      String turnFunction = data.get("TURNED");

      Integer trigger = null;

      String trigger_string = "";

      // CHANNEL is a bit mask of the triggered channels (CH_1..CH_4)
      if (channel != null){
	      // Integer.decode takes decimal, "0x" hex or leading-zero octal, so "5" and "0x5" both
	      // give 5.
	      trigger = Integer.decode(channel);

	      Log.d(TAG,"Channels:"+trigger+" Channel:"+channel);
	      // TRIGGER is read whenever CHANNEL is present; its comma-separated values are indexed by
	      // bit position, so triggers[i] belongs to channel bit i.
	      String[] triggers = data.get("TRIGGER").replaceAll(" ", "").split(",");
	      for (int tr=0;tr<triggers.length;tr++) Log.d(TAG,"trigger["+tr+"]:"+triggers[tr]);

	      boolean first_ch = true;
	      // Only the low four bits are read. For trigger 5 (binary 0101) and TRIGGER "M,P,S,H" the
	      // result is "CH_1(trigger:M), CH_3(trigger:S)"; first_ch keeps the separator off the
	      // front.
	      for(int i = 0; i < 4 ; i++){
		      if((trigger & ( 0x01 << i)) != 0){
		      	if(!first_ch) { trigger_string += ", ";}

		      	trigger_string +="CH_"+(i+1) +"(trigger:"+triggers[i]+")";
		      	first_ch = false;
		        }
	      }

      }

      boolean init_sound = true;
      DBContactModel db = null;
      Resources res = ctx.getResources();	
      // Opens the database that is closed at the end of the method; an empty contact table closes
      // it and returns with no notification.
      if (rxidN != null) {
	      settingDB = new DBHelper(ctx);
	      if (settingDB.getListNumber() == 0) {
		      settingDB.close();
		      return;
	      }

	      // A null result means an unknown device; the branches below then show the bare id in
	      // quotes instead of "name"(id).
	      db = settingDB.getById(rxidN.replaceAll(" ", ""));
      }

      // Only pushes with no message of their own but with a DATE build an entry; a trigger event
      // takes precedence over DELETE, which takes precedence over TURNED.
      if (message == null && date != null) {
	      if (trigger != null) {
		      message = String.format("%s %s " + trigger_string, date, time);
		      if (rxidN != null) {
			      if (db != null) {
				messageFcm = "\"" + db.getName() + "\"(" + rxidN + ")";
				// Entries are added as time, device, trigger text, and are read back by index
				// below as time, id and info.
				dataList.add(date + " " + time);
				dataList.add("\"" + db.getName() + "\"(" + rxidN + ")");
				dataList.add(trigger_string);
			      } else {
				messageFcm = "\"" + rxidN + "\"";
				dataList.add(date + " " + time);
				dataList.add("\"" + rxidN + "\"");
				dataList.add(trigger_string);
			      }
		      }
	      } else if (delete != null) {
		      Log.d(TAG, "Delete: " + delete);
		      if (delete.equals("delete")) {
			      if (rxidN != null) {
				if (db!=null) {

				  message = String.format("%s %s " + res.getString(R.string.msg_push_remove_from_device), date, time);
				  messageFcm = "\"" + db.getName() + "\"(" + rxidN + ")";
				  // For a known device the push setting is stored as 0 before the notification is
				  // shown; entries here are time, removal text, device, so setId receives the
				  // removal text and setInfo the device.
				  db.setPushSetting(0);
				  settingDB.update(db);
				  dataList.add(date + " " + time);
				  dataList.add(res.getString(R.string.msg_push_remove_from_device));
				  dataList.add("\"" + db.getName() + "\"(" + rxidN + ")");
				} else {
				  message = String.format("%s %s " + res.getString(R.string.msg_push_remove_from_device), date, time);
				  messageFcm = "\"" + rxidN + "\"";
				  dataList.add(date + " " + time);
				  dataList.add(res.getString(R.string.msg_push_remove_from_device));
				  dataList.add("\"" + rxidN + "\"");
				}
			      }
		        }
		  }
		else if (turnFunction != null) {
			  // TURNED values other than "turnOff" and "turnOn" add no entry and leave message as
			  // it was.
			  if (turnFunction.equals("turnOff")) {
				if (rxidN != null) {
					if(db!=null) {
						message = String.format("%s %s " + res.getString(R.string.msg_push_turn_off_on_device), date, time);
						messageFcm = "\"" + db.getName() + "\"(" + rxidN + ")";
						dataList.add(date + " " + time);
						dataList.add("\"" + db.getName() + "\"(" + rxidN + ")");
						dataList.add(res.getString(R.string.msg_push_turn_off_on_device));
					} else {
						message = String.format("%s %s " + res.getString(R.string.msg_push_turn_off_on_device), date, time);
						messageFcm = "\"" + rxidN + "\"";
						dataList.add(date + " " + time);
						dataList.add("\"" + rxidN + "\"");
						dataList.add(res.getString(R.string.msg_push_turn_off_on_device));
					}
				}
			  } else if (turnFunction.equals("turnOn")) {
				if (rxidN != null) {
					if(db!=null) {
						message = String.format("%s %s " + res.getString(R.string.msg_push_turn_on_on_device), date, time);
						messageFcm = "\"" + db.getName() + "\"(" + rxidN + ")";
						dataList.add(date + " " + time);
						dataList.add("\"" + db.getName() + "\"(" + rxidN + ")");
						dataList.add(res.getString(R.string.msg_push_turn_on_on_device));
					} else {
						message = String.format("%s %s " + res.getString(R.string.msg_push_turn_on_on_device), date, time);
						messageFcm = "\"" + rxidN + "\"";
						dataList.add(date + " " + time);
						dataList.add("\"" + rxidN + "\"");
						dataList.add(res.getString(R.string.msg_push_turn_on_on_device));
					}
				}
			  }
		  }
	  }

      // dataList holds three entries, or none when the push brings its own message, has no DATE
      // or names no known event; then nothing is added to the list.
      if (!dataList.isEmpty()) {
	      // Each branch above adds exactly three entries, so indexes 0 to 2 exist whenever the
	      // list is non-empty.
	      pushInfo.setTime(dataList.get(0));
	      pushInfo.setId(dataList.get(1));
	      pushInfo.setInfo(dataList.get(2));
	      pushInfoList.add(pushInfo);
      }

      // optional "PushSound" bool resource can turn the push sound off
      if(res.getIdentifier("PushSound", "bool", ctx.getPackageName()) != 0) {
	      // A bool resource named PushSound overrides init_sound, which otherwise stays true.
	      init_sound = res.getBoolean(res.getIdentifier(
			      "PushSound", "bool", ctx.getPackageName()));
      }

      boolean isPush = false;
      final int pushId = res.getIdentifier("push", "raw", ctx.getPackageName());
      if(pushId != 0){ isPush = true;}

      Log.d(TAG,"SDK >= 16 "+ Build.VERSION.SDK_INT);


      NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(ctx.NOTIFICATION_SERVICE);

      String title = ctx.getString(R.string.app_name);

      Intent intent = new Intent(ctx, MainActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
              | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
      Bundle parsBundle = new Bundle();
      // The whole accumulated list is attached, not only this event, so MainActivity receives
      // every push since the last clear.
      parsBundle.putParcelableArrayList("pushInfoList", pushInfoList);
      intent.putExtra("GCM", parsBundle);

      // API 31 이상은 `FLAG_IMMUTABLE` 을 사용
      PendingIntent pendingIntent;
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // FLAG_UPDATE_CURRENT with request code 0 replaces the extras of the existing pending
        // intent, so tapping the notification delivers the latest list.
        pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      }else {
        pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      }

      NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
              .setSmallIcon(R.drawable.push_icon)
              .setContentTitle(title + " " + messageFcm)
              .setContentText(message);

      if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O){
        // Uses the same app_id + "_channel_id" name as the channel that the messaging service
        // creates in its onCreate.
        builder.setChannelId(channelId);
      }

      builder.setContentIntent(pendingIntent);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // On API 24 and later this replaces the push_icon set above.
        builder.setSmallIcon(R.drawable.push_icon_new);
      }

      NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
      inboxStyle.setBigContentTitle(title);

      String[] events = dataList.toArray(new String[dataList.size()]);

      // setNumber below counts this headline too: three entries give 4, and an empty list gives 1.
      inboxStyle.addLine("Detail:"); //add message headline "Detail:"
      for(String str :events) {
        inboxStyle.addLine(str);
      }

      builder.setStyle(inboxStyle);
      builder.setNumber(events.length+1);

      // Sound needs both the PUSH_SOUND preference, default true, and the resource flag; a raw
      // "push" sound is used when it exists, otherwise the default notification sound.
      boolean isPushSetting = prefs.getBoolean("PUSH_SOUND", true);
      if(isPushSetting && init_sound) {
        if (isPush) {
          builder.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/" +
                  ctx.getResources().getIdentifier("push", "raw", ctx.getPackageName())));
        } else {
          // no custom raw sound; use the default one
          builder.setDefaults(Notification.DEFAULT_SOUND);
        }
      }

      Notification notification = builder.build();
      // Auto-cancel removes the notification when the user taps it.
      notification.flags |= Notification.FLAG_AUTO_CANCEL;

      // fixed id, so a new push replaces the previous notification
		notificationManager.notify(17, notification);

		// Closes the DBHelper opened above; every path that reaches here has passed through that
		// opening step.
		settingDB.close();
    }
	  
  }
}

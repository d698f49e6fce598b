/*
 * Hands data messages straight to StreamingFirebaseMessagingService.onMessageReceived and inspects
 * notification 17 as recorded by the shadow NotificationManager. A device row stored through
 * DBHelper supplies the name used in the title and lines; a message with no RXID, or no matching
 * row, posts nothing. The tests cover trigger pushes with channel bits and trigger names, turn on
 * and off and delete events, a free-text message, and the push list carried by the tap intent into
 * MainActivity.
 */
package com.zaldefen.gocamhd.uilib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.fensavia.remotesettinguilib.PushInfo;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tw.com.fensavia.rxdblib.DBHelper;

@RunWith(RobolectricTestRunner.class)
public class StreamingFirebaseMessagingServiceTest {

    /**
     * The DATE and TIME the pushes send, joined with a space as the service shows them.
     */
    private static final String DT = "2024-01-02 10:20:30";
    private StreamingFirebaseMessagingService service;
    private NotificationManager nm;
    private String app;

    @Before
    public void setUp() {
        // The notification permission is granted before the service is created, so posting is not
        // refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service = Robolectric.setupService(StreamingFirebaseMessagingService.class);
        nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        app = service.getString(R.string.app_name);
    }

    /**
     * Adds a row named Cam for the ID the pushes use; the delete test later reads its push setting
     * back as 0.
     */
    private long storeDevice() {
        DBHelper db = new DBHelper(service);
        long row = db.add("Cam", "AB12CD", "pw");
        db.update(row, "phone", 1);
        db.close();
        return row;
    }

    /** Hands a data message to the service as the library does; returns notification 17 or null. */
    private Notification push(String... kv) {
        Map<String, String> data = new HashMap<>();
        // Pairs consecutive arguments as key then value; an odd count would throw on the last key.
        for (int i = 0; i < kv.length; i += 2) data.put(kv[i], kv[i + 1]);
        // Cancels earlier notifications so that a null return means this message posted nothing.
        nm.cancelAll();
        service.onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com").setData(data).build());
        return shadowOf(nm).getNotification(17);
    }

    private static String[] lines(Notification n) {
        // Throws when the notification has no text lines, so call it only on notifications built
        // with inbox-style lines.
        CharSequence[] cs = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        String[] s = new String[cs.length];
        for (int i = 0; i < cs.length; i++) s[i] = cs[i].toString();
        return s;
    }

    @Test
    public void triggerPostsOnServiceChannelAndOpensMainActivityWithPushList() {
        storeDevice();
        PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("CLEAN_PUSH", true).commit();
        // The RXID contains a space yet matches the stored ID. CHANNEL 0x05 has bits 0 and 2 set
        // and TRIGGER is read in the same order: bit 0 pairs with Motion as CH_1, bit 1 is clear
        // so CH_2 is absent, and bit 2 pairs with PIR as CH_3.
        Notification n = push("RXID", "AB 12CD", "DATE", "2024-01-02", "TIME", "10:20:30",
                "CHANNEL", "0x05", "TRIGGER", "Motion, None, PIR");
        String trig = "CH_1(trigger:Motion), CH_3(trigger:PIR)";

        // The channel id is the app_id string plus a fixed suffix, and the channel must exist
        // after the first post.
        String channelId = service.getString(R.string.app_id) + "_channel_id";
        assertNotNull(nm.getNotificationChannel(channelId));
        assertEquals(channelId, n.getChannelId());
        // The title shows the stored name in quotes and the stored ID without the space sent in
        // RXID.
        assertEquals(app + " \"Cam\"(AB12CD)", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(DT + " " + trig, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertArrayEquals(new String[] {"Detail:", DT, "\"Cam\"(AB12CD)", trig}, lines(n));

        // a second push keeps the first in the list the tap opens
        n = push("RXID", "AB12CD", "DATE", "2024-01-03", "TIME", "08:00:00", "TURNED", "turnOn");
        // The tap intent targets MainActivity and carries the pushes so far under GCM and
        // pushInfoList, oldest first.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        Bundle gcm = tap.getBundleExtra("GCM");
        // The bundle needs PushInfo's class loader before its parcelables can be read back.
        gcm.setClassLoader(PushInfo.class.getClassLoader());
        ArrayList<PushInfo> list = gcm.getParcelableArrayList("pushInfoList");
        assertEquals(2, list.size());
        assertEquals(DT, list.get(0).getTime());
        assertEquals(trig, list.get(0).getInfo());
        assertEquals("2024-01-03 08:00:00", list.get(1).getTime());
        // A TURNED push has no channels, so its entry carries the device label and the turn-on
        // text.
        assertEquals("\"Cam\"(AB12CD)", list.get(1).getId());
        assertEquals(service.getString(R.string.msg_push_turn_on_on_device), list.get(1).getInfo());
    }

    @Test
    public void deleteTurnsStoredPushSettingOffAndTurnedReportsOff() {
        long row = storeDevice();
        String dev = "\"Cam\"(AB12CD)";
        String removed = service.getString(R.string.msg_push_remove_from_device);
        // DELETE zeroes the stored push setting but keeps the row and its password; its lines put
        // the removal text before the device, whereas a TURNED push puts the device first.
        Notification n = push("RXID", "AB12CD", "DATE", "2024-01-02", "TIME", "10:20:30", "DELETE", "delete");
        assertEquals(app + " " + dev, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertArrayEquals(new String[] {"Detail:", DT, removed, dev}, lines(n));
        DBHelper db = new DBHelper(service);
        assertEquals(0, db.get(row).getPushSetting());
        assertEquals("pw", db.get(row).getRxPw());
        db.close();

        String off = service.getString(R.string.msg_push_turn_off_on_device);
        n = push("RXID", "AB12CD", "DATE", "2024-01-02", "TIME", "10:20:30", "TURNED", "turnOff");
        assertEquals(DT + " " + off, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertArrayEquals(new String[] {"Detail:", DT, dev, off}, lines(n));
    }

    @Test
    public void pushWithItsOwnMessageIsPostedWithNoListEntry() {
        storeDevice();
        // A message field becomes the text as it is, with no date, and adds no lines after the
        // header.
        Notification n = push("RXID", "AB12CD", "message", "Door open");
        assertEquals("Door open", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertArrayEquals(new String[] {"Detail:"}, lines(n));
    }

    @Test
    public void messageWithoutRxidOrWithNoStoredDevicePostsNothing() {
        // First with no stored row for the ID, then with a row but no RXID field; neither posts
        // notification 17.
        assertNull(push("RXID", "AB12CD", "DATE", "2024-01-02", "TIME", "10:20:30", "TURNED", "turnOn"));
        storeDevice();
        assertNull(push("DATE", "2024-01-02", "TIME", "10:20:30", "TURNED", "turnOn"));
    }
}

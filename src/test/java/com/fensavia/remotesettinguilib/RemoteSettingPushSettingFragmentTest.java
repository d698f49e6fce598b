/*
 * Drives RemoteSettingPushSettingFragment under Robolectric against the StreamingRx's
 * RemoteSetting object. It seeds a push period of 08:30 to 18:15 and checks the pickers and the
 * interval label. It then edits the end hour, the enable switch and the interval. Finally it
 * detaches and reattaches the fragment to recount the interval choices. Assertions read the same
 * object the fragment writes, so each step starts from the state left by the step before.
 */
package com.fensavia.remotesettinguilib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import tw.com.fensavia.streaminglib.RemoteSetting;
import tw.com.fensavia.streaminglib.StreamingRx;

@RunWith(RobolectricTestRunner.class)
public class RemoteSettingPushSettingFragmentTest {

    @Test
    public void editsPushEnableIntervalAndTimePeriod() {
        StreamingRx rx = new StreamingRx("rx", new Handler(Looper.getMainLooper()), null, new HashMap<>(), "");
        RemoteSetting setting = rx.getRemoteSettingObj();
        // Bytes 8, 30, 18 and 15 land at offsets 3 to 6 of the block; the interval byte at offset
        // 2 is not set here.
        setting.setPushTimePeriod((byte) 8, (byte) 30, (byte) 18, (byte) 15);

        FragmentLevel level = new FragmentLevel();
        RemoteSettingPushSettingFragment fragment = new RemoteSettingPushSettingFragment();
        fragment.setStreamingRx(rx);
        fragment.setFragmentLevel(level);
        fragment.setTwoPages(false);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        View view = fragment.getView();
        TimePicker start = view.findViewById(R.id.Push_Setting_Time_Period_Start);
        TimePicker end = view.findViewById(R.id.Push_Setting_Time_Period_End);
        TextView intervalInfo = view.findViewById(R.id.Push_Setting_Interval_Info);
        assertEquals(1, level.getLevel());
        assertEquals(8, start.getHour());
        assertEquals(15, end.getMinute());
        // an interval of 0 is out of 1..30 and shows as 5
        assertEquals("5 min", intervalInfo.getText().toString());

        // a changed end time keeps the start time
        end.setHour(20);
        // The change reaches the block through the picker's listener. The end minute and both
        // start values are checked to confirm that the write keeps them.
        assertEquals(20, setting.getPushTimePeriodEndHour());
        assertEquals(15, setting.getPushTimePeriodEndMinute());
        assertEquals(8, setting.getPushTimePeriodStartHour());
        assertEquals(30, setting.getPushTimePeriodStartMinute());

        RelativeLayout enableRow = view.findViewById(R.id.Push_Setting_Enable_RelativeLayout);
        // As in the motion detection test, the switch is the row's last child.
        enableRow.getChildAt(enableRow.getChildCount() - 1).performClick();
        assertTrue(setting.getEnablePushNotification());

        view.findViewById(R.id.Push_Setting_Interval_Layout).performClick();
        ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        // Five choices: index 4 shows 30, and index 2 writes 10 minutes to both the block and the
        // label.
        assertEquals("30", dialog.getItems()[4].toString());
        dialog.clickOnItem(2);
        assertEquals(10, setting.getMinPushInterval());
        assertEquals("10 min", intervalInfo.getText().toString());

        // a view made again, as on return from the back stack, lists each choice once
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        fragment.getView().findViewById(R.id.Push_Setting_Interval_Layout).performClick();
        // Still five choices after the reattach, so the list is rebuilt rather than appended to.
        assertEquals(5, shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
    }
}

/*
 * Drives RemoteSettingMotionDetectionFragment under Robolectric against the StreamingRx's
 * RemoteSetting object. The test seeds channel 0, opens the fragment on channel 2, and then
 * checks, in order: the shown defaults, the enable switch, the sensitivity and stop-condition
 * dialogs, a tab switch to channel 0, and a detach and attach of the fragment. Every assertion
 * reads the same object the fragment edits, so each step depends on the state left by the steps
 * before it.
 */
package com.fensavia.remotesettinguilib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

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
public class RemoteSettingMotionDetectionFragmentTest {

    @Test
    public void editsTheChosenChannelOfTheRemoteSetting() {
        StreamingRx rx = new StreamingRx("rx", new Handler(Looper.getMainLooper()), null, new HashMap<>(), "");
        // Only channel 0 is seeded here. The checks on channel 2 rely on it starting disabled with
        // a stop condition below 8.
        RemoteSetting setting = rx.getRemoteSettingObj();
        setting.setChannelMotionEnable(0, true);
        setting.setChannelMotionStopCondition(0, 30);

        FragmentLevel level = new FragmentLevel();
        RemoteSettingMotionDetectionFragment fragment = new RemoteSettingMotionDetectionFragment();
        fragment.setStreamingRx(rx);
        fragment.setFragmentLevel(level);
        fragment.setChammel(2);
        fragment.setTwoPages(false);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        View view = fragment.getView();
        TabHost tabHost = view.findViewById(R.id.detail_tabhost);
        TextView stopInfo = view.findViewById(R.id.Motion_Stop_Condition_Info);
        RelativeLayout enableRow = view.findViewById(R.id.Motion_Detection_Enable_RelativeLayout);
        // The enable switch is taken as the row's last child, so the row layout must keep it last.
        CompoundButton enable = (CompoundButton) enableRow.getChildAt(enableRow.getChildCount() - 1);
        // Adding the fragment is expected to raise the shared FragmentLevel to 1.
        assertEquals(1, level.getLevel());
        // opens on the channel it was given; a stop condition below 8 shows the default 14
        assertEquals(2, tabHost.getCurrentTab());
        assertFalse(enable.isChecked());
        assertEquals("14", stopInfo.getText().toString());

        enable.performClick();
        assertTrue(setting.getChannelMotionEnable(2));

        view.findViewById(R.id.Motion_Sensitivity_Layout).performClick();
        // Item 2 maps to LOW, ordinal 2 of MotionSensitivity, and the label updates at once.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(RemoteSetting.MotionSensitivity.LOW, setting.getChannelMotionSensitivity(2));
        assertEquals("Low", ((TextView) view.findViewById(R.id.Motion_Sensitivity_Info)).getText().toString());

        // Setting_Type_1 offers 8, 10, ..., 30
        view.findViewById(R.id.Motion_Stop_Condition_Layout).performClick();
        ShadowAlertDialog stopDialog = shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        // From 8 to 30 in steps of 2 gives (30 - 8) / 2 + 1 = 12 items, so item 1 is 10.
        assertEquals(12, stopDialog.getItems().length);
        stopDialog.clickOnItem(1);
        assertEquals(10, setting.getChannelMotionStopCondition(2));

        // another tab shows that channel's values and writes nothing back
        tabHost.setCurrentTab(0);
        assertTrue(enable.isChecked());
        assertEquals("30", stopInfo.getText().toString());
        // Channel 0 still reads HIGH after the LOW choice, so the tab switch did not copy channel
        // 2's values into it.
        assertEquals(RemoteSetting.MotionSensitivity.HIGH, setting.getChannelMotionSensitivity(0));

        // a view made again, as on return from the back stack, lists each choice once
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        fragment.getView().findViewById(R.id.Motion_Sensitivity_Layout).performClick();
        // Three sensitivity items and twelve stop conditions after the reattach show the lists are
        // rebuilt, not appended to.
        assertEquals(3, shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        fragment.getView().findViewById(R.id.Motion_Stop_Condition_Layout).performClick();
        assertEquals(12, shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
    }
}

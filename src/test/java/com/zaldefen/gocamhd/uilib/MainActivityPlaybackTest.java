/*
 * Drives MainActivity through playback and the motion-detection setting against the device that
 * MainActivityTest starts. It reuses that class's launch, waitFor, tiles and menuVisible helpers
 * through the static import. The playback test walks from the date list to the time list to a
 * single playback tile, plays until the finished message, then goes back to live. The settings
 * test flips the first switch in the motion fragment and, after back, reads the value straight
 * from the device's settings.
 */
package com.zaldefen.gocamhd.uilib;

import static com.zaldefen.gocamhd.uilib.MainActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.fensavia.remotesettinguilib.RemoteSettingMotionDetectionFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playback and remote settings against the device stand-in (MainActivityTest starts it). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityPlaybackTest {
    @After
    public void close() {
        // close() acts only on the static controller, so a throwaway instance is enough; without
        // it the next launch would replace the controller while the old activity was never paused,
        // stopped or destroyed.
        new MainActivityTest().close();
    }

    static void click(ListView list, int position) {
        // Builds a new row view from the adapter rather than using the one on screen, and passes
        // the position as both position and id to the item click listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void datesTimesAndARecordingPlayUntilFinishedThenBackToLive() throws Exception {
        // Mask 0x0011 gives two tiles, as streaming(2) expects; the playback item is hidden right
        // after launch (see the live tiles test), so the wait covers both conditions.
        MainActivity activity = launch(PASSWORD, 0x0011, "127.0.0.1", 10540);
        waitFor(() -> streaming(2) && menuVisible(R.id.menu_playback), 10000);
        shadowOf(activity).clickMenuItem(R.id.menu_playback);
        ListView list = activity.findViewById(R.id.playbackList);
        waitFor(() -> list.isShown() && list.getAdapter() != null, 5000);
        // The device was started with two recordings on different days, so the date list has one
        // row per day.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2026 12 01", list.getAdapter().getItem(0));

        click(list, 0);
        // The same ListView is reused: picking a date swaps in a PlaybackTimeListAdapter holding
        // that day's recordings, one here, shown as its time plus the recording's letter.
        waitFor(() -> list.getAdapter() instanceof PlaybackTimeListAdapter, 5000);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("10:00:00 M", list.getAdapter().getItem(0));

        click(list, 0);
        waitFor(() -> activity.findViewById(R.id.playbackControls).isShown(), 5000);
        assertFalse(list.isShown());
        // Playback shows a single tile even though two live channels were streaming before.
        assertEquals(1, tiles().size());
        Frame tile = tiles().get(0);
        activity.findViewById(R.id.buttonPlay).performClick();
        // The KB/s counter filling in shows playback data is arriving, before the longer wait for
        // the finished status.
        waitFor(() -> text(tile, R.id.textViewKBps).endsWith("KB/s"), 5000);
        TextView status = activity.findViewById(R.id.statusText);
        String finished = activity.getString(R.string.msg_playback_finished);
        waitFor(() -> finished.contentEquals(status.getText()), 10000);
        assertNotNull(((ImageView) tile.findViewById(R.id.imageView)).getDrawable());
        assertEquals("CH 1", text(tile, R.id.textViewCh));

        // Leaving playback hides the controls and clears the status at once, while both live
        // streams come back later, hence the final wait.
        activity.onBackPressed();
        assertFalse(activity.findViewById(R.id.playbackControls).isShown());
        assertEquals("", status.getText().toString());
        waitFor(() -> streaming(2), 5000);
    }

    @Test
    public void motionChangeInTheFragmentReachesTheDevice() throws Exception {
        MainActivity activity = launch(PASSWORD, 0x0001, "127.0.0.1", 10540);
        // One channel (mask 0x0001); the motion setting item must be visible before it can be
        // clicked.
        waitFor(() -> streaming(1) && menuVisible(R.id.menu_motion_setting), 10000);
        shadowOf(activity).clickMenuItem(R.id.menu_motion_setting);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.settingContainer)
                instanceof RemoteSettingMotionDetectionFragment, 5000);
        assertTrue(activity.findViewById(R.id.settingContainer).isShown());
        // views searches depth-first, so the first Switch in the container's tree is the one taken
        // as the enable switch.
        Switch enable = views(activity.findViewById(R.id.settingContainer), Switch.class).get(0);
        assertFalse(enable.isChecked());
        enable.performClick();

        // The change is only checked after back; the test waits for the saved message before
        // reading device.settings from the running device object.
        activity.onBackPressed();
        TextView status = activity.findViewById(R.id.statusText);
        String saved = activity.getString(R.string.msg_setting_saved);
        waitFor(() -> saved.contentEquals(status.getText()), 5000);
        assertEquals(1, device.settings[16]);   // channel 0 motion enable
        assertFalse(activity.findViewById(R.id.settingContainer).isShown());
        assertTrue(activity.findViewById(R.id.tiles).isShown());
    }
}

/*
 * Checks that PrefsActivity shows the stored remote ID as its summary and the password as one
 * asterisk per character, follows stored changes while resumed, and catches up on resume after
 * changes made while paused.
 */
package com.zaldefen.gocamhd.uilib;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {

    @Test
    public void showsStoredIdAndMaskedPasswordAndFollowsChanges() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Written before the activity is built so the first summaries come from these values: a
        // five-character password gives five asterisks.
        sp.edit().putString("remoteID", "AB12CD").putString("remotePassword", "pass1").commit();

        ActivityController<PrefsActivity> controller = Robolectric.buildActivity(PrefsActivity.class).setup();
        PrefsActivity activity = controller.get();
        Preference id = activity.getPreferenceScreen().findPreference("remoteID");
        Preference password = activity.getPreferenceScreen().findPreference("remotePassword");
        assertEquals("AB12CD", id.getSummary());
        assertEquals("*****", password.getSummary());

        // while in front, a stored change shows at once, still masked
        sp.edit().putString("remotePassword", "ab").putString("remoteID", "XY99").commit();
        assertEquals("**", password.getSummary());
        assertEquals("XY99", id.getSummary());

        // while paused nothing listens; resuming refreshes from the stored values
        controller.pause();
        // While paused the summary keeps its old two asterisks; on resume the six-character value
        // shows as six.
        sp.edit().putString("remotePassword", "secret").commit();
        assertEquals("**", password.getSummary());
        controller.resume();
        assertEquals("******", password.getSummary());
    }
}

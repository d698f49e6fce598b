/*
 * Checks DBListActivity over rows added directly through DBHelper. A tap stores the row id as
 * dbSelectedId and finishes; the long-press dialog either opens DBUpgradeActivity to edit the row
 * or deletes it after a confirmation. The db and prefs fields reach the same application database
 * and preferences the activity uses, so tests set up and assert through them.
 */
package tw.com.fensavia.rxdblib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.zaldefen.gocamhd.uilib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DBListActivityTest {
	/**
	 * Created per test instance on the application context; Robolectric gives each test a fresh
	 * application, so rows do not carry over between tests.
	 */
	private final DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	private DBListActivity start() {
		return Robolectric.buildActivity(DBListActivity.class).setup().get();
	}

	// long press on a row, then the item of the dialog it opens (0 modify, 1 delete)
	private void longPressMenu(DBListActivity list, int position, int item) {
		ListView lv = list.getListView();
		// Calls the listener directly with a null view and the adapter's id for that position,
		// then picks the dialog item and idles so its action runs.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, position, lv.getItemIdAtPosition(position));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tapSelectsDevice() {
		db.add("A", "111111111111", "a");
		long id = db.add("B", "222222222222", "b");
		DBListActivity list = start();
		// Position 1 is the second row added; its id is passed explicitly since there is no real
		// row view.
		list.getListView().performItemClick(null, 1, id);
		assertEquals(id, prefs.getLong("dbSelectedId", -1));
		assertTrue(list.isFinishing());
	}

	@Test
	public void modifyUpdatesDeviceAndMarksChangedPassword() {
		long id = db.add("A", "111111111111", "old");
		// The flag starts false so that the later checks show saving the same password keeps it
		// false and a new one sets it true.
		db.updatePWMofidyCheck(id, false);
		DBListActivity list = start();
		longPressMenu(list, 0, 0);
		ShadowActivity.IntentForResult modify = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(DBUpgradeActivity.class.getName(), modify.intent.getComponent().getClassName());
		// The row id travels as "uid"; the same intent starts DBUpgradeActivity twice below, each
		// reading the row afresh.
		assertEquals(id, modify.intent.getLongExtra("uid", 0));

		DBUpgradeActivity u = Robolectric.buildActivity(DBUpgradeActivity.class, modify.intent).setup().get();
		EditText name = u.findViewById(R.id.update_name_txt);
		assertEquals("A", name.getText().toString());
		name.setText("Porch");
		u.findViewById(R.id.update_item_update_button).performClick();
		assertTrue(u.isFinishing());
		assertEquals("Porch", db.get(id).getName());
		assertEquals(false, db.get(id).getPasswordIsModified()); // same password: not modified

		u = Robolectric.buildActivity(DBUpgradeActivity.class, modify.intent).setup().get();
		((EditText) u.findViewById(R.id.update_password_txt)).setText("new");
		u.findViewById(R.id.update_item_update_button).performClick();
		assertEquals("new", db.get(id).getRxPw());
		assertEquals(true, db.get(id).getPasswordIsModified());
	}

	@Test
	public void deleteAsksFirstAndClearsSelection() {
		long id = db.add("A", "111111111111", "a");
		prefs.edit().putLong("dbSelectedId", id).commit();
		DBListActivity list = start();

		longPressMenu(list, 0, 1);
		// The negative button cancels, so the row count stays 1.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(1, db.getListNumber());

		longPressMenu(list, 0, 1);
		// The positive button deletes; idling lets the activity's follow-up run before the list,
		// selection and toast are checked, and the selection resets to -1 because the deleted row
		// was the selected one.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, db.getListNumber());
		assertNull(db.getById("111111111111"));
		assertEquals(0, list.getListAdapter().getCount());
		assertEquals(-1, prefs.getLong("dbSelectedId", 0));
		assertEquals(list.getString(R.string.msg_delete_success), ShadowToast.getTextOfLatestToast());
	}
}

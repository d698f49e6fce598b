/*
 * Exercises DBAddActivity: the channel boxes set from an intent mask and saved as the row's
 * channels, trimming of the name, refusing or warning about a default password under two intent
 * flags, and filling the ID from a QR scan. The scan goes through zxing's CaptureActivity, or
 * through DBQRScan once a Google Play services package is installed. Results are read back through
 * a DBHelper on the application context.
 */
package tw.com.fensavia.rxdblib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.zaldefen.gocamhd.uilib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DBAddActivityTest {
	static DBAddActivity start(Intent intent) {
		// setup takes the activity through create, start and resume so its views can be filled and
		// clicked.
		return Robolectric.buildActivity(DBAddActivity.class, intent).setup().get();
	}

	static void fill(Activity a, String name, String id, String pw) {
		((EditText) a.findViewById(R.id.add_name_txt)).setText(name);
		((EditText) a.findViewById(R.id.add_rxid_txt)).setText(id);
		((EditText) a.findViewById(R.id.add_password_txt)).setText(pw);
	}

	static Cursor rows() {
		// A new helper on the application context sees the rows the activity wrote.
		return new DBHelper(RuntimeEnvironment.getApplication()).getAll();
	}

	@Test
	public void addStoresDeviceWithItsChannels() {
		// 0x0011 sets the bits of channels 1 and 2, so those two boxes start checked and channel 3
		// does not.
		Intent intent = new Intent().putExtra("SET_CHANNELS", true).putExtra("SET_CHANNELS_DEFAULT", 0x0011);
		DBAddActivity a = start(intent);
		CheckBox ch1 = a.findViewById(R.id.addCheckCh1), ch2 = a.findViewById(R.id.addCheckCh2);
		assertTrue(ch1.isChecked() && ch2.isChecked());
		assertFalse(((CheckBox) a.findViewById(R.id.addCheckCh3)).isChecked());
		// The box refuses to leave all channels unchecked, so only channel 2 remains and its bit
		// 0x0010 is what is stored.
		ch1.setChecked(false);
		ch2.setChecked(false); // the last checked box stays checked
		assertTrue(ch2.isChecked());
		// Leading and trailing spaces in the name are trimmed before storing.
		fill(a, " Home ", "012345670123", "secret");
		a.findViewById(R.id.add_item_add_button).performClick();

		assertTrue(a.isFinishing());
		Cursor c = rows();
		assertEquals(1, c.getCount());
		assertEquals("Home", c.getString(c.getColumnIndex("setting_name")));
		assertEquals("012345670123", c.getString(c.getColumnIndex("RX_ID")));
		assertEquals("secret", c.getString(c.getColumnIndex("RX_PW")));
		assertEquals(0x0010, c.getInt(c.getColumnIndex("channels")));
	}

	@Test
	public void defaultPasswordIsRefusedOrWarned() {
		// With CHECK_DEFAULT_PASSWORD, entering DEFAULT_PASSWORD brings up a dialog, stores
		// nothing and keeps the activity open.
		DBAddActivity a = start(new Intent().putExtra("CHECK_DEFAULT_PASSWORD", true).putExtra("DEFAULT_PASSWORD", "0000"));
		fill(a, "Home", "012345670123", "0000");
		a.findViewById(R.id.add_item_add_button).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(0, rows().getCount());
		assertFalse(a.isFinishing());

		// version 2 stores the device, warns, and finishes on OK
		a = start(new Intent().putExtra("CHECK_DEFAULT_PASSWORD_VERSION_2", true).putExtra("DEFAULT_PASSWORD", "0000"));
		fill(a, "Home", "012345670123", "0000");
		a.findViewById(R.id.add_item_add_button).performClick();
		assertEquals(1, rows().getCount());
		assertFalse(a.isFinishing());
		// OK on the warning finishes the activity; the looper is idled before the check so that
		// work queued by the click runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void scannedQrCodeFillsId() {
		// zxing's scanner, without Google Play services
		DBAddActivity a = start(new Intent());
		a.findViewById(R.id.add_scan_qr_button).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
		assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
		// The capture activity is only built from that intent; the scan result is handed back by
		// hand below.
		Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup();
		// Spaces in the scanned text are removed before it reaches the ID field.
		shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent()
				.putExtra(a.getString(R.string.qrcode_intent_result_name), "0123 4567 0123")
				.putExtra(a.getString(R.string.qrcode_intent_result_format_name), "QR_CODE"));
		assertEquals("012345670123", ((EditText) a.findViewById(R.id.add_rxid_txt)).getText().toString());

		// DBQRScan, with Google Play services
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// Installing a package with this name is enough to switch the scan button to DBQRScan.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
		a = start(new Intent());
		a.findViewById(R.id.add_scan_qr_button).performClick();
		scan = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(DBQRScan.class.getName(), scan.intent.getComponent().getClassName());
		// The copy keeps scan.intent as it was for the receiveResult call below.
		Robolectric.buildActivity(DBQRScan.class, new Intent(scan.intent)).setup(); // it sets its own intent up
		shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent()
				.putExtra(a.getString(R.string.qrcode_intent_result_name), "765432107654")
				.putExtra(a.getString(R.string.qrcode_intent_result_format_name), "QR_CODE"));
		assertEquals("765432107654", ((EditText) a.findViewById(R.id.add_rxid_txt)).getText().toString());
	}
}

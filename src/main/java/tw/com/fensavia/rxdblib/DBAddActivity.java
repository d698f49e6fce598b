/*
 * Shows a form for a new entry's name, digit-only id, password and channel checkboxes, and on Add
 * builds a DBContactModel and stores it with DBHelper.add. onCreate reads the intent extras and
 * the default password before initUI builds the views, so the listeners and doAdd see those flags.
 * Every layout, view and string id is looked up by name in the host package through DBGetResource.
 * A QR scan goes through qrItem and comes back in onActivityResult, which fills the id field.
 * doAdd may first show a default-password warning, which either stops the save or, in v2 mode,
 * lets it go ahead and finishes the form on OK.
 */
package tw.com.fensavia.rxdblib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Adds an entry: the twin of DBUpgradeActivity, storing with DBHelper.add.
 */
public class DBAddActivity extends Activity {
	private EditText NameText, IdText, PasswordText;

	private Button scanQRButton, addButton, cancelButton;
	private TextView openSourceInfo;

	private DBHelper settingDB;

	/**
	 * One checkbox per channel; index i is channel i + 1 and maps to mask bit i * 4.
	 */
	private CheckBox[] checkCh = new CheckBox[DBConstants.CHANNEL_NUMBER];

	// extra bundle
	private boolean db_set_channels = false;
	private int set_channels_default = 0;
	private boolean crc_append = false;
	private boolean check_default_pw = false;
	private boolean check_default_pw_v2 = false;
	/**
	 * Comes from the DEFAULT_PASSWORD extra, else from the host's default_password_string
	 * resource. When neither exists it stays null, and then no typed password equals it in doAdd.
	 */
	private static String default_password_string;
	private boolean open_source_info = false;

	private static String TAG = "DB ADD";
	private DBQRItem qrItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get intent extra data
		db_set_channels = getIntent().getBooleanExtra("SET_CHANNELS", false);
		set_channels_default = getIntent().getIntExtra("SET_CHANNELS_DEFAULT", 0);
		crc_append = getIntent().getBooleanExtra("CRC_APPEND", false);
		check_default_pw = getIntent().getBooleanExtra("CHECK_DEFAULT_PASSWORD", false);
		check_default_pw_v2 = getIntent().getBooleanExtra("CHECK_DEFAULT_PASSWORD_VERSION_2", false);
		default_password_string = getIntent().getStringExtra("DEFAULT_PASSWORD");
		if (default_password_string == null) {
			if (DBGetResource.getResourseIdByName(getBaseContext().getPackageName(),"string", "default_password_string") != 0) {
				default_password_string = getString(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "string", "default_password_string"));
			}
		}

		Log.d(TAG, "check " + check_default_pw + "/" + check_default_pw_v2 + " pw:" + default_password_string);

		// The host package must define the bool RxDbOpenSourceInfo; a lookup that returns 0 makes
		// getBoolean throw.
		open_source_info = getResources().getBoolean(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "bool", "RxDbOpenSourceInfo"));

		qrItem = new DBQRItem(DBAddActivity.this);

		initUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		qrItem.checkQRApp();
	}

	private void initUI() {
		setContentView(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "layout", "rx_list_add_item"));

		// instantiate database handler
		settingDB = new DBHelper(getBaseContext());

		scanQRButton = (Button) findViewById(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "id", "add_scan_qr_button"));
		addButton = (Button) findViewById(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "id", "add_item_add_button"));
		cancelButton = (Button) findViewById(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "id", "add_item_cancel_button"));
		NameText = (EditText) findViewById(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "id", "add_name_txt"));
		IdText = (EditText) findViewById(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "id", "add_rxid_txt"));
		PasswordText = (EditText) findViewById(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "id", "add_password_txt"));
		openSourceInfo = (TextView) findViewById(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "id", "add_item_open_source_info"));

		// check channels: SET_CHANNELS_DEFAULT is a channel mask like the stored one, 0 means all
		int channels = set_channels_default != 0 ? set_channels_default : 0x1111;
		// Example: a default of 0x0101 checks CH 1 (bit 0) and CH 3 (bit 8); a default of 0
		// becomes 0x1111 and checks all four.
		for (Integer i = 0; i < DBConstants.CHANNEL_NUMBER; ++i) {
			checkCh[i] = (CheckBox) findViewById(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "id", "addCheckCh" + (i + 1)));
			checkCh[i].setText("CH " + (i + 1));
			checkCh[i].setChecked((channels & (1 << (i * 4))) != 0);

			// hide check channel if db_set_channels is false
			if (!db_set_channels) {
				// Hidden boxes keep their checked state, so doAdd still stores the default mask
				// when channels are not shown.
				checkCh[i].setVisibility(View.GONE);
			}

			// Unchecking the last checked box checks it again, so the stored mask is never 0. The
			// loop counts the other checked boxes and restores this one when that count is 0; the
			// re-check fires the listener with isChecked true, which does nothing.
			checkCh[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!isChecked) {
						Integer chNo = 0;
						for (Integer i = 0; i < DBConstants.CHANNEL_NUMBER; ++i) {
							if (buttonView.getId() != checkCh[i].getId()) {
								if (checkCh[i].isChecked()) {
									chNo++;
								}
							}
						}
						if (chNo == 0) {
							// we don't let all be unchecked
							buttonView.setChecked(true);
						}
					}
				}
			});
		}

		// Only the digits 0 to 7 and spaces can be typed into the id.
		IdText.setKeyListener(DigitsKeyListener.getInstance("01234567 "));

		scanQRButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a scanner available the scan starts; otherwise the user is told and sent to
				// download one.
				if (qrItem.checkQRApp()) {
					qrItem.doScan();
				} else {
					qrItem.showDownloadMsg();
					// go to download QR app
					qrItem.startDownload();
				}
			}
		});

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doAdd();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The link row appears only when RxDbOpenSourceInfo is true and the layout has the view;
		// the null checks let a layout omit it.
		if (open_source_info) {
			if (openSourceInfo != null) {
				openSourceInfo.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
				DBOpenSourceInfo.makeTextViewHyperLink(openSourceInfo);
				openSourceInfo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DBOpenSourceInfo.display(DBAddActivity.this);
					}
				});
			}
		} else {
			if (openSourceInfo != null) {
				openSourceInfo.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// parseActivityResult returns null for results that are not its scan, and those go to the
		// default handling. A scan of "0123 4567" fills the id as "01234567".
		String result = qrItem.parseActivityResult(requestCode, resultCode, intent);
		if (result != null) {
			IdText.setText(result.replaceAll(" ", ""));
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * Builds the entry from the trimmed fields and the checkbox mask, then saves it. When add
	 * returns -1, the form stays open and shows the fail toast.
	 */
	private void doAdd() {
		// warn when the default password is still in use
		int warning_string_id = 0;

		if (check_default_pw) {
			warning_string_id = DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "string", "default_password_warning_message");
		} else if (check_default_pw_v2) {
			warning_string_id = DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "string", "default_password_warning_message_v2_step2");
		}
		// The warning needs a check mode, a trimmed password equal to the default, and a warning
		// string found in the host. When check_default_pw and v2 are both set, check_default_pw
		// takes precedence and its message is used.
		boolean default_pw = (check_default_pw || check_default_pw_v2) && PasswordText.getText().toString().trim().equals(default_password_string) && warning_string_id != 0;
		if (default_pw) {
			genDialog(null, getString(warning_string_id), android.R.drawable.ic_dialog_alert,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// In v2 mode OK closes the form, because the success path below leaves it
						// open in that case.
						if (check_default_pw_v2) finish();
					}
				},
				null).show();
			// check_default_pw blocks the save until the password changes; v2 falls through and
			// saves anyway.
			if (check_default_pw) return;
		}

		DBContactModel addDBItem = new DBContactModel();
		addDBItem.setName(NameText.getText().toString().trim());
		addDBItem.setRxId(IdText.getText().toString().trim());
		addDBItem.setRxPw(PasswordText.getText().toString().trim());
		Integer _ch = 0;
		// Example: CH 1 and CH 4 checked give 1 | (1 << 12) = 0x1001.
		for (Integer i = 0; i < DBConstants.CHANNEL_NUMBER; ++i) {
			if (checkCh[i].isChecked()) {
				_ch = _ch | (1 << (i * 4));
			}
		}
		addDBItem.setChannels(_ch);
		if (settingDB.add(addDBItem) != -1) {
			Toast.makeText(getBaseContext(), getString(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "string", "msg_add_success")), Toast.LENGTH_LONG).show();
			// with the v2 warning shown, its OK button finishes
			if (!(check_default_pw_v2 && default_pw)) {
				finish();
			}
		} else {
			// On failure the form stays open in every mode, though in v2 mode the warning dialog's
			// OK still closes it.
			Toast.makeText(getBaseContext(), getString(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "string", "msg_add_fail")), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Buttons appear only for non-null listeners, with labels from the host's button_ok and
	 * button_cancel strings. setCancelable(false) stops back and outside taps from closing the
	 * dialog, so a caller should pass at least one listener.
	 */
	private Dialog genDialog(String title, String msg, int icon, DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
		AlertDialog.Builder b = new AlertDialog.Builder(this).setIcon(icon).setTitle(title).setMessage(msg);
		if (onOk != null)
			b.setPositiveButton(getString(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "string", "button_ok")), onOk);

		if (onCancel != null)
			b.setNegativeButton(getString(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "string", "button_cancel")), onCancel);

		b.setCancelable(false);
		return b.create();
	}
}

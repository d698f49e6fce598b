/*
 * Edits one stored contact record. The uid extra selects the row, and its name, Rx ID, password
 * and channel mask fill the form; the update button writes the edited values back through
 * DBHelper. Intent extras turn on the channel check boxes and the default-password warnings, and a
 * bool resource controls the open-source notice link. A DBQRItem lets the scan button fill the ID
 * field, with results arriving through onActivityResult. All views and resources are resolved by
 * name through DBGetResource.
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

public class DBUpgradeActivity extends Activity {
	private EditText NameText, IdText, PasswordText;

	private Button scanQRButton, upgradeButton, cancelButton;
	private TextView openSourceInfo;

	private DBHelper settingDB;
	private DBContactModel updateDBItem;
	private long uid;

	/**
	 * One box per channel: index i maps to the view id updateCheckCh(i+1) and to bit i*4 of the
	 * channel mask.
	 */
	private CheckBox[] checkCh = new CheckBox[DBConstants.CHANNEL_NUMBER];

	// extra bundle
	private boolean db_set_channels = false;
	private boolean crc_append = false;
	private boolean check_default_pw = false;
	private boolean check_default_pw_v2 = false;
	/**
	 * Static, so it keeps the value from the most recently created instance. It comes from the
	 * DEFAULT_PASSWORD extra, or the default_password_string resource when the extra is missing,
	 * and stays null if neither exists.
	 */
	private static String default_password_string;
	private boolean open_source_info = false;

	private Dialog open_source_dialog = null;

	private static String TAG = "DB ADD";
	private DBQRItem qrItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// get intent extra data
		db_set_channels = getIntent().getBooleanExtra("SET_CHANNELS", false);
		crc_append = getIntent().getBooleanExtra("CRC_APPEND", false);
		check_default_pw = getIntent().getBooleanExtra("CHECK_DEFAULT_PASSWORD", false);
		check_default_pw_v2 = getIntent().getBooleanExtra("CHECK_DEFAULT_PASSWORD_VERSION_2", false);
		default_password_string = getIntent().getStringExtra("DEFAULT_PASSWORD");
		if (default_password_string == null) {
			// An id of 0 means the resource is not defined, and getString(0) would throw
			// Resources.NotFoundException.
			if (DBGetResource.getResourseIdByName(getBaseContext().getPackageName(),"string", "default_password_string") != 0) {
				default_password_string = getString(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "string", "default_password_string"));
			}
		}

		Log.d(TAG, "check " + check_default_pw + "/" + check_default_pw_v2 + " pw:" + default_password_string);

		// getBoolean throws if the RxDbOpenSourceInfo resource is missing, so that bool resource
		// is required.
		open_source_info = getResources().getBoolean(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "bool", "RxDbOpenSourceInfo"));

		qrItem = new DBQRItem(DBUpgradeActivity.this);

		// init
		initUI();
		// Must follow initUI, which creates settingDB and the views that refreshDBItemInfo fills.
		refreshDBItemInfo();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The result is not used here; only the scan button acts on it.
		qrItem.checkQRApp();
	}

	private void initUI() {
		setContentView(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "layout", "rx_list_update_item"));
		
		// instantiate database handler
		settingDB = new DBHelper(getBaseContext());

		scanQRButton = (Button) findViewById(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "id", "update_scan_qr_button"));
		upgradeButton = (Button) findViewById(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "id", "update_item_update_button"));
		cancelButton = (Button) findViewById(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "id", "update_item_cancel_button"));
		NameText = (EditText) findViewById(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "id", "update_name_txt"));
		IdText = (EditText) findViewById(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "id", "update_rxid_txt"));
		PasswordText = (EditText) findViewById(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "id", "update_password_txt"));
		openSourceInfo = (TextView) findViewById(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "id", "update_item_open_source_info"));

		// check channels
		for (Integer i = 0; i < DBConstants.CHANNEL_NUMBER; ++i) {
			checkCh[i] = (CheckBox) findViewById(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "id", "updateCheckCh" + (i + 1)));
			checkCh[i].setText("CH " + (i + 1));

			// hide check channel if db_set_channels is false
			if (!db_set_channels) {
				checkCh[i].setVisibility(View.GONE);
			}

			checkCh[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// On uncheck, counts the other checked boxes, and if none remain, checks this
					// box again so the last selected channel cannot be cleared.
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

		// Typed IDs are limited to the digits 0 to 7 and spaces.
		IdText.setKeyListener(DigitsKeyListener.getInstance("01234567 "));

		scanQRButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Sacn QR button click ");
				if (qrItem.checkQRApp()) {
					Log.d(TAG, "Sacn QR button click , do scan QR code");
					qrItem.doScan();
				} else {
					qrItem.showDownloadMsg();
					// go to download QR app
					qrItem.startDownload();
				}
			}
		});

		upgradeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doUpgrade();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});


		if (open_source_info) {
			if (openSourceInfo != null) {
				openSourceInfo.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
				DBOpenSourceInfo.makeTextViewHyperLink(openSourceInfo);
				openSourceInfo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DBOpenSourceInfo.display(DBUpgradeActivity.this);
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
		// A null result means it was not a scan result and goes to the superclass. Otherwise
		// spaces are removed before filling the ID, and a ZXing scan with no contents clears the
		// field with "".
		String result = qrItem.parseActivityResult(requestCode, resultCode, intent);
		if (result != null) {
			IdText.setText(result.replaceAll(" ", ""));
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	private void refreshDBItemInfo() {
		// A missing uid reads as 0; if DBHelper returns no record, the form stays empty.
		uid = getIntent().getLongExtra("uid", 0);
		// get item
		updateDBItem = settingDB.get(uid);
		if (updateDBItem != null) {
			NameText.setText(updateDBItem.getName());
			IdText.setText(updateDBItem.getRxId());
			PasswordText.setText(updateDBItem.getRxPw());
			if (db_set_channels) {
				for (Integer i = 0; i < DBConstants.CHANNEL_NUMBER; ++i) {
					// Channel i is on when bit i*4 is set; for example, mask 257 (1 + 256) checks
					// CH 1 and CH 3.
					if ((updateDBItem.getChannels() & (1 << (i * 4))) != 0) {
						checkCh[i].setChecked(true);
					} else {
						checkCh[i].setChecked(false);
					}
				}
			}
		}
	}

	/**
	 * With check_default_pw, a password still equal to the default shows the warning and nothing
	 * is saved. With check_default_pw_v2, the warning shows but the record is still saved, and the
	 * activity closes only when OK is pressed. A warning_string_id of 0 (message resource absent)
	 * skips the warning.
	 */
	private void doUpgrade() {
		// warn when the default password is still in use
		int warning_string_id = 0;

		if (check_default_pw) {
			warning_string_id = DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "string", "default_password_warning_message");
		} else if (check_default_pw_v2){
			warning_string_id = DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "string", "default_password_warning_message_v2_step2");
		}
		if ((check_default_pw || check_default_pw_v2) && PasswordText.getText().toString().trim().equals(default_password_string) && warning_string_id != 0) {
			genDialog(null, check_default_pw ?
					getString(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "string", "default_password_warning_message")) :
					getString(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "string", "default_password_warning_message_v2_step2")),
				android.R.drawable.ic_dialog_alert,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						if (check_default_pw_v2) finish();
					}
				},
				null).show();
			if (check_default_pw) return;
		}

		// Relies on updateDBItem and uid having been loaded by refreshDBItemInfo.
		updateDBItem.setId(uid);
		updateDBItem.setName(NameText.getText().toString().trim());
		updateDBItem.setRxId(IdText.getText().toString().trim());
		updateDBItem.setRxPw(PasswordText.getText().toString().trim());
		if (db_set_channels) {
			Integer _ch = 0;
			for (Integer i = 0; i < DBConstants.CHANNEL_NUMBER; ++i) {
				if (checkCh[i].isChecked()) {
					// Rebuilds the mask with the same 4-bit spacing; for example, CH 1 and CH 2
					// give 1 | 16 = 17.
					_ch = _ch | (1 << (i * 4));
				}
			}
			updateDBItem.setChannels(_ch);
		}
		// A positive count from update means a row changed; otherwise the failure toast shows and
		// the form stays open.
		if (settingDB.update(updateDBItem) > 0) {
			Toast.makeText(getBaseContext(), getString(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "string", "msg_upgrade_success")), Toast.LENGTH_LONG).show();
			if (check_default_pw_v2 && PasswordText.getText().toString().trim().equals(default_password_string) && warning_string_id != 0) {
				;
			} else {
				finish();
			}
		} else {
			Toast.makeText(getBaseContext(), getString(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "string", "msg_upgrade_fail")), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A button is added only for a non-null listener. Because setCancelable(false) stops back
	 * presses and outside touches from dismissing the dialog, at least one listener should be
	 * passed.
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

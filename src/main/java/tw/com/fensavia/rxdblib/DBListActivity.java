/*
 * Shows the saved settings rows from DBHelper and lets the user pick, add, edit or delete one.
 * onCreate reads the configuration flags from its intent and passes them on unchanged to the add
 * and edit screens. Each of those screens is started for a result, and onActivityResult re-queries
 * the list when they return. Tapping a row saves its _id under "dbSelectedId" in the default
 * shared preferences and closes the screen. Deleting the selected row resets that key to -1.
 * Layouts, ids and strings are looked up by name at run time through DBGetResource.
 */
package tw.com.fensavia.rxdblib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class DBListActivity extends ListActivity {
	/**
	 * Assigned in onCreate after the first refreshList, so list code that runs before that point
	 * must not use it.
	 */
	SharedPreferences prefs;
	private final String TAG = "DBListActivity";
	private DBHelper settingDB;
	private static final int DB_LIST_CONTEXT_MENU_MODIFY = 201;
	private static final int DB_LIST_CONTEXT_MENU_DELETE = 202;
	/**
	 * Static, so it is shared by every instance and cleared in onCreate before it is filled. Index
	 * i of menuList labels the action at index i of menuIdList, so the two lists must stay the
	 * same length and order.
	 */
	private static List<String> menuList = new ArrayList<String>();
	private static List<Integer> menuIdList = new ArrayList<Integer>();
	/**
	 * Mirrors the "dbSelectedId" preference; -1 means nothing is selected.
	 */
	private static long selectedDbListId;
	private Button addNewButton;
	private boolean db_set_channels = false;
	private boolean audo_display_add = false;
	/**
	 * Makes the automatic open of the add screen happen only on the first refresh, not on every
	 * return from a child screen.
	 */
	private boolean refresh_list_first = true;
	private boolean crc_append = false;
	private boolean check_default_pw = false;
	private boolean check_default_pw_v2 = false;
	/**
	 * Static and overwritten by each onCreate, from the intent extra or from the string resource.
	 */
	private static String default_password_string;
	private int set_channels_default = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "layout", "rx_list"));

		settingDB = new DBHelper(getBaseContext());
		db_set_channels = getIntent().getBooleanExtra("SET_CHANNELS", false);
		Log.d(TAG, "db_set_channels:" + db_set_channels);
		audo_display_add = getIntent().getBooleanExtra("AUTO_DISPLAY_ADD", false);
		set_channels_default = getIntent().getIntExtra("SET_CHANNELS_DEFAULT", 0);
		crc_append = getIntent().getBooleanExtra("CRC_APPEND", false);
		check_default_pw = getIntent().getBooleanExtra("CHECK_DEFAULT_PASSWORD", false);
		check_default_pw_v2 = getIntent().getBooleanExtra("CHECK_DEFAULT_PASSWORD_VERSION_2", false);
		default_password_string = getIntent().getStringExtra("DEFAULT_PASSWORD");
		// The resource is used only when the extra is missing. A lookup result of 0 is taken to
		// mean there is no such resource.
		if(default_password_string == null && DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "string", "default_password_string") != 0 ) 
			default_password_string = getString(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "string", "default_password_string"));
		Log.d(TAG, "check " + check_default_pw + "/" + check_default_pw_v2 + " pw:" + default_password_string);
		
		// initUI must run before refreshList, because an empty table can make refreshList start
		// the add screen at once.
		initUI();
		refreshList();

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		selectedDbListId = prefs.getLong("dbSelectedId", -1);
		// Cleared first because the static lists outlive the activity; without this the labels
		// would pile up on each creation.
		menuList.clear();
		menuList.add(getString(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "string", "menu_update")));
		menuList.add(getString(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "string", "menu_delete")));
		menuIdList.clear();
		menuIdList.add(DB_LIST_CONTEXT_MENU_MODIFY);
		menuIdList.add(DB_LIST_CONTEXT_MENU_DELETE);
		// A long press shows a plain list dialog built from menuList and menuIdList.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The item id at a position is the row's _id, because the cursor includes
				// BaseColumns._ID and the adapter reports that as the id.
				DBContactModel contact = settingDB.get(getListView().getItemIdAtPosition(position));
				genContextMenuDialog(contact.getName(), position).show();
				return true;
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Re-queries after any child screen returns, whatever the request or result code.
		refreshList();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		long item = l.getItemIdAtPosition(position);
		// commit writes the value at once, so it is saved before finish closes the screen.
		prefs.edit().putLong("dbSelectedId", item).commit();
		Log.d(TAG, "DB list selected id:" + item);
		selectedDbListId = item;
		finish();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The menu is built from the tapped row's _id, which is looked up through its position in
		// the list.
		ListView lv = (ListView) v;
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		DBContactModel contact = settingDB.get(lv.getItemIdAtPosition(position));
		menu.setHeaderTitle(contact.getName());
		menu.add(Menu.NONE, DB_LIST_CONTEXT_MENU_MODIFY, Menu.FIRST, getString(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "string", "menu_update")));
		menu.add(Menu.NONE, DB_LIST_CONTEXT_MENU_DELETE, Menu.FIRST + 1, getString(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "string", "menu_delete")));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int position = menuInfo.position;

		// Taken from the list position now, so the edit screen or the delete dialog gets the row's
		// _id.
		final long uid = getListView().getItemIdAtPosition(position);
		switch (item.getItemId()) {
		case DB_LIST_CONTEXT_MENU_MODIFY:
			Intent intent = new Intent(getBaseContext(), DBUpgradeActivity.class);
			intent.putExtra("uid", uid);
			intent.putExtra("SET_CHANNELS", db_set_channels);
			intent.putExtra("CRC_APPEND", crc_append);
			intent.putExtra("CHECK_DEFAULT_PASSWORD", check_default_pw);
			intent.putExtra("CHECK_DEFAULT_PASSWORD_VERSION_2", check_default_pw_v2);
			intent.putExtra("DEFAULT_PASSWORD", default_password_string);
			Log.d(TAG, "update DB " + check_default_pw + " pw:" + default_password_string);
			startActivityForResult(intent, 1);
			return true;
		case DB_LIST_CONTEXT_MENU_DELETE:
			showDeleteDialog(uid);
			return true;
		}
		return true;
	}

	/**
	 * Shows a success or failure toast based on how many rows delete reports, then re-queries in
	 * either case.
	 */
	private void deleteDBItem(long uid) {
		if (settingDB.delete(uid) > 0) {
			String success_message = getString(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "string", "msg_delete_success"));
			Toast.makeText(getBaseContext(), success_message, Toast.LENGTH_LONG).show();

			// Clears the saved choice when the deleted row was the chosen one, so the preference
			// does not keep an _id that no longer exists.
			if (uid == selectedDbListId) {
				selectedDbListId = -1;
				prefs.edit().putLong("dbSelectedId", selectedDbListId).commit();
			}
		} else {
			String failed_message = getString(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "string", "msg_delete_fail"));
			Toast.makeText(getBaseContext(), failed_message, Toast.LENGTH_LONG).show();
		}
		refreshList();
	}

	/**
	 * Deletes only after the user confirms; Cancel just re-queries.
	 */
	private void showDeleteDialog(final long uid) {
		String confirm_string = getString(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "string", "msg_delete_confirm"));
		genDialog(getString(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "string", "dialog_confirm_title")), confirm_string, android.R.drawable.ic_dialog_alert, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deleteDBItem(uid);
			}
		}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				refreshList();
			}
		}).show();
	}

	/**
	 * Adds a button only for each listener that is not null. The dialog cannot be cancelled, so
	 * one of its buttons must be pressed to close it.
	 */
	private Dialog genDialog(String title, String message, int iconId, DialogInterface.OnClickListener okbtn, DialogInterface.OnClickListener no) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setIcon(iconId)
				.setTitle(title)
				.setMessage(message);

		if (okbtn != null) {
			builder.setPositiveButton(getString(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "string", "button_ok")), okbtn);
		}

		if (no != null) {
			builder.setNegativeButton(getString(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "string", "button_cancel")), no);
		}
		builder.setCancelable(false);
		return builder.create();
	}

	/**
	 * The tapped index in which is mapped through menuIdList, so entry order must match menuList.
	 * The uid is read when the entry is tapped, not when the dialog is built.
	 */
	private Dialog genContextMenuDialog(String title, final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setItems(menuList.toArray(new CharSequence[menuList.size()]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final long uid = getListView().getItemIdAtPosition(position);
				switch (menuIdList.get(which)) {
				case DB_LIST_CONTEXT_MENU_MODIFY:
					Intent intent = new Intent(getBaseContext(), DBUpgradeActivity.class);
					intent.putExtra("uid", uid);
					intent.putExtra("SET_CHANNELS", db_set_channels);
					intent.putExtra("CRC_APPEND", crc_append);
					intent.putExtra("CHECK_DEFAULT_PASSWORD", check_default_pw);
					intent.putExtra("CHECK_DEFAULT_PASSWORD_VERSION_2", check_default_pw_v2);
					intent.putExtra("DEFAULT_PASSWORD", default_password_string);
					Log.d(TAG, "update DB " + check_default_pw + " pw:" + default_password_string);
					startActivityForResult(intent, 1);
					break;
				case DB_LIST_CONTEXT_MENU_DELETE:
					showDeleteDialog(uid);
					break;
				}
			}
		});
		return builder.create();
	}

	private void initUI() {
		// The layout must contain a view named add_button, or this cast-and-bind step fails when
		// setting the listener.
		addNewButton = (Button) findViewById(DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "id", "add_button"));
		addNewButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(), DBAddActivity.class);
				intent.putExtra("SET_CHANNELS", db_set_channels);
				intent.putExtra("SET_CHANNELS_DEFAULT", set_channels_default);
				intent.putExtra("CRC_APPEND", crc_append);
				intent.putExtra("CHECK_DEFAULT_PASSWORD", check_default_pw);
				intent.putExtra("CHECK_DEFAULT_PASSWORD_VERSION_2", check_default_pw_v2);
				intent.putExtra("DEFAULT_PASSWORD", default_password_string);
				startActivityForResult(intent, 1);
			}
		});
	}

	/**
	 * Builds a new adapter over a fresh cursor on every call, instead of re-querying the old one.
	 */
	private void refreshList() {
		
		final SimpleCursorAdapter adapter;
		
		Log.d(TAG, "refreshList");
		Cursor c = settingDB.getAll();

		
		Log.d(TAG, "refreshList");
		if( c == null)
			Log.d(TAG, "c == null");
		// Below Honeycomb the four-argument constructor is used. Newer versions pass flags 0,
		// which registers no content observer and does not requery on its own.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			adapter = new SimpleCursorAdapter(this,
				DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "layout", "rx_list_item"),
				c, 
				new String[] {"setting_name", "RX_ID"},
				new int[] {DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "id", "list_item_name"), DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "id", "list_item_rxid")});
		} else {
			adapter = new SimpleCursorAdapter(this,
				DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "layout", "rx_list_item"),
				c, 
				new String[] {"setting_name", "RX_ID"},
				new int[] {DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "id", "list_item_name"), DBGetResource.getResourseIdByName(getBaseContext().getPackageName(), "id", "list_item_rxid")},0);
		}
		
		if(refresh_list_first) {
			refresh_list_first = false;
			// On first display, an empty table together with AUTO_DISPLAY_ADD opens the add
			// screen. Its result then triggers another refresh.
			if(adapter.getCount() ==  0 )
			{
				if(audo_display_add) {
					Intent intent = new Intent(getBaseContext(), DBAddActivity.class);
					intent.putExtra("SET_CHANNELS", db_set_channels);
					intent.putExtra("SET_CHANNELS_DEFAULT", set_channels_default);
					intent.putExtra("CRC_APPEND", crc_append);
					intent.putExtra("CHECK_DEFAULT_PASSWORD", check_default_pw);
					intent.putExtra("CHECK_DEFAULT_PASSWORD_VERSION_2", check_default_pw_v2);
					intent.putExtra("DEFAULT_PASSWORD", default_password_string);
					startActivityForResult(intent, 1);
				}
			}
		}
		
		// The new adapter is installed before the old one is released, so the list never points at
		// a closed cursor. changeCursor(null) closes the previous cursor.
		SimpleCursorAdapter oldAdapter = (SimpleCursorAdapter) getListAdapter();
		setListAdapter(adapter);
		if (oldAdapter != null)
			oldAdapter.changeCursor(null);
	}
}

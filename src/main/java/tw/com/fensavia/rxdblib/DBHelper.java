/*
 * Stores named receiver settings in a single SQLite table, RX_settings, and converts rows to and
 * from DBContactModel objects. The constructor opens one writable handle, and every read and write
 * below goes through it. Opening that handle is what runs onCreate or onUpgrade, so the schema is
 * ready before any other method is called. Inserts fill default values for the flag columns.
 * Readers return either a cursor already on its first row or a filled model, and each update
 * overload writes only its own subset of columns, keyed by _id.
 */
package tw.com.fensavia.rxdblib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
	private static final String TAG = "DBHelper";
	private static final String DATABASE_NAME = "settings.db";
	/**
	 * Raising this makes the next open call onUpgrade, with the stored version as oldVersion and
	 * this value as newVersion.
	 */
	private static final int DATABASE_VERSION = 5;

	/**
	 * Set once in the constructor and used by every method here.
	 */
	private SQLiteDatabase _db;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// On first open this creates the table; on a version mismatch it runs onUpgrade before
		// returning.
		_db = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The column names here must match the projections in getAll, get and update, because
		// those look columns up by name.
		db.execSQL("CREATE TABLE RX_settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, setting_name TEXT NOT NULL, RX_ID TEXT NOT NULL, RX_PW TEXT, channels INTEGER, phone_name TEXT, push_setting INTEGER, serverAddress TEXT, serverPort INTEGER, EMAIL TEXT, EMAIL_SETTING INTEGER, password_is_modified INTEGER)");
		Log.d(TAG, "onCreate");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The case is picked from the gap between versions, not from oldVersion itself. For
		// example, 3 to 5 gives 2, which adds EMAIL, EMAIL_SETTING and password_is_modified. A gap
		// of 5 or more takes the default branch.
		int versionDiff = newVersion - oldVersion;
		Log.d(TAG, "onUpgrade : " + oldVersion + " to " + newVersion);
		// Add the columns the older schema is missing; unknown gaps rebuild the table
		switch (versionDiff) {
		case 1:
			db.execSQL("ALTER TABLE RX_settings ADD COLUMN password_is_modified INTEGER;");
			break;
		case 2:
			db.execSQL("ALTER TABLE RX_settings ADD COLUMN EMAIL TEXT;");
			db.execSQL("ALTER TABLE RX_settings ADD COLUMN EMAIL_SETTING INTEGER;");
			db.execSQL("ALTER TABLE RX_settings ADD COLUMN password_is_modified INTEGER;");
			break;
		case 3:
			db.execSQL("ALTER TABLE RX_settings ADD COLUMN serverAddress TEXT;");
			db.execSQL("ALTER TABLE RX_settings ADD COLUMN serverPort INTEGER;");
			db.execSQL("ALTER TABLE RX_settings ADD COLUMN EMAIL TEXT;");
			db.execSQL("ALTER TABLE RX_settings ADD COLUMN EMAIL_SETTING INTEGER;");
			db.execSQL("ALTER TABLE RX_settings ADD COLUMN password_is_modified INTEGER;");
			break;
		case 4:
			db.execSQL("ALTER TABLE RX_settings ADD COLUMN phone_name TEXT;");
			db.execSQL("ALTER TABLE RX_settings ADD COLUMN push_setting INTEGER;");
			db.execSQL("ALTER TABLE RX_settings ADD COLUMN serverAddress TEXT;");
			db.execSQL("ALTER TABLE RX_settings ADD COLUMN serverPort INTEGER;");
			db.execSQL("ALTER TABLE RX_settings ADD COLUMN EMAIL TEXT;");
			db.execSQL("ALTER TABLE RX_settings ADD COLUMN EMAIL_SETTING INTEGER;");
			db.execSQL("ALTER TABLE RX_settings ADD COLUMN password_is_modified INTEGER;");
			break;
		default:
			// Rebuilding discards every stored row, not only the columns that are out of date.
			db.execSQL("DROP TABLE IF EXISTS RX_settings");
			onCreate(db);
			break;
		}
	}

	/**
	 * Inserts a row and returns its new _id, or -1 if the insert fails. phone_name, serverAddress,
	 * serverPort and EMAIL are left NULL, and channels starts at 0x1111.
	 */
	public long add(String setting_Name, String id, String pw) {
		ContentValues values = new ContentValues();
		values.put("setting_name", setting_Name);
		values.put("RX_ID", id);
		values.put("RX_PW", pw);
		values.put("channels", 0x1111);
		values.put("push_setting", 0);
		values.put("EMAIL_SETTING", 0);
		// The Boolean is bound as 1, so get and getById read it back as true through their == 1
		// test.
		values.put("password_is_modified", true);
		return _db.insert("RX_settings", null, values);
	}

	/**
	 * Same as the other add, except that name, id, password and channels come from the model
	 * instead of defaults.
	 */
	public long add(DBContactModel contactModel) {
		ContentValues values = new ContentValues();
		values.put("setting_name", contactModel.getName());
		values.put("RX_ID", contactModel.getRxId());
		values.put("RX_PW", contactModel.getRxPw());
		values.put("channels", contactModel.getChannels());
		values.put("push_setting", 0);
		values.put("EMAIL_SETTING", 0);
		values.put("password_is_modified", true);
		return _db.insert("RX_settings", null, values);
	}

	/**
	 * Returns every row in no set order, moved to the first row. On an empty table moveToFirst
	 * fails but the cursor is still returned. The caller owns the cursor and must close it.
	 */
	public Cursor getAll() {
		Cursor c = _db.query("RX_settings", new String[] { BaseColumns._ID,
				"setting_name", "RX_ID", "RX_PW", "channels", "phone_name",
				"push_setting", "serverAddress", "serverPort", "EMAIL",
				"EMAIL_SETTING", "password_is_modified" }, null, null, null,
				null, null);
		if (c != null)
			c.moveToFirst();

		return c;
	}
	
	/**
	 * Counts rows by opening the full cursor and closing it straight after.
	 */
	public int getListNumber()
	{
		Cursor c = getAll();
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * The rowid is concatenated into the selection. Since _id is the primary key, at most one row
	 * can match.
	 */
	public DBContactModel get(long rowid) throws SQLException {
		Cursor c = _db.query(true, "RX_settings", new String[] { BaseColumns._ID,
				"setting_name", "RX_ID", "RX_PW", "channels", "phone_name",
				"push_setting", "serverAddress", "serverPort", "EMAIL",
				"EMAIL_SETTING", "password_is_modified" }, "_id=" + rowid, null, null,
				null, null, null);
		
		DBContactModel contactModel = new DBContactModel();
		
		if (c != null) {
			c.moveToFirst();
			contactModel.setId(rowid);
			contactModel.setName(c.getString(c.getColumnIndex("setting_name")));
			contactModel.setRxId(c.getString(c.getColumnIndex("RX_ID")));
			// The password is loaded through setRxPwFromDB here, whereas getById uses setRxPw.
			contactModel.setRxPwFromDB(c.getString(c.getColumnIndex("RX_PW")));
			contactModel.setChannels(c.getInt(c.getColumnIndex("channels")));
			contactModel.setPhoneName(c.getString(c.getColumnIndex("phone_name")));
			contactModel.setPushSetting(c.getInt(c.getColumnIndex("push_setting")));
			contactModel.setServerAddress(c.getString(c.getColumnIndex("serverAddress")));
			contactModel.setServerPort(c.getInt(c.getColumnIndex("serverPort")));
			contactModel.setEMail(c.getString(c.getColumnIndex("EMAIL")));
			contactModel.setEMailSetting(c.getInt(c.getColumnIndex("EMAIL_SETTING")));
			// Any stored value other than 1 reads back as false.
			contactModel.setPasswordIsModified(c.getInt(c.getColumnIndex("password_is_modified")) == 1);
			c.close();
			return contactModel;
		}
		return null;
	}
	
	/**
	 * Scans every row in cursor order and returns the first whose RX_ID equals id, ignoring case.
	 * Returns null if no row matches or the table is empty.
	 */
	public DBContactModel getById(String id) throws SQLException {
		Cursor c = getAll();
		DBContactModel contactModel = new DBContactModel();
		
		if (c != null && c.moveToFirst()) {
			do {
				if(c.getString(c.getColumnIndex("RX_ID")).equalsIgnoreCase(id)) {
					contactModel.setId(c.getInt(c.getColumnIndex(BaseColumns._ID)));
					contactModel.setName(c.getString(c.getColumnIndex("setting_name")));
					contactModel.setRxId(c.getString(c.getColumnIndex("RX_ID")));
					contactModel.setRxPw(c.getString(c.getColumnIndex("RX_PW")));
					contactModel.setChannels(c.getInt(c.getColumnIndex("channels")));
					contactModel.setPhoneName(c.getString(c.getColumnIndex("phone_name")));
					contactModel.setPushSetting(c.getInt(c.getColumnIndex("push_setting")));
					contactModel.setServerAddress(c.getString(c.getColumnIndex("serverAddress")));
					contactModel.setServerPort(c.getInt(c.getColumnIndex("serverPort")));
					contactModel.setEMail(c.getString(c.getColumnIndex("EMAIL")));
					contactModel.setEMailSetting(c.getInt(c.getColumnIndex("EMAIL_SETTING")));
					contactModel.setPasswordIsModified(c.getInt(c.getColumnIndex("password_is_modified")) == 1);
					c.close();
					return contactModel;
				}
			}while(c.moveToNext());
		}
		if (c != null)
			c.close();
		return null;
	}

	/**
	 * Returns the number of rows removed; 0 means no row had that _id.
	 */
	public int delete(long rowid) {
		return _db.delete("RX_settings", "_id=" + rowid, null);
	}

	/**
	 * Writes every column except _id from the model. The flag is turned into 1 or 0 explicitly.
	 * Returns the count of rows changed.
	 */
	public int update(DBContactModel model) {
		ContentValues values = new ContentValues();
		values.put("setting_name", model.getName());
		values.put("RX_ID", model.getRxId());
		values.put("RX_PW", model.getRxPw());
		values.put("channels", model.getChannels());
		values.put("phone_name", model.getPhoneName());
		values.put("push_setting", model.getPushSetting());
		values.put("serverAddress", model.getServerAddress());
		values.put("serverPort", model.getServerPort());
		values.put("EMAIL", model.getEMail());
		values.put("EMAIL_SETTING", model.getEMailSetting());
		values.put("password_is_modified", model.getPasswordIsModified()? 1 : 0);
		return _db.update("RX_settings", values, "_id=" + model.getId(), null);
	}
	
	/**
	 * Reads the current row first so the stored password can be compared with the new one.
	 */
	public int update(long rowid, String setting_Name, String id, String pw) {
		ContentValues values = new ContentValues();
		
		Cursor c = _db.query(true, "RX_settings", new String[] { BaseColumns._ID,
				"setting_name", "RX_ID", "RX_PW", "channels", "phone_name",
				"push_setting", "serverAddress", "serverPort", "EMAIL",
				"EMAIL_SETTING", "password_is_modified" }, "_id=" + rowid, null, null,
				null, null, null);
		
		values.put("setting_name", setting_Name);
		values.put("RX_ID", id);
		values.put("RX_PW", pw);
		
		if(c != null ) {
			// TextUtils.equals treats two nulls as equal. For example, stored "a" and new "b" sets
			// the flag to 1, while stored "a" and new "a" leaves the flag as it was, because the
			// flag is never put into values then. The flag is never cleared here.
			if(c.moveToFirst() && !TextUtils.equals(c.getString(c.getColumnIndex("RX_PW")), pw))
				values.put("password_is_modified", 1);
			c.close();
		}
			
		return _db.update("RX_settings", values, "_id=" + rowid, null);
	}

	/**
	 * Changes only phone_name and push_setting and leaves every other column as stored.
	 */
	public int update(long rowid, String phoneName, int pushSetting) {
		ContentValues values = new ContentValues();
		values.put("phone_name", phoneName);
		values.put("push_setting", pushSetting);
		return _db.update("RX_settings", values, "_id=" + rowid, null);
	}
	
	public int updateServerInfo(long rowid, String address, int port) {
		ContentValues values = new ContentValues();
		values.put("serverAddress",address);
		values.put("serverPort", port);
		return _db.update("RX_settings", values, "_id=" + rowid, null);
	}
	
	/**
	 * Overwrites the whole channels value. Single bits cannot be merged through this method.
	 */
	public int update(long rowid, int channels) {
		ContentValues values = new ContentValues();
		values.put("channels", channels);
		return _db.update("RX_settings", values, "_id=" + rowid, null);
	}
	
	public int updateEMail(long rowid, String email, int setting) {
		ContentValues values = new ContentValues();
		values.put("EMAIL", email);
		values.put("EMAIL_SETTING", setting);
		return _db.update("RX_settings", values, "_id=" + rowid, null);
	}
	
	/**
	 * Stores the flag as 1 or 0, the form that get and getById read back.
	 */
	public int updatePWMofidyCheck(long rowid, boolean isModified) {
		ContentValues values = new ContentValues();
		values.put("password_is_modified", isModified ? 1: 0);
		return _db.update("RX_settings", values, "_id=" + rowid, null);
	}
	
}

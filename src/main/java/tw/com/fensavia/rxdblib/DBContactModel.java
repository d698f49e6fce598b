/*
 * Holds one stored entry's values as plain fields with getters and setters, including the channel
 * mask that DBAddActivity builds. The password has two setters. setRxPw is for user edits and
 * raises passwordIsModified when the value changes. setRxPwFromDB loads a value without touching
 * the flag, so a row loaded through it and left unedited keeps the flag false.
 */
package tw.com.fensavia.rxdblib;

import android.text.TextUtils;

/**
 * One row of RX_settings.
 */
public class DBContactModel {
	private long id;
	private String name;
	private String rxId;
	private String rxPw;
	/**
	 * Channel mask with channel i at bit i * 4, for example 0x1111 for all four.
	 */
	private int channels;
	private String phoneName;
	private int pushSetting;
	private String serverAddress;
	private int serverPort;
	private String eMail;
	private int eMailSetting;
	private boolean passwordIsModified;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRxId() {
		return rxId;
	}

	public void setRxId(String rxId) {
		this.rxId = rxId;
	}

	public String getRxPw() {
		return rxPw;
	}

	// A changed password is flagged as modified; the flag is never cleared here.
	public void setRxPw(String rxPw) {
		// TextUtils.equals treats two nulls as equal but null and "" as different, so a first
		// setRxPw("") on a new model sets the flag.
		if (!TextUtils.equals(this.rxPw, rxPw)) {
			passwordIsModified = true;
		}
		this.rxPw = rxPw;
	}

	// Loads the stored password without touching the modified flag.
	public void setRxPwFromDB(String rxPw) {
		this.rxPw = rxPw;
	}

	public int getChannels() {
		return channels;
	}

	public void setChannels(int channels) {
		this.channels = channels;
	}

	public String getPhoneName() {
		return phoneName;
	}

	public void setPhoneName(String phoneName) {
		this.phoneName = phoneName;
	}

	public int getPushSetting() {
		return pushSetting;
	}

	public void setPushSetting(int pushSetting) {
		this.pushSetting = pushSetting;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getEMail() {
		return eMail;
	}

	public void setEMail(String eMail) {
		this.eMail = eMail;
	}

	public int getEMailSetting() {
		return eMailSetting;
	}

	public void setEMailSetting(int eMailSetting) {
		this.eMailSetting = eMailSetting;
	}

	public boolean getPasswordIsModified() {
		return passwordIsModified;
	}

	/**
	 * In the shown code, this is the only way to turn the flag back to false.
	 */
	public void setPasswordIsModified(boolean passwordIsModified) {
		this.passwordIsModified = passwordIsModified;
	}
}

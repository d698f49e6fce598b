/*
 * Wraps QR scanning for an activity. It chooses between the in-app DBQRScan screen and the ZXing
 * IntentIntegrator scanner, and turns either one's activity result into a string. It can also
 * fetch and install a barcode scanner APK. The Activity constructor probes Play services and
 * DBQRScan availability once and caches the answers for doScan. The Context constructor sets only
 * _nowContext, so methods that use _myMainActivity need an instance built with the Activity
 * constructor.
 */
package tw.com.fensavia.rxdblib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;

public class DBQRItem {
	/**
	 * These combine into <path><name>.<ext> for the download and apk/<name>.<ext> for the fallback
	 * copy from the assets.
	 */
	private String            ZXingDownloadPath = "https://zxing.googlecode.com/files/";
	private String            ZXingPrexFileName = "BarcodeScanner";
	private String            ZXingFileName = "BarcodeScanner4.5";
	private String            ZXingFileExName = "apk";
	private Context           _nowContext;
	private String            CurrentTempPath = "";
	private String            CurrentTempDirectory = "";
	private FileOutputStream  fos;
	private String            apkPath = "apk";
	private boolean           _zxingOK = false;
	private boolean           _zxingDLOK = false;
	/**
	 * Set by the worker thread in the private startDownload, then read and reset by the public
	 * startDownload after join.
	 */
	private boolean           _zxingInstallFail = false;
	private boolean           _go2GooglePlay = false;
	private boolean           _checkGooglePlayService = false;
	private boolean           _checkQRScanClass = false;
	private Activity          _myMainActivity;
	private String			      TAG = "Check QR APP";

	public DBQRItem(Activity activity) {
		_myMainActivity = activity;
		_nowContext = _myMainActivity.getBaseContext();
		_checkGooglePlayService = DBQRScan.isGooglePlayServicesAvailable(activity);
		_checkQRScanClass = DBQRScan.isQRScanClass(_nowContext);
	}

	public DBQRItem(Context context) {
		_nowContext = context;
	}

	/**
	 * Runs on the worker thread. A URL that is not a network URL is only logged. Otherwise the APK
	 * goes into a new temp file, from the network or from the assets, and is then passed to
	 * startInstall.
	 */
	private void startDownload(String downloadPath) throws Exception {
		if (!URLUtil.isNetworkUrl(downloadPath)) {
			Log.d(TAG, "url is not network url");
		} else {
			URL url = new URL(downloadPath);
			File temp = File.createTempFile(ZXingFileName, "." + ZXingFileExName);
			CurrentTempPath = temp.getAbsolutePath();
			CurrentTempDirectory = temp.getParent();
			boolean needCopy = true;
			// When offline, the method gives up only if no apk asset name contains the prefix,
			// raising the fail flag for the toast. If such an asset exists, the connection below
			// is still tried, and its failure falls through to the asset copy.
			if (!isOnline()) {
				Log.d(TAG, "network is not online");
				ArrayList<String> apkList = new ArrayList<String>();
				Collections.addAll(apkList, _myMainActivity.getAssets().list(apkPath));
				Log.d(TAG, "apkList:" + apkList);
				for (String fileName : apkList) {
					if (fileName.contains(ZXingPrexFileName)) {
						needCopy = false;
					}
				}
				if (needCopy) {
					_zxingInstallFail = true;
					return;
				}
			}
			// Any exception while downloading, including being offline, switches to copying
			// apk/<name>.<ext> from the assets into the same temp file.
			try {
				URLConnection conn = url.openConnection();
				conn.connect();
				InputStream stream = conn.getInputStream();

				if (stream == null) {
					throw new RuntimeException("stream is null");
				}
				fos = new FileOutputStream(temp);
				byte buf[] = new byte[128];

				do {
					int numread = stream.read(buf);
					// A read of 0 or -1 both end the copy.
					if (numread <= 0) {
						break;
					}
					fos.write(buf, 0, numread);
				} while (true);
				fos.close();

				try {
					stream.close();
				} catch (Exception ex) {
					Log.e(TAG, "error: " + ex.getMessage(), ex);
				}
			} catch (Exception e) {
				Log.e(TAG, "DL error: " + e.getMessage(), e);
				InputStream apkFile = _myMainActivity.getAssets().open(apkPath + "/" + ZXingFileName + "." + ZXingFileExName);
				try {
					fos = new FileOutputStream(temp);
					byte[] buf = new byte[1024];
					int len;
					while ((len = apkFile.read(buf)) != -1) {
						fos.write(buf, 0, len);
					}
					fos.close();
				} finally {
					try {
						apkFile.close();
					} catch (Exception ex) {
						Log.e(TAG, "error: " + ex.getMessage(), ex);
					}
				}
			}
			// Permissions on the temp directory and file are changed with chmod before the
			// installer is asked to open the file.
			DBExeCmd.exec(new String[] {"chmod", "705", this.CurrentTempDirectory});
			DBExeCmd.exec(new String[] {"chmod", "604", this.CurrentTempPath});
			_zxingDLOK = true;
			startInstall(temp);
		}
	}

	private void startInstall(File apk) {
		Log.d(TAG, "QR Item startInstall");
		Intent intent = new Intent();

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		_myMainActivity.startActivity(intent);
	}

	/**
	 * Starts the download on a new thread but joins it at once, so the caller waits until the
	 * download and the install request finish. The join also ensures _zxingInstallFail is final
	 * before it is read. When _go2GooglePlay is true, the scanner's store page opens instead.
	 */
	public void startDownload() {
		if (!_go2GooglePlay) {
			Runnable r = new Runnable() {
				public void run() {
					try {
						DBQRItem.this.startDownload(DBQRItem.this.ZXingDownloadPath + DBQRItem.this.ZXingFileName + "." + DBQRItem.this.ZXingFileExName);
					} catch (Exception e) {
						Log.e(DBQRItem.this.TAG, e.getMessage(), e);
					}
				}
			};
			Thread thread = new Thread(r);
			thread.start();
			try {
				thread.join();
				if (_zxingInstallFail) {
					// Cleared so that a later attempt does not show a stale failure toast.
					_zxingInstallFail = false;
					Toast failToast = Toast.makeText(_nowContext, _nowContext.getString(DBGetResource.getResourseIdByName(_nowContext.getPackageName(), "string", "msg_zxing_install_fail")), Toast.LENGTH_LONG);
					failToast.setGravity(Gravity.CENTER, 0, 0);
					failToast.show();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else { // Go to google play
			try {
				Uri marketUri;
				marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
				Intent goGoogleplay = new Intent(Intent.ACTION_VIEW, marketUri);
				_myMainActivity.startActivity(goGoogleplay);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	public void showDownloadMsg() {
		Toast msgToast = Toast.makeText(_nowContext, _nowContext.getString(DBGetResource.getResourseIdByName(_nowContext.getPackageName(), "string", "msg_need_to_install_zxing")), Toast.LENGTH_LONG);
		msgToast.setGravity(Gravity.CENTER, 0, 0);
		msgToast.show();
	}
	
	public boolean checkQRApp() {
		Log.d(TAG, "QR Item check App");
		// is Android M later than
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (_checkGooglePlayService) {
				if (_checkQRScanClass) {
					return true;
				}
			}
		}
		return true;
	}
	
	public void doScan() {
		// The in-app DBQRScan screen is used only on Android M or later when both cached checks
		// passed; its request code 0 is what parseActivityResult recognises.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && _checkGooglePlayService && _checkQRScanClass) {
			Intent newIntent = new Intent(_myMainActivity.getBaseContext(), tw.com.fensavia.rxdblib.DBQRScan.class);
			_myMainActivity.startActivityForResult(newIntent, 0);
		} else {
			// Otherwise the ZXing scanner is used, limited to QR formats, on camera 0, with the
			// beep off, the barcode image kept and orientation unlocked.
			IntentIntegrator zxScan = new IntentIntegrator(_myMainActivity);
			zxScan.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
			zxScan.setPrompt(_nowContext.getString(DBGetResource.getResourseIdByName(_nowContext.getPackageName(), "string", "rx_list_add_item_scan_qr")));
			zxScan.setCameraId(0);  // Use a specific camera of the device
			zxScan.setBeepEnabled(false);
			zxScan.setBarcodeImageEnabled(true);
			zxScan.setOrientationLocked(false);
			zxScan.initiateScan();
		}
	}

	/**
	 * Returns the extra named by the qrcode_intent_result_name string resource, or null if the
	 * intent lacks it.
	 */
	public String getScanResult(Intent intent) {
		String returnVal = intent.getStringExtra(_nowContext.getString(DBGetResource.getResourseIdByName(_nowContext.getPackageName(), "string", "qrcode_intent_result_name")));
		intent.getStringExtra(_nowContext.getString(DBGetResource.getResourseIdByName(_nowContext.getPackageName(), "string", "qrcode_intent_result_format_name")));
		return returnVal;
	}

	/**
	 * Returns the scanned text, "" when a ZXing scan ends with no contents (for example,
	 * cancelled), or null when the result belongs to neither scanner, so the caller can pass it
	 * on. A request 0 result that is OK and carries data is taken as DBQRScan's; everything else
	 * goes to IntentIntegrator.
	 */
	public String parseActivityResult(int requestCode, int resultCode, Intent intent) {
		// DBQRScan's result (doScan)
		if (requestCode == 0 && resultCode == Activity.RESULT_OK && intent != null) {
			return getScanResult(intent);
		}
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (result != null) {
			if (result.getContents() == null) {
				return "";
			} else {
				return result.getContents();
			}
		}
		return null;
	}
	
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) _nowContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// True only when an active network exists and is connected or connecting.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
}

package tw.com.fensavia.rxdblib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Scans a QR code with zxing's embedded scanner. Started for a result, it returns the code and its
 * format under the extras named by the strings qrcode_intent_result_name and
 * qrcode_intent_result_format_name (zxing's SCAN_RESULT and SCAN_RESULT_FORMAT).
 */
public class DBQRScan extends CaptureActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// the scanner reads its settings only from a SCAN intent
		getIntent().setAction(Intents.Scan.ACTION).putExtra(Intents.Scan.FORMATS, BarcodeFormat.QR_CODE.name());
		super.onCreate(savedInstanceState);
	}

	public static boolean isGooglePlayServicesAvailable(Activity activity) {
		try {
			return activity.getPackageManager().getApplicationInfo("com.google.android.gms", 0).enabled;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// true when the application declares this activity, so it can be started
	public static boolean isQRScanClass(Context context) {
		return new Intent(context, DBQRScan.class).resolveActivityInfo(context.getPackageManager(), 0) != null;
	}
}

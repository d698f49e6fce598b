// Stands in for android.support.v4.app.Fragment of the support library (com.android.support:support-v4),
// which the pom leaves out: zxing-android-embedded's IntentIntegrator names it, and the JVM's verifier
// loads it before IntentIntegrator can run. Only the members IntentIntegrator calls.
package android.support.v4.app;

import android.content.Intent;

public class Fragment {
	private FragmentActivity activity;

	public final FragmentActivity getActivity() {
		return activity;
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		activity.startActivityForResult(intent, requestCode);
	}

	public void startActivity(Intent intent) {
		activity.startActivity(intent);
	}
}

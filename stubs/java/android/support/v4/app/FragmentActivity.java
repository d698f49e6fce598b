// Stands in for android.support.v4.app.FragmentActivity of the support library (com.android.support:support-v4),
// which the pom leaves out: the JVM's verifier needs it to be an Activity to load zxing's IntentIntegrator.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}

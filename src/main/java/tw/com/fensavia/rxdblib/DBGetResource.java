package tw.com.fensavia.rxdblib;

import android.util.Log;

/**
 * Finds a resource id by name through the R class of the given package, so this package needs no
 * R of its own.
 */
public class DBGetResource {
	private static final String TAG = "DBGetResource";

	/**
	 * Returns the id of packageName.R.type.name, or 0 when there is no such resource.
	 */
	public static int getResourseIdByName(String packageName, String type, String name) {
		try {
			return Class.forName(packageName + ".R$" + type).getField(name).getInt(null);
		} catch (Exception e) {
			Log.w(TAG, "no resource " + packageName + ".R." + type + "." + name);
			return 0;
		}
	}
}

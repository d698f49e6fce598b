package tw.com.fensavia.rxdblib;

import android.util.Log;

import java.io.InputStream;

/**
 * Runs a command and waits for it to end.
 */
public class DBExeCmd {
	private static final String TAG = "DBExeCmd";

	/**
	 * Returns the command's exit code, or -1 when it cannot be run.
	 */
	public static int exec(String[] command) {
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			InputStream out = process.getInputStream();
			byte[] buf = new byte[1024];
			while (out.read(buf) != -1) {
				// drain the output so the command never blocks on a full pipe
			}
			return process.waitFor();
		} catch (Exception e) {
			Log.e(TAG, "exec error: " + e.getMessage(), e);
			return -1;
		}
	}
}

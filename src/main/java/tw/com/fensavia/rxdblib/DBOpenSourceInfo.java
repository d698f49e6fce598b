/*
 * Shows the bundled open-source notice and styles a TextView as a link. display looks for the
 * notice in a folder named after the app on external storage. When the file is absent, it first
 * copies it there from the assets through CopyAssertExternal and CopyFile. It then hands the file
 * to a viewer app with ACTION_VIEW. The folder and file names come from string resources looked up
 * by name at run time.
 */
package tw.com.fensavia.rxdblib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DBOpenSourceInfo {
	public static void display(Activity activity) {
		// The target path is <external storage>/<app_name>/<open_source_info_file>, and the asset
		// copied in CopyAssertExternal uses the same file name, so the two must stay in step.
		File copyFile = new File(Environment.getExternalStorageDirectory().toString() + "/" +
				activity.getString(DBGetResource.getResourseIdByName(activity.getBaseContext().getPackageName(),"string", "app_name")) +
				"/" + activity.getString(DBGetResource.getResourseIdByName(activity.getBaseContext().getPackageName(),"string", "open_source_info_file")));

		if (!copyFile.exists()) {
			CopyAssertExternal(activity);
			copyFile = new File(Environment.getExternalStorageDirectory().toString() + "/" +
				activity.getString(DBGetResource.getResourseIdByName(activity.getBaseContext().getPackageName(),"string", "app_name")) +
				"/" + activity.getString(DBGetResource.getResourseIdByName(activity.getBaseContext().getPackageName(),"string", "open_source_info_file")));
		}

		// Checked again because the copy can fail with only a logged stack trace, in which case
		// nothing is opened.
		if (copyFile.exists()) {
			Uri uri = Uri.fromFile(copyFile);
			Intent openFile = new Intent(Intent.ACTION_VIEW);
			String ext = MimeTypeMap.getFileExtensionFromUrl(uri.getPath());
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				openFile.setDataAndType(FileProvider.getUriForFile(activity, activity.getBaseContext().getPackageName() + ".fileProvider", copyFile), type);
			} else {
				openFile.setDataAndType(uri, type);
			}

			openFile.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			// Without this grant the viewer app could not read the content URI.
			openFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			activity.startActivityForResult(openFile, 0);
		}
	}

	public static void makeTextViewHyperLink(TextView tv) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(tv.getText());
		// One URLSpan covering the whole text, from 0 to its length, gives all of it link styling.
		ssb.setSpan(
				new URLSpan("#"),
				0, ssb.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(ssb, TextView.BufferType.SPANNABLE);
	}

	private static void CopyAssertExternal(Activity activity) {
		try (InputStream myInput = activity.getAssets().open(activity.getString(DBGetResource.getResourseIdByName(activity.getBaseContext().getPackageName(),"string", "open_source_info_file")))) {
			// The app_name folder is created first because FileOutputStream does not create
			// missing parent directories.
			new File(Environment.getExternalStorageDirectory(), activity.getString(DBGetResource.getResourseIdByName(activity.getBaseContext().getPackageName(),"string", "app_name"))).mkdirs();

			try (OutputStream myOutput = new FileOutputStream(
					Environment.getExternalStorageDirectory().toString() + "/" +
							activity.getString(DBGetResource.getResourseIdByName(activity.getBaseContext().getPackageName(),"string", "app_name")) +
							"/" + activity.getString(DBGetResource.getResourseIdByName(activity.getBaseContext().getPackageName(),"string", "open_source_info_file")))) {
				// transfer bytes from the input file to the output file
				CopyFile(myInput, myOutput);
			}
		} catch (IOException e) {
			// Any failure, such as a missing asset or no storage access, is only logged, so
			// display then finds no file and opens nothing.
			e.printStackTrace();
		}
	}

	/**
	 * Copies in 1 KB chunks until read returns -1; closing both streams is left to the caller's
	 * try-with-resources.
	 */
	private static void CopyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
}

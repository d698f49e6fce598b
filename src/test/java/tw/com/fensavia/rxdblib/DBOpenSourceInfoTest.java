/*
 * Checks under Robolectric that clicking the open-source-info entry of DBAddActivity starts an
 * ACTION_VIEW activity for result. The data of that intent must be a content URI from the app's
 * fileProvider authority, and it must point at a file in external storage whose text equals the
 * bundled asset.
 */
package tw.com.fensavia.rxdblib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.zaldefen.gocamhd.uilib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class DBOpenSourceInfoTest {
	@Test
	public void linkOpensCopiedFileThroughFileProvider() throws Exception {
		DBAddActivity a = DBAddActivityTest.start(new Intent());
		a.findViewById(R.id.add_item_open_source_info).performClick();
		Intent view = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		Uri uri = view.getData();
		assertEquals("content", uri.getScheme());
		assertEquals(a.getPackageName() + ".fileProvider", uri.getAuthority());
		// The relative path app_name/open_source_info_file is checked in the URI and then opened
		// under the external storage directory below.
		String path = a.getString(R.string.app_name) + "/" + a.getString(R.string.open_source_info_file);
		assertEquals("/external/" + path, uri.getPath()); // file_paths.xml: external-path "external"
		try (InputStream shown = new FileInputStream(new File(Environment.getExternalStorageDirectory(), path));
				InputStream asset = a.getAssets().open(a.getString(R.string.open_source_info_file))) {
			// The \\A delimiter makes each Scanner return its whole stream as one token, so the
			// copy must match the asset in full. An empty stream would make next() throw.
			assertEquals(new Scanner(asset).useDelimiter("\\A").next(), new Scanner(shown).useDelimiter("\\A").next());
		}
	}
}

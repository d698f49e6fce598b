/*
 * Writes the device row and the preferences before the activity is built, so that MainActivity's
 * setup already finds them.
 */
package launcher;

/*
 * Stand-in for the Android host: starts MainActivity under Robolectric the way the launcher icon
 * would, after setting what a user types (remoteID, remotePassword, the discovery address and the
 * stored device), keeps the main looper running for a given time, prints what each tile shows
 * and saves a picture of the screen. Run by stubs/start.sh; settings come as system properties.
 */

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldefen.gocamhd.uilib.Frame;
import com.zaldefen.gocamhd.uilib.MainActivity;
import com.zaldefen.gocamhd.uilib.R;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import tw.com.fensavia.rxdblib.DBHelper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp")
public class Launcher {
    @Test
    public void launch() throws Exception {
        String id = System.getProperty("launcher.id", "001122334455");
        String server = System.getProperty("launcher.server", "127.0.0.1:10540");
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        long row = db.add("RX", id, System.getProperty("launcher.password", "123456"));
        db.update(row, Integer.parseInt(System.getProperty("launcher.channels", "1111"), 16));
        db.updateServerInfo(row, server.split(":")[0], Integer.parseInt(server.split(":")[1]));
        db.close();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("remoteID", id)
                .putString("remotePassword", System.getProperty("launcher.password", "123456"))
                .putString("discoveryAddress", "127.0.0.1")
                .putLong("dbSelectedId", row).commit();

        Intent start = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        MainActivity activity = controller.get();
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("launcher.seconds", "10"));
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Robolectric's paused main looper runs posted work only when idled, unlike a device's
            // main looper, which runs on its own. The real sleep gives background threads
            // wall-clock time between idles.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }

        View screen = activity.getWindow().getDecorView();
        printTiles(screen);
        TextView status = activity.findViewById(R.id.statusText);
        System.out.println("STATUS: " + status.getText());
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        String file = System.getProperty("launcher.screenshot", "screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREEN: " + file);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printTiles(View view) {
        if (view instanceof Frame) {
            View tile = view;
            System.out.println("TILE: " + text(tile, R.id.textViewCh) + " fps " + text(tile, R.id.textViewFps)
                    + " " + text(tile, R.id.textViewKBps) + " " + text(tile, R.id.textViewRes));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTiles(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static String text(View tile, int id) {
        TextView view = tile.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }
}

/*
 * Runs MainActivity under Robolectric against two RxDevice instances started in the test JVM on
 * loopback, and checks live view: tile layout and counters, double-tap zoom, snapshot saving, the
 * fallback from discovery to relay to pseudo-TCP, and the not-found and login-failure states. Each
 * test calls launch, which starts the devices once, writes a device row and preferences, and
 * builds the activity. The static controller it keeps is what tiles, menuVisible and close work
 * on. waitFor polls a condition while advancing the main looper, because Robolectric runs
 * main-thread work only when the looper is idled.
 */
package com.zaldefen.gocamhd.uilib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import rxdevice.RxDevice;
import tw.com.fensavia.rxdblib.DBHelper;

/** Live view against the device stand-in on loopback: tiles, zoom, snapshot, relay, UDP, wrong password. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Both devices share this ID and password; launch stores the ID together with whichever
     * password a test passes.
     */
    static final String ID = "A1B2C3D4E5F6", PASSWORD = "secret";
    /** Answers discovery, relay on 10540/10541; serves CH1, CH2 (recording) and two recordings. */
    static RxDevice device;
    /** No discovery, no relay: reachable only through pseudo-TCP on udp 10550. */
    static RxDevice udpDevice;
    /**
     * Set by launch and cleared by close; static so the helpers and MainActivityPlaybackTest can
     * reach the current activity.
     */
    static ActivityController<MainActivity> controller;

    /**
     * Synchronized and null-checked so the two devices are started once per JVM and kept for every
     * later test, including those in other classes; udpDevice is started only alongside device.
     */
    static synchronized void startDevices() throws Exception {
        if (device == null) {
            System.setProperty("java.awt.headless", "true");
            // Channels 0 and 1 with recording on channel 1: this is why CH 2 shows the record icon
            // and why playback offers two dates.
            device = new RxDevice().start(new String[]{"--id=" + ID, "--password=" + PASSWORD, "--channels=0,1",
                    "--record-channel=1", "--recordings=2026-12-01 10:00:00 M,2026-12-02 08:30:00 P"});
            // Its ports differ from those of device so both run at once; 10550 is the server port
            // launch passes to reach it over pseudo-TCP.
            udpDevice = new RxDevice().start(new String[]{"--id=" + ID, "--password=" + PASSWORD, "--channels=0",
                    "--no-discovery", "--no-relay", "--port=10532", "--server-port=10550", "--relay-port=10551"});
        }
    }

    /** Stores the device (channel mask, server) and the preferences a user sets, then starts the app. */
    static MainActivity launch(String password, int channels, String discovery, int serverPort) throws Exception {
        startDevices();
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        // add returns the row id that update, updateServerInfo and the dbSelectedId preference all
        // refer to; the row carries the channel mask and the server the app connects to.
        long row = db.add("RX", ID, password);
        db.update(row, channels);
        db.updateServerInfo(row, "127.0.0.1", serverPort);
        db.close();
        // commit rather than apply, so the values are written before the activity reads them
        // during setup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("remoteID", ID).putString("remotePassword", password)
                .putString("discoveryAddress", discovery).putLong("dbSelectedId", row).commit();
        // setup runs create, start, resume and visible, so the activity has begun connecting
        // before launch returns.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        return controller.get();
    }

    /**
     * Checks cond, then sleeps 20 ms of real time and advances the paused main looper 20 ms so
     * posted UI work runs; fails with "timed out" once ms have elapsed. The condition is tested
     * before the deadline, so one that is already true passes even with ms 0.
     */
    static void waitFor(BooleanSupplier cond, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Collects every view of the given type in tree order; a match's children are not searched, so
     * a view of the type nested inside another match is not returned.
     */
    static <T> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * Frames under R.id.tiles in layout order, which follows channel order in these tests.
     */
    static List<Frame> tiles() {
        return views(controller.get().findViewById(R.id.tiles), Frame.class);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Parses a label such as "25/s" to 25; an empty label counts as 0.
     */
    static int fps(Frame tile) {
        String fps = text(tile, R.id.textViewFps);
        return fps.isEmpty() ? 0 : Integer.parseInt(fps.replace("/s", ""));
    }

    /**
     * True only when exactly count tiles exist and each shows a nonzero frame rate, so extra or
     * missing tiles also fail it.
     */
    static boolean streaming(int count) {
        List<Frame> tiles = tiles();
        return tiles.size() == count && tiles.stream().allMatch(t -> fps(t) > 0);
    }

    /**
     * Runs both menu callbacks on a fresh RoboMenu, so the result reflects the activity's state at
     * the moment of the call.
     */
    static boolean menuVisible(int id) {
        RoboMenu menu = new RoboMenu(controller.get());
        controller.get().onCreateOptionsMenu(menu);
        controller.get().onPrepareOptionsMenu(menu);
        return menu.findItem(id).isVisible();
    }

    @After
    public void close() {
        // Pause, stop and destroy, then idle the looper so work posted during teardown runs before
        // the next test; the null check makes a second call a no-op.
        if (controller != null) {
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
            controller = null;
        }
    }

    @Test
    public void liveTilesShowFramesCountersNoSignalAndRecordIcon() throws Exception {
        // Mask 0x0111 asks for three channels while the device serves two, so the third tile shows
        // its message view instead of a picture.
        MainActivity activity = launch(PASSWORD, 0x0111, "127.0.0.1", 10540);
        // Checked straight after launch, before any stream is up; the same item is visible once
        // both tiles stream.
        assertFalse(menuVisible(R.id.menu_playback));
        List<Frame> tiles = tiles();
        assertEquals(3, tiles.size());
        Frame ch1 = tiles.get(0), ch2 = tiles.get(1), ch3 = tiles.get(2);
        waitFor(() -> fps(ch1) > 0 && fps(ch2) > 0 && ch3.findViewById(R.id.textViewMsg).isShown(), 10000);

        for (Frame tile : new Frame[]{ch1, ch2}) {
            assertTrue(text(tile, R.id.textViewKBps).endsWith("KB/s"));
            assertEquals("640x480", text(tile, R.id.textViewRes));
        }
        assertEquals("CH 1", text(ch1, R.id.textViewCh));
        assertEquals("CH 2", text(ch2, R.id.textViewCh));
        assertEquals(View.GONE, ch3.findViewById(R.id.imageView).getVisibility());
        assertEquals("", activity.<TextView>findViewById(R.id.statusText).getText().toString());
        assertTrue(menuVisible(R.id.menu_playback));
        assertTrue(menuVisible(R.id.menu_motion_setting));

        // the recording channel has the record icon drawn over its picture at (20, 20), the other not
        int icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.record).getPixel(16, 16);
        assertEquals(icon, picture(ch2).getPixel(35, 35));
        assertNotEquals(icon, picture(ch1).getPixel(35, 35));
    }

    /**
     * Expects the tile's ImageView to hold a BitmapDrawable; a tile without one would throw here.
     */
    static Bitmap picture(Frame tile) {
        return ((BitmapDrawable) ((ImageView) tile.findViewById(R.id.imageView)).getDrawable()).getBitmap();
    }

    /** Down, up, down, up 50 ms apart: what the tile's GestureDetector takes for a double tap. */
    static void doubleTap(View tile) {
        // For i = 0 to 3 the event times are t, t+50, t+100, t+150 and the down times t, t, t+100,
        // t+100, so each up shares its down's downTime and the second tap starts 100 ms after the
        // first, all at (10, 10).
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 4; i++) {
            MotionEvent e = MotionEvent.obtain(t + i / 2 * 100, t + i * 50, i % 2 == 0 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_UP, 10, 10, 0);
            tile.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void doubleTapZoomsOneTileAndBack() throws Exception {
        // Mask 0x1111 gives four tiles; the wait uses tile 1, one of the two channels the device
        // serves.
        launch(PASSWORD, 0x1111, "127.0.0.1", 10540);
        waitFor(() -> tiles().size() == 4 && fps(tiles().get(1)) > 0, 10000);
        Frame second = tiles().get(1);
        doubleTap(second);
        waitFor(() -> tiles().size() == 1, 2000);
        // Zoom keeps the same Frame object and drops the others; a second double tap restores all
        // four with it back at index 1.
        assertEquals(second, tiles().get(0));
        doubleTap(second);
        waitFor(() -> tiles().size() == 4, 2000);
        assertEquals(second, tiles().get(1));
    }

    @Test
    public void snapshotWritesJpegAndScansIt() throws Exception {
        MainActivity activity = launch(PASSWORD, 0x0001, "127.0.0.1", 10540);
        waitFor(() -> streaming(1), 10000);
        shadowOf(activity).clickMenuItem(R.id.menu_snapshot);
        // The expected folder is the channel label under the app name on external storage.
        File dir = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name) + "/CH1");
        // The media-scan broadcast is used as the sign that the snapshot is finished.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())), 5000);
        File[] shots = dir.listFiles();
        assertEquals(1, shots.length);
        byte[] jpeg = Files.readAllBytes(shots[0].toPath());
        // A JPEG starts with the bytes 0xFF 0xD8; the 1000-byte floor rules out an empty or
        // header-only file.
        assertTrue(jpeg.length > 1000 && (jpeg[0] & 0xFF) == 0xFF && (jpeg[1] & 0xFF) == 0xD8);
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())).findFirst().get();
        assertEquals(shots[0].getPath(), scan.getData().getPath());
    }

    @Test
    public void relayStreamsWhenDiscoveryFails() throws Exception {
        // Discovery is pointed at an address where nothing answers, so only the relay on 10540 can
        // connect; the wait is longer to allow for the failed discovery first.
        launch(PASSWORD, 0x0001, "127.0.0.2", 10540);
        waitFor(() -> streaming(1), 15000);
    }

    @Test
    public void pseudoTcpStreamsWhenRelayFailsToo() throws Exception {
        // udpDevice runs neither discovery nor a relay, so only pseudo-TCP to 10550 can connect,
        // and this path gets the longest wait.
        launch(PASSWORD, 0x0001, "127.0.0.2", 10550);
        waitFor(() -> streaming(1), 20000);
    }

    @Test
    public void nothingAnsweringOnAnyPathShowsDeviceNotFound() throws Exception {
        // Nothing listens on 10560, so every path fails, the not-found status appears and no tiles
        // are created.
        MainActivity activity = launch(PASSWORD, 0x0001, "127.0.0.2", 10560);
        TextView status = activity.findViewById(R.id.statusText);
        String notFound = activity.getString(R.string.msg_device_not_found);
        waitFor(() -> notFound.contentEquals(status.getText()), 15000);
        assertEquals(0, tiles().size());
    }

    @Test
    public void wrongPasswordShowsLoginFailureAndNoTiles() throws Exception {
        MainActivity activity = launch("wrong", 0x0011, "127.0.0.1", 10540);
        TextView status = activity.findViewById(R.id.statusText);
        String fail = activity.getString(R.string.msg_login_fail);
        waitFor(() -> fail.contentEquals(status.getText()), 10000);
        // After the failure message a real second plus a looper idle let any later work run; the
        // status must still read the failure and no tiles may have appeared.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, tiles().size());
        assertEquals(fail, status.getText().toString());
    }
}

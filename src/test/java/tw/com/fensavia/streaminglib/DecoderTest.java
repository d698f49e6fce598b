/*
 * Drives Decoder and PlaybackDecoder threads under Robolectric by writing length-prefixed JPEG
 * frames into an NIO pipe and catching what they post to a Handler on a private HandlerThread.
 * Each test builds a decoder, feeds or closes its pipe, then waits with await for one MessageType.
 * tearDown quits the decoder and the looper thread. The cases cover a decoded bitmap, size-change
 * reports for live and playback frames, ending when the writer closes, and a snapshot taken after
 * one that failed.
 */
package tw.com.fensavia.streaminglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Decoder over the native ffmpeg_jni stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DecoderTest {
    /**
     * These are opaque ARGB colours for the two halves of the test JPEG. assertColor compares
     * against them per channel with a tolerance for JPEG loss.
     */
    private static final int LEFT = 0xFF3366CC, RIGHT = 0xFFCC3300;

    /**
     * Holds copies of the messages the handler receives, in arrival order; await drains it and
     * skips other types.
     */
    private final LinkedBlockingQueue<Message> posted = new LinkedBlockingQueue<Message>();
    private final HandlerThread main = new HandlerThread("main");
    private Decoder decoder;

    /** A JPEG whose left half is LEFT and right half RIGHT. */
    private static byte[] jpeg(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(LEFT);
        Paint p = new Paint();
        p.setColor(RIGHT);
        c.drawRect(w / 2, 0, w, h, p);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /** Starts a decoder as StreamingRx does and writes one length-prefixed frame into its pipe. */
    private void decode(Decoder created, Pipe pipe, byte[] frame) throws Exception {
        decoder = created;
        decoder.start();
        // The frame is a 4-byte big-endian length followed by the JPEG bytes. flip readies the
        // buffer for writing, and the loop repeats because one pipe write may take only part of
        // it.
        ByteBuffer b = (ByteBuffer) ByteBuffer.allocate(4 + frame.length).putInt(frame.length).put(frame).flip();
        while (b.hasRemaining()) pipe.sink().write(b);
    }

    private Handler handler() {
        main.start();
        // Message.obtain(m) copies the message because the looper recycles m once the callback
        // returns.
        return new Handler(main.getLooper(), m -> posted.add(Message.obtain(m)));
    }

    private Message await(MessageType type) throws InterruptedException {
        // Each poll waits up to 10 seconds; a null means that long passed with nothing posted, so
        // the test fails.
        for (Message m; (m = posted.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (m.what == type.ordinal()) return m;
        }
        throw new AssertionError("no " + type);
    }

    private static void assertColor(int expected, int actual) {
        int[] shifts = {24, 16, 8, 0};
        for (int s : shifts) {
            // Compares the alpha, red, green and blue bytes in turn, and any difference above 8
            // fails: expected 0x33 against actual 0x3C is 9 and fails.
            int d = ((expected >>> s) & 0xFF) - ((actual >>> s) & 0xFF);
            assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected), Math.abs(d) <= 8);
        }
    }

    @After
    public void tearDown() {
        if (decoder != null) decoder.quit();
        main.quitSafely();
    }

    @Test
    public void decodesJpegFrameIntoShownBitmap() throws Exception {
        Pipe pipe = Pipe.open();
        decode(new Decoder("D0", handler(), 0, 64, 48, 0, LayoutType.SINGLE, pipe.source()), pipe, jpeg(64, 48));

        Message shown = await(MessageType.UpdateImage);
        Bitmap bitmap = (Bitmap) shown.obj;
        assertEquals(0, shown.arg1);
        assertEquals(64, bitmap.getWidth());
        assertEquals(48, bitmap.getHeight());
        assertColor(LEFT, bitmap.getPixel(8, 24));
        assertColor(RIGHT, bitmap.getPixel(56, 24));
        // JPEG carries no alpha, so the corner must come out fully opaque like LEFT.
        assertEquals(Color.alpha(LEFT), Color.alpha(bitmap.getPixel(0, 0)));
    }

    @Test
    public void playbackFrameOfAnotherSizeIsReportedAsSizeChange() throws Exception {
        Pipe pipe = Pipe.open();
        // The decoder is built for 32x24 but receives a 64x48 frame, so a PlaybackChangeSize with
        // the new size is expected.
        decode(new PlaybackDecoder("PD5", handler(), 5, 32, 24, 0, LayoutType.SINGLE, pipe.source()), pipe, jpeg(64, 48));

        Message change = await(MessageType.PlaybackChangeSize);
        Size size = (Size) change.obj;
        assertEquals(1, change.arg1);
        assertEquals(64, size.getWidth());
        assertEquals(48, size.getHeight());
    }

    @Test
    public void liveFrameOfAnotherWidthOnlyIsReportedAsSizeChange() throws Exception {
        Pipe pipe = Pipe.open();
        // Only the width differs (32 against 64) while the height of 48 matches, and a ChangeSize
        // is still expected.
        decode(new Decoder("D0", handler(), 0, 64, 48, 0, LayoutType.SINGLE, pipe.source()), pipe, jpeg(32, 48));

        Message change = await(MessageType.ChangeSize);
        assertEquals(0, change.arg1);
        assertEquals(32, ((Size) change.obj).getWidth());
    }

    @Test
    public void endsWhenThePipeWriterCloses() throws Exception {
        Pipe pipe = Pipe.open();
        decoder = new Decoder("D0", handler(), 0, 64, 48, 0, LayoutType.SINGLE, pipe.source());
        decoder.start();
        // Closing the sink makes the decoder's pipe read reach end of stream, after which its
        // thread must end within 5 seconds.
        pipe.sink().close();

        decoder.join(5000);
        assertFalse(decoder.isAlive());
    }

    @Test
    public void snapshotAfterOneThatFailedToWriteIsTaken() throws Exception {
        File picture = File.createTempFile("snapshot", ".jpg");
        picture.deleteOnExit();
        decoder = new Decoder("D0", handler(), 0, 64, 48, 0, LayoutType.SINGLE, Pipe.open().source());
        decoder.start();

        // /dev/full fails every write as a full storage does.
        decoder.snapsoutToFile(new File("/dev/full"));
        // Joins the thread named DSnap_0, so the second snapshot starts only after the first,
        // failing one has finished.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("DSnap_0")) t.join();
        }
        decoder.snapsoutToFile(picture);

        // A written snapshot is announced with a ScanMedia message whose obj is the file's Uri.
        assertEquals(Uri.fromFile(picture), await(MessageType.ScanMedia).obj);
        assertTrue(picture.length() > 0);
    }
}

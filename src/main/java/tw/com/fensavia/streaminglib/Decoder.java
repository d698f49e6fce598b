/*
 * Reads a stream of length-prefixed frames from a pipe and decodes each payload with a native
 * decoder bound to one channel number. Each finished frame goes to a PresentationThread as a
 * scaled bitmap. run alternates readData and decodeData. A finished frame is copied into the
 * full-size decodBitmap, drawn through scalerMatrix into a bitmap taken from recycledImageQueue,
 * and put on filledImageQueue, so the two threads trade a small pool of bitmaps. decodeSema guards
 * decodBitmap against snapshot readers, and scalerSema guards the scaler size, matrix and pool
 * against a layout change running on its own thread.
 */
package tw.com.fensavia.streaminglib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;

public class Decoder extends HandlerThread{

    static{
        // Runs once at class initialisation, so the native library is loaded before any of the
        // native methods below can be called.
        System.loadLibrary("ffmpeg_jni");
    }

    /**
     * decodeData reads three ints from the result: [0] is the number of bytes consumed from data
     * starting at offset, or -1 on error, and [1] and [2] are a width and height, where a zero in
     * either is not treated as a size report.
     */
    public static native int[] decode(int channel, byte[] data, int len, int offset);
    /**
     * bitmapColor is passed as bitmapColorInt: 0 while the config is ARGB_8888 and 1 after the
     * constructor switches to RGB_565.
     */
    public static native int init(int channel, int width, int height, int decodType, int bitmapColor);
    public static native int close(int channel);
    public static native int fillToBitmap(int channel, Bitmap bitmap);
    public static native int isFrameFinished(int channel);

    /**
     * Volatile because quit clears it from another thread while run and readData poll it.
     */
    private volatile boolean running = true;
    private int channel;
    private Handler handler;
    private Selector selector;
    private Pipe.SourceChannel sourceChannel;
    private Bitmap decodBitmap;
    private BlockingQueue<Bitmap> filledImageQueue;
    private BlockingQueue<Bitmap> recycledImageQueue;
    private PresentationThread presentationThread;
    /**
     * Holds at most 256000 bytes of one frame per read, so a longer frame reaches the decoder in
     * several chunks.
     */
    private ByteBuffer data;
    /**
     * The 4-byte frame-length header, read big-endian. Between readData calls it also remembers
     * the length of the frame in progress.
     */
    private ByteBuffer dataLength;
    private LayoutType layouttype;

    private int width = 0;
    private int height = 0;
    private int decodeType = 0;
    private int scalerWidth = 0;
    private int scalerHeight = 0;
    /**
     * Held while the scaler size, scalerMatrix or the recycled pool is used or replaced, by
     * decodeData and by DecoderResetScaler.
     */
    private Semaphore scalerSema;
    /**
     * Only readData reads this flag; while it is set, readData sleeps instead of draining the
     * pipe.
     */
    private boolean pause = false;

    private Bitmap.Config bitmapColor = Bitmap.Config.ARGB_8888;
    private int bitmapColorInt = 0;

    private Canvas scalerCanvas;
    private Matrix scalerMatrix;

    /**
     * Held while decodBitmap is filled by the native side or read by getSnapshot or
     * DecoderSnapshot.
     */
    private Semaphore decodeSema;

    /**
     * Counts consecutive failed packets; any successful decode resets it to zero.
     */
    private int decodeErrCnt;

    /**
     * Bytes of the current frame already read, compared with the header length to know when the
     * next header is due.
     */
    private int bytesReadCnt = 0;

    public void pause(){
        pause = true;
    }

    public void go(){
        pause = false;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScalerWidth() {
        return scalerWidth;
    }

    public int getScalerHeight() {
        return scalerHeight;
    }

    public Bitmap.Config getBitmapColorConfig() {
        return bitmapColor;
    }

    public int getDecodType() {
        return decodeType;
    }

    /**
     * Draws only when the canvas is exactly the decode size, for example 1920x1080 for a 1920x1080
     * stream. It returns false on a size mismatch or if interrupted while waiting for decodeSema.
     */
    public boolean getSnapshot(Canvas canvas){
        boolean result = false;

        if(canvas.getHeight() != height || canvas.getWidth() != width)
            return result;

        try {
            decodeSema.acquire();
            canvas.drawBitmap(decodBitmap, new Matrix(), null);
            decodeSema.release();
            result = true;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The JPEG is written on a separate thread, so the caller does not wait on decodeSema or file
     * I/O.
     */
    public void snapsoutToFile(File file){
        new DecoderSnapshot("DSnap_"+channel, this, file).start();
    }


    /**
     * Sources above 400000 pixels get a new scaler size on a worker thread. For example, 1920x1080
     * is 2073600 pixels and starts DecoderResetScaler, while 640x480 is 307200 pixels and only
     * records the layout, keeping the current scaler size.
     */
    public void changeScalerByLayoutType(LayoutType layout){
        if(layouttype == layout)
            return;

        if(width * height > 400000){
            new DecoderResetScaler("DS"+channel, layout, this).start();
        }
        else
            layouttype = layout;


    }

    /**
     * The scalerWidth and scalerHeight arguments are the decode size: they become width and height
     * and size decodBitmap. The fields with the same names hold the output size derived below.
     */
    public Decoder(String name, Handler mainHandler, int channel, int scalerWidth, int scalerHeight, int decodeType, LayoutType layout, Pipe.SourceChannel sourceChannel) {
        super(name);
        handler = mainHandler;
        this.channel = channel;
        this.sourceChannel = sourceChannel;

        data = ByteBuffer.allocate(256000);
        filledImageQueue = new ArrayBlockingQueue<Bitmap>(3);
        recycledImageQueue = new ArrayBlockingQueue<Bitmap>(3);

        layouttype = layout;

        // For example, 1920x1080 exceeds 400000 pixels, so bitmaps use RGB_565 and QUAD scales to
        // 960x540. A source at or below the limit keeps ARGB_8888 and its own size.
        if(scalerWidth * scalerHeight > 400000) {
            bitmapColor = Bitmap.Config.RGB_565;
            bitmapColorInt = 1;

            switch (layouttype){
                case SINGLE:
                    this.scalerWidth = scalerWidth;
                    this.scalerHeight = scalerHeight;
                    break;

                case DUAL_PORTRAIT:
                case DUAL_LANDSCAPE:
                    this.scalerWidth = 1376;
                    this.scalerHeight = 774;

                    // Dual layouts fall back to the source size when it is shorter than 774. For
                    // example, 1280x720 stays 1280x720.
                    if(this.scalerHeight > scalerHeight){
                        this.scalerWidth = scalerWidth;
                        this.scalerHeight = scalerHeight;
                    }
                    break;

                case QUAD:
                    this.scalerWidth = 960;
                    this.scalerHeight = 540;
                    break;
            }
        }
        else{
            this.scalerHeight = scalerHeight;
            this.scalerWidth = scalerWidth;
        }

        scalerCanvas = new Canvas();
        scalerMatrix = new Matrix();
        // The ratio of output size to decode size. For example, 1920x1080 scaled to 960x540 gives
        // 0.5 on both axes.
        scalerMatrix.setScale((float)this.scalerWidth/scalerWidth, (float)this.scalerHeight/scalerHeight);

        decodBitmap = Bitmap.createBitmap(scalerWidth, scalerHeight, bitmapColor);
        // offer returns false once the queue is full, so this loop creates exactly three pool
        // bitmaps at the output size.
        for(;recycledImageQueue.offer(Bitmap.createBitmap(this.scalerWidth, this.scalerHeight, bitmapColor)); );


        presentationThread = new PresentationThread("P"+channel, handler, channel, filledImageQueue, recycledImageQueue, this);
        presentationThread.start();

        // The native channel is set up at the full decode size, and fillToBitmap later writes into
        // decodBitmap at that size.
        init(channel, scalerWidth, scalerHeight, decodeType, bitmapColorInt);
        this.width = scalerWidth;
        this.height = scalerHeight;
        this.decodeType = decodeType;

        dataLength = ByteBuffer.allocate(Integer.SIZE/Byte.SIZE);
        // A stored length of 0 equals the initial bytesReadCnt of 0, so the first readData call
        // starts by reading a header.
        dataLength.asIntBuffer().put(0);

        // Both semaphores are fair, so a snapshot or layout change waiting for a permit is served
        // in arrival order.
        decodeSema = new Semaphore(1, true);
        scalerSema = new Semaphore(1, true);

        decodeErrCnt = 0;
    }

    @Override

    public void run() {

        try {
            selector = Selector.open();
            // Non-blocking mode is required before registering with a selector; readData then
            // waits in select instead of in read.
            sourceChannel.configureBlocking(false);
            sourceChannel.register(selector, SelectionKey.OP_READ);

            // The loop ends once readData returns 0, which happens after quit or when an exception
            // such as a closed pipe is caught inside readData.
            while (running && readData(data) > 0){

                // flip limits the packet to the bytes just read and sets position back to 0 for
                // the decoder.
                if(decodeData( (ByteBuffer)data.flip() ) < 0 ){
                    Log.d(getName(), "decodeDate fail");

                    decodeErrCnt++;
                    // After 30 failed packets in a row, the native channel is closed and
                    // initialised again with the same settings.
                    if(decodeErrCnt >= 30){
                        close(channel);
                        init(channel, width, height, decodeType, bitmapColorInt);
                        decodeErrCnt = 0;
                    }

                }else{
                    //clean fail count
                    decodeErrCnt = 0;
                }
            }

        } catch (Exception e){
            e.printStackTrace();
        } finally {

            // Whatever is left in both queues is recycled and the native channel is closed,
            // whichever way the loop ended.
            for(Bitmap tmp : recycledImageQueue){
                tmp.recycle();
            }
            for(Bitmap tmp : filledImageQueue){
                tmp.recycle();
            }

            close(channel);

        }
    }

    /**
     * Fills data with the next piece of the current frame and returns the number of bytes read, or
     * 0 if stopped or on error. When the last frame is complete, it first reads a new 4-byte
     * header; otherwise it limits data to the bytes still owed. For example, with a 300000-byte
     * frame the first call reads 256000 bytes and the next call reads 44000.
     */
    private int readData(ByteBuffer data) {

        dataLength.rewind();
        int serverDataLength = dataLength.asIntBuffer().get();

        int len;
        boolean gotLength = true;
        boolean finished = false;
        int result = 0;

        // Clearing dataLength and gotLength makes the loop below read a fresh header before any
        // payload.
        if (bytesReadCnt == serverDataLength) {
            dataLength.clear();
            bytesReadCnt = 0;
            gotLength = false;
        }
        else if(this.data.capacity() > serverDataLength - bytesReadCnt){
            ((Buffer)this.data).limit(serverDataLength - bytesReadCnt);
        }


        try {
            while (running && !finished) {
                // Blocks until the pipe is readable or quit calls wakeup.
                len = selector.select();

                // While paused, it sleeps and leaves the bytes in the pipe, so nothing is lost.
                if (pause) {
                    Thread.sleep(50);
                } else {
                    if (len == 0) {
                        continue;
                    }

                    Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                    SelectionKey key;

                    // Keys are handled until the payload buffer is full; while a header is
                    // pending, the remaining-space check does not apply.
                    while (it.hasNext() && (!gotLength || data.hasRemaining())) {
                        key = it.next();

                        if (key.isReadable()) {
                            if (gotLength) {
                                len = sourceChannel.read(data);
                                if (len == -1)
                                    throw new IOException("pipe closed");
                                result += len;
                                if (!data.hasRemaining()) {
                                    finished = true;
                                }
                            } else {
                                // A header can arrive over several reads, and dataLength keeps the
                                // partial bytes until all four are in.
                                if (sourceChannel.read(dataLength) == -1)
                                    throw new IOException("pipe closed");

                                if (!dataLength.hasRemaining()) {
                                    gotLength = true;
                                    dataLength.rewind();
                                    serverDataLength = dataLength.asIntBuffer().get();
                                    dataLength.rewind();
                                    // A zero or negative length aborts this read; the exception is
                                    // caught below and the call returns what was read so far.
                                    if(serverDataLength <= 0)
                                        throw new IOException("invalid frame length " + serverDataLength);
                                    // When the frame is at least as large as the buffer, the limit
                                    // stays at capacity and the frame is split across calls.
                                    if(data.capacity() > serverDataLength)
                                        ((Buffer)data).limit(serverDataLength);
                                }
                            }

                        }//if key.isReadable

                        it.remove();
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // Accumulates across calls until it equals the header length, which triggers the next
        // header read.
        bytesReadCnt += result;

        return result;
    }

    /**
     * Walks the packet by offset, calling the native decoder until every byte is consumed. It
     * returns the total bytes consumed, or -1 on a decode error or a size change. The packet is
     * always cleared afterwards, ready for the next readData.
     */
    private int decodeData(ByteBuffer packet) {

        int offset = 0;
        int[] decodResult;

        try {


            while (packet.hasRemaining()) {
                decodResult = decode(channel, packet.array(), packet.limit(), offset);

                // Storing -1 in offset before throwing makes the caught exception return -1 to
                // run, which counts it as a failure.
                if (decodResult[0] == -1) {
                    offset = decodResult[0];
                    throw new Exception("decodeData error");
                }

                // A new size is reported when both dimensions are non-zero and either differs. The
                // rest of the packet is then dropped and -1 returned.
                if (decodResult[1] != 0 && decodResult[2] != 0 && (decodResult[1] != width || decodResult[2] != height) ) {
                    Log.d(getName(), "change resolution from " + width + "x" + height + " to " + decodResult[1] + "x" + decodResult[2]);
                    // Channels 0 to 3 report as live size changes. Higher channels report as
                    // playback with channel minus 4, so channel 5 sends PlaybackChangeSize with 1.
                    if(channel<4) {
                        handler.obtainMessage(MessageType.ChangeSize.ordinal(), channel, 0,
                                new Size(decodResult[1], decodResult[2], decodeType)).sendToTarget();
                    }else{
                        handler.obtainMessage(MessageType.PlaybackChangeSize.ordinal(), channel-4, 0,
                                new Size(decodResult[1], decodResult[2], decodeType)).sendToTarget();
                    }
                    return -1;
                }

                // offset is cumulative. For example, consuming 100 bytes and then 250 bytes puts
                // the next call at offset 350.
                offset += decodResult[0];
                packet.position(offset);

                //decode handle ready
                decodeSema.acquire();

                if(isFrameFinished(channel) != 0){

                    //scaler handle ready
                    scalerSema.acquire();

                    // If the pool is empty, the frame is not presented; it still stays in
                    // decodBitmap for snapshots.
                    Bitmap showBitmap = recycledImageQueue.poll();
                    if (showBitmap != null) {
                        // Pool bitmaps from before a layout change are replaced with one at the
                        // current scaler size.
                        if (showBitmap.getHeight() != scalerHeight || showBitmap.getWidth() != scalerWidth) {
                            showBitmap.recycle();
                            showBitmap = Bitmap.createBitmap(scalerWidth, scalerHeight, bitmapColor);

                        }

                        fillToBitmap(channel, decodBitmap);
                        scalerCanvas.setBitmap(showBitmap);
                        scalerCanvas.drawBitmap(decodBitmap, scalerMatrix, null);

                        // put blocks while three filled bitmaps wait, so decoding paces itself to
                        // the presentation thread.
                        filledImageQueue.put(showBitmap);
                    }

                    //release scaler handle
                    scalerSema.release();
                }

                //release decode handle
                decodeSema.release();
            }
        } catch (Exception e){
            e.printStackTrace();
        }finally {
            // Resets position and limit to the full buffer, which readData expects before it
            // narrows the limit.
            packet.clear();
        }

        return offset;

    }

    /**
     * Stops the presentation thread, then clears running. wakeup makes the blocking select return
     * so the read loop can see the flag, and join waits for run's cleanup to finish.
     */
    @Override
    public boolean quit(){
        try {

            presentationThread.quit();

            running = false;

            selector.wakeup();
            selector.close();
            join();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Writes the current decodBitmap as a JPEG at quality 80 to a file, then asks the main handler
     * to scan it into the media store.
     */
    public class DecoderSnapshot extends HandlerThread{
        private Decoder decoder;
        private File pictureFile;

        public DecoderSnapshot(String name, Decoder decoder, File file) {
            super(name);
            this.decoder = decoder;
            pictureFile = file;
        }

        private void scanMedia(String path) {
            Uri uri = Uri.fromFile(new File(path));
            decoder.handler.obtainMessage(MessageType.ScanMedia.ordinal(), uri).sendToTarget();
        }

        @Override
        public void run() {
            // try-with-resources closes the stream on every path, including an interrupt while
            // waiting for decodeSema.
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(pictureFile))) {

                //decoder handle ready
                decoder.decodeSema.acquire();

                // The inner finally releases decodeSema even if compress or flush throws, so
                // decoding cannot stall on a lost permit.
                try {
                    decoder.decodBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                    bos.flush();
                } finally {
                    //decoder handle release
                    decoder.decodeSema.release();
                }

                // The scan is requested only after compression and flush succeed.
                scanMedia(pictureFile.getPath());

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Recomputes the scaler size for a new layout from the decode size, using the same rules as
     * the constructor. It updates the matrix and resizes the pool bitmaps, all under scalerSema so
     * decodeData never scales with a half-updated size.
     */
    public class DecoderResetScaler extends HandlerThread{
        private Decoder decoder;
        private LayoutType layout;

        public DecoderResetScaler(String name, LayoutType layout, Decoder decoder) {
            super(name);
            this.layout = layout;
            this.decoder = decoder;
        }

        @Override
        public void run() {
            // Recorded only for the log line at the end.
            int originScalerWidth = decoder.scalerWidth;
            int originScalerHeight = decoder.scalerHeight;

            try {
                //scaler handle ready
                decoder.scalerSema.acquire();

                switch (layout){
                    case SINGLE:
                        decoder.scalerWidth = decoder.width;
                        decoder.scalerHeight = decoder.height;
                        break;

                    case DUAL_PORTRAIT:
                    case DUAL_LANDSCAPE:
                        decoder.scalerWidth = 1376;
                        decoder.scalerHeight = 774;

                        // height and width here are the outer decoder's fields, the same object
                        // passed in, so a source shorter than 774 keeps its own size.
                        if(decoder.scalerHeight > height){
                            decoder.scalerWidth = width;
                            decoder.scalerHeight = height;
                        }
                        break;

                    case QUAD:
                        decoder.scalerWidth = 960;
                        decoder.scalerHeight = 540;

                        break;
                }


                decoder.scalerMatrix.setScale((float)decoder.scalerWidth/decoder.width, (float)decoder.scalerHeight/decoder.height);

                Bitmap buffBmp;
                int bmpCount;
                // The count is taken up front, so each pooled bitmap is taken and put back once.
                // Bitmaps sitting in the filled queue keep the old size until decodeData replaces
                // them on reuse.
                bmpCount = decoder.recycledImageQueue.size();
                while (bmpCount > 0){
                    buffBmp = decoder.recycledImageQueue.take();
                    if(buffBmp.getHeight() != decoder.scalerHeight || buffBmp.getWidth() != decoder.scalerWidth){
                        buffBmp.recycle();
                        buffBmp = Bitmap.createBitmap(decoder.scalerWidth, decoder.scalerHeight, decoder.bitmapColor);
                    }
                    decoder.recycledImageQueue.put(buffBmp);
                    bmpCount--;
                }

                // The layout is recorded only after the resize, so changeScalerByLayoutType treats
                // a request for the same layout as done.
                decoder.layouttype = layout;

                //scaler handle release
                decoder.scalerSema.release();

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d(getName(), "change scaler size form "+originScalerWidth+"x"+originScalerHeight+" to "+decoder.scalerWidth+"x"+decoder.scalerHeight);

        }
    }

    public Pipe.SourceChannel getSourceChannel(){return sourceChannel;}
    public PresentationThread presentation(){return presentationThread;}
    public Semaphore scalerSemaphore(){return scalerSema;}

}

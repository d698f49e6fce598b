/*
 * Runs one channel's display loop on its own thread. It polls decoded bitmaps from dataQueue and
 * posts each one to the Handler, pacing the posts by fps. It also takes used bitmaps back into
 * recycleQueue, rebuilding any whose size no longer matches the decoder's scaler. run() and quit()
 * share the running flag.
 */
package tw.com.fensavia.streaminglib;

import android.graphics.Bitmap;
import android.os.Handler;

import java.util.concurrent.BlockingQueue;

public class PresentationThread extends Thread {
	private Handler handler;
	private final int channel;
	private BlockingQueue<Bitmap> dataQueue;
	private BlockingQueue<Bitmap> recycleQueue;
	private Decoder ownerDecoder;
	
	/**
	 * Volatile so that the false written by quit() on another thread is seen by the run() loop.
	 */
	private volatile boolean running = true;
	
	/**
	 * Used as a divisor in run(). It must be positive, or the 1000 / fps sleep throws
	 * ArithmeticException.
	 */
	private int fps = 30;
	
	public PresentationThread(String name, Handler handler, int channel, BlockingQueue<Bitmap> dataQueue, BlockingQueue<Bitmap> recycleQueue, Decoder ownerDecoder) {
		super(name);
		
		this.handler = handler;
		this.channel = channel;
		this.dataQueue = dataQueue;
		this.recycleQueue = recycleQueue;
		this.ownerDecoder = ownerDecoder;
	}
	
	public int getFps() {
		return fps;
	}

	public void setFps(int fps) {
		this.fps = fps;
	}

	/**
	 * If the decoder's scaler semaphore is free, a bitmap whose size differs from the current
	 * scaler size is recycled and replaced with a new one of the current size and config. If the
	 * semaphore is busy, the bitmap is queued unchanged. put() blocks while recycleQueue is full.
	 */
	public void recycledBitmap(Bitmap bitmap) {
		try {
			if (ownerDecoder.scalerSemaphore().tryAcquire()) {
				if (bitmap.getHeight() != ownerDecoder.getScalerHeight() || bitmap.getWidth() != ownerDecoder.getScalerWidth()) {
					bitmap.recycle();
					
					bitmap = Bitmap.createBitmap(ownerDecoder.getScalerWidth(), ownerDecoder.getScalerHeight(), ownerDecoder.getBitmapColorConfig());
				}
				
				ownerDecoder.scalerSemaphore().release();
			}
			
			recycleQueue.put(bitmap);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void run() {
		Bitmap bitmap = null;
		
		try {
			while (running) {
				if (bitmap != null) {
					// After a frame was shown, this waits one frame period, e.g. 1000 / 30 = 33
					// ms. After an empty poll it waits only 5 ms.
					sleep(1000 / fps);
				}
				else {
					sleep(5);
				}
				
				if (bitmap != null) {
					bitmap = null;
				}
				
				// poll() does not block; it yields null when no frame is waiting.
				bitmap = dataQueue.poll();
				
				if (bitmap != null) {
					// Channels from 4 up carry playback images
					if (channel < 4) {
						handler.obtainMessage(MessageType.UpdateImage.ordinal(), channel, 0, bitmap).sendToTarget();
					}
					else {
						handler.obtainMessage(MessageType.PlaybackUpdateImage.ordinal(), channel - 4, 0, bitmap).sendToTarget();
					}
				}
			}
		} 
		catch (InterruptedException e) {
			e.printStackTrace();
		} 
		finally {
			// A bitmap held when the loop ends goes back to recycleQueue with offer(), which does
			// not block.
			if (bitmap != null) {
				recycleQueue.offer(bitmap);
			}
		}
	}
	
	/**
	 * interrupt() cuts short the current sleep so the loop ends at once, and join() holds the
	 * caller until run() returns. It always returns true.
	 */
	public boolean quit() {
		try {
			running = false;
			
			interrupt();
			join();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}
}

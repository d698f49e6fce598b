/*
 * Drives one camera tile. A Decoder, or a PlaybackDecoder for playback, decodes the channel's
 * stream. Each frame passed to updateImage is drawn into one reused overlay bitmap, with an
 * optional record icon, shown in the bound ImageView and then handed back to the decoder's
 * presentation. setView must bind the views before updateInfo, setScaleType or the no-signal image
 * are used. While resumed, a one-second Timer posts update messages for this channel to
 * MainActivity.handler, and updateFps and updateKBps report deltas since their previous call.
 */
package com.zaldefen.gocamhd.uilib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.channels.Pipe;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import tw.com.fensavia.streaminglib.Decoder;
import tw.com.fensavia.streaminglib.LayoutType;
import tw.com.fensavia.streaminglib.MessageType;
import tw.com.fensavia.streaminglib.PlaybackDecoder;
import tw.com.fensavia.streaminglib.Size;

public class Camera
{
    private Activity _myActivity = null;
	private Bitmap noSignalImage;

    private int channel;
    private int frameCount;
    private Decoder decoder;
    private Size size;

    private ImageView imageView;

    private TextView textViewCh;

    private int byteCount;
    private int previousByteCount;
    private TextView textViewKBps;

    private int previousFrameCount;
    private Timer timerFps = null;
    private TextView textViewFps;

    private TextView textViewRes;

    private TextView textViewQuality;

    private TextView textViewMsg;

    private Bitmap takePhotoImage = null;
    private Canvas takePhotoCanvas = null;

    private boolean isPlayback = false;
    private int playbackChannel;

	private boolean drawRecordIcon = false;
	private boolean isRecrod = false;
	/**
	 * Multiplier in the record icon size, height / 32 * showCameras; setShowCameras sets it to 1
	 * or 2.
	 */
	private int showCameras = 4;
    private Bitmap bmOverlay;            // for showing record icon
    private Canvas srcCanvas;
    private Bitmap recordBitmap;
	private int recordIconWidth;
	private int recordIconHeight;
    /**
     * Position of the record icon on the overlay; updateImage resets both to the icon width
     * whenever it rescales the icon.
     */
    private int recordIconOffsetX	= 20;
    private int recordIconOffsetY	= 20;

    private String SAVE_PICTURE_PATH					= "";			    // SD卡路徑

    public Camera( Activity activity, int channel, int width, int height, int rotate, LayoutType layoutType, Pipe.SourceChannel sourceChannel )
    {
        this.channel = channel;
        size = new Size( width, height, rotate );
        decoder = new Decoder( "D" + channel, MainActivity.handler, channel, width, height, rotate, layoutType, sourceChannel );
		_myActivity = activity;
		recordBitmap = BitmapFactory.decodeResource( _myActivity.getResources(), R.drawable.record );
		Bitmap decoded = recordBitmap;
		// Integer division runs first: a scaler height of 480 gives 480 / 32 * 4 = 60 px, and 300
		// gives 9 * 4 = 36 px.
		recordIconWidth = recordIconHeight = decoder.getScalerHeight() / 32 * showCameras;		// 圖示大小會用到record icon, 所以圖檔要在這裡就叫出來
		recordBitmap = Bitmap.createScaledBitmap( decoded, recordIconWidth, recordIconWidth, true );
		// createScaledBitmap can return its source when the size already matches, so the decoded
		// bitmap is recycled only when a new one was made.
		if ( decoded != recordBitmap )
			decoded.recycle();

		bmOverlay = Bitmap.createBitmap( decoder.getScalerWidth(), decoder.getScalerHeight(), decoder.getBitmapColorConfig() );
		srcCanvas = new Canvas( bmOverlay );

		drawRecordIcon = _myActivity.getResources().getBoolean( R.bool.DrawRecordIconOnFrame );

    }

    /**
     * Loads no record icon and leaves drawRecordIcon false, so recordBitmap stays null and no icon
     * is ever drawn or rescaled for this camera.
     */
    public Camera( Activity activity, int channel, int width, int height, int rotate, LayoutType layoutType, Pipe.SourceChannel sourceChannel, boolean isPlayback )
    {
        this.channel = channel;
        size = new Size( width, height, rotate );

        this.isPlayback = isPlayback;
        if( isPlayback )
        {
            decoder = new PlaybackDecoder( "PD" + channel, MainActivity.handler, channel, width, height, rotate, layoutType, sourceChannel );
        }
        else
        {
            decoder = new Decoder( "D" + channel, MainActivity.handler, channel, width, height, rotate, layoutType, sourceChannel );
        }
		bmOverlay = Bitmap.createBitmap( decoder.getScalerWidth(), decoder.getScalerHeight(), decoder.getBitmapColorConfig() );
		srcCanvas = new Canvas( bmOverlay );
		_myActivity = activity;
    }

    public Camera( Activity activity, int channel, LayoutType layoutType, Pipe.SourceChannel sourceChannel )
    {
        this( activity, channel, 640, 480, 0, layoutType, sourceChannel );
    }

    public Camera( Activity activity, int channel, LayoutType layoutType, Pipe.SourceChannel sourceChannel, boolean isPlayback )
    {
        this( activity, channel, 640, 480, 0, layoutType, sourceChannel, isPlayback );
    }

    public void setPlaybackChannel( int playbackChannel )
    {
        this.playbackChannel = playbackChannel;
        if( isPlayback )
        {
            updateInfo();
        }
    }
    /**
     * The folder is named after the one-based channel, so channel 0 gives rootPath/CH1; mkdir
     * makes only this last level and its result is not checked.
     */
    public void setSavePath(String rootPath){
    	SAVE_PICTURE_PATH = rootPath + "/CH" + (this.channel+1);
        File f = new File( SAVE_PICTURE_PATH );
        if( !f.exists() )
        {
        	f.mkdir();
        }
    }
    public void setView( RelativeLayout frame )
    {
        imageView = ( ImageView ) frame.findViewById( R.id.imageView );

        textViewCh = ( TextView ) frame.findViewById( R.id.textViewCh );

        textViewFps = ( TextView ) frame.findViewById( R.id.textViewFps );

        textViewKBps = ( TextView ) frame.findViewById( R.id.textViewKBps );

        textViewRes = ( TextView ) frame.findViewById( R.id.textViewRes );

        textViewQuality = ( TextView ) frame.findViewById( R.id.textViewQuality );

        textViewMsg = ( TextView ) frame.findViewById( R.id.textViewMsg );

        // Must follow the lookups above, since the no-signal image takes its text colour from
        // textViewMsg.
        noSignalImage = generateNoSignalImage();

        if( isPlayback )
        {
            updateInfo();
        }

		// read liveFullSize flag and set scale type
		if (_myActivity.getResources().getBoolean(R.bool.liveFullSize)) {
			imageView.setScaleType(ScaleType.FIT_XY);
		}
    }

    /**
     * Afterwards updateImage, updateFps and updateKBps find null views and skip drawing, while
     * their counts still advance.
     */
    public void removeView()
    {
        noSignalImage = null;

        textViewQuality = null;

        textViewRes = null;

        textViewKBps = null;

        textViewFps =null;

        textViewCh = null;

        imageView = null;
    }

    public int getFrameCount()
    {
        return frameCount;
    }

    public ImageView getImageView()
    {
        return imageView;
    }

    public Size getSize()
    {
        return size;
    }

    /**
     * Only a playback camera accepts a replacement; for a live camera the call has no effect.
     */
    public void setDecoder( Decoder d )
    {
        if( isPlayback )
        {
            decoder = d;
        }
    }

    public Decoder getDecoder()
    {
        return decoder;
    }

    public TextView getFpsText()
    {
        return textViewFps;
    }

    public int getPlaybaclChannel()
    {
        if( isPlayback )
        {
            return playbackChannel;
        }
        else
        {
            return channel;
        }
    }

    public void start()
    {
        try
        {
            decoder.start();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * The null check keeps repeated calls from stacking timers. The task runs on the Timer thread,
     * so it only posts a message with the channel as arg1, first after one second and then every
     * second.
     */
    public void resume()
    {
        if( timerFps == null )
        {
            timerFps = new Timer();
            timerFps.schedule( new TimerTask()
            {
                @Override
                public void run()
                {
                    if( isPlayback )
                    {
                        MainActivity.handler.obtainMessage( MessageType.PlaybackUpdateInfo.ordinal(), channel, 0 ).sendToTarget();
                    }
                    else
                    {
                        MainActivity.handler.obtainMessage( MessageType.UpdateInfo.ordinal(), channel, 0 ).sendToTarget();
                    }
                }
            }, 1000, 1000 );
        }
    }

    /**
     * A cancelled Timer cannot schedule again, so the field is cleared for resume to build a new
     * one; pausing with no timer throws here and is printed.
     */
    public void pause()
    {
        try
        {
            timerFps.cancel();
            timerFps.purge();
            timerFps = null;
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    public void stop()
    {
        try
        {
            if (decoder != null)
                decoder.quit();
            decoder = null;

            if (imageView != null)
                imageView.setImageBitmap(null);
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: the old decoder is quit, and a new one of the same kind reuses its name and
     * source channel. Bitmaps tied to the scaler size are rebuilt, then the decoder starts and
     * size is updated. A non-positive width or height changes nothing.
     */
    public void changeResolution( int width, int height, int rotate, LayoutType encodeType )
    {
        if( width <= 0  || height <= 0 )
        {
            return;
        }

        // The view may be showing bmOverlay, which is recycled below, so it is cleared first.
        if (imageView != null)
        imageView.setImageBitmap(null);

        decoder.quit();

        decoder = isPlayback ? new PlaybackDecoder(
                decoder.getName(),
                MainActivity.handler,
                channel,
                width,
                height,
                rotate,
                encodeType,
                decoder.getSourceChannel() ) :
                new Decoder( decoder.getName(), MainActivity.handler, channel, width, height, rotate, encodeType, decoder.getSourceChannel() );
		Bitmap oldOverlay = bmOverlay;
		if (oldOverlay != null) {
			bmOverlay = Bitmap.createBitmap( decoder.getScalerWidth(), decoder.getScalerHeight(), decoder.getBitmapColorConfig() );
			srcCanvas = new Canvas( bmOverlay );
			oldOverlay.recycle();
		}
		// Only a camera that loaded a record icon rebuilds it at the new size.
		Bitmap oldRecord = recordBitmap;
		if (oldRecord != null) {
			recordBitmap = BitmapFactory.decodeResource(_myActivity.getResources(), R.drawable.record	);
			Bitmap decoded = recordBitmap;
			recordIconWidth = recordIconHeight = decoder.getScalerHeight() / 32 * showCameras;
			recordBitmap = Bitmap.createScaledBitmap(decoded, recordIconWidth, recordIconHeight, true);
			if (decoded != recordBitmap)
			{
			  decoded.recycle();
			}
			if (oldRecord != recordBitmap)
			{
			  oldRecord.recycle();
			}
		}
        decoder.start();

        size = new Size( width, height, rotate );
    }

	public void chageScalerByLayout(LayoutType layoutType)
	{
		decoder.changeScalerByLayoutType(layoutType);
	}
	
    public void addByteCount( int byteCount )
    {
        this.byteCount += byteCount;
    }

    /**
     * Needs setView to have run; textViewCh, textViewRes and textViewQuality are used without null
     * checks.
     */
    public void updateInfo()
    {
        if( isPlayback )
        {
            textViewCh.setText( "CH " + ( playbackChannel + 1 ) );
        }
        else
        {
            textViewCh.setText( "CH " + ( channel + 1 ) );
        }

        updateFps();

        updateKBps();

        textViewRes.setText( size.toString() );

        textViewQuality.setText( "" );
    }

    public void updateKBps()
    {
        // Bytes since the previous call. Example: totals of 150000 and then 250000 give 100000,
        // shown as 100000 / 1024 = 97KB/s; anything under 1024 is shown in B/s.
        int currentByteCount = byteCount - previousByteCount;

        if( textViewKBps != null )
        {
            if( currentByteCount < 1024 )
            {
                textViewKBps.setText( currentByteCount + "B/s" );
            }
            else
            {
                textViewKBps.setText( currentByteCount / 1024 + "KB/s" );
            }
        }

        // The baseline moves even with no view bound, so the next reading covers only the latest
        // interval.
        previousByteCount = byteCount;
    }

    public void updateFps()
    {
        int currentFrameCount = frameCount - previousFrameCount;

        if( textViewFps != null )
        {
            textViewFps.setText( currentFrameCount + "/s" );
        }

        previousFrameCount = frameCount;
    }

    /**
     * Shows zero and moves the baseline so the next updateFps counts only newer frames.
     */
    public void clearFps()
    {
        if( textViewFps != null )
        {
            textViewFps.setText( "0" + "/s" );
        }

        previousFrameCount = frameCount;
    }

    public void recycleImage( Bitmap bitmap )
    {
        decoder.presentation().recycledBitmap( bitmap );
    }

	/**
	 * Frames that arrive with no view bound, or already recycled, are counted but not shown; a
	 * null bitmap throws, is printed and is not counted.
	 */
	public void updateImage( final Bitmap bitmap )
	{
		try {
			if ((imageView != null) && (!bitmap.isRecycled())) {
				// ++ 支援截圖功能XD
				if (takePhotoCanvas != null) {
					// 顯示到螢幕上的bitmap是圖片需被壓縮或放大到view的大小
					// 進行截圖時實允許圖片維持可分割大小，所以這避免壓縮或放大
					takePhotoCanvas.drawBitmap(bitmap, new Matrix(), null);
				}

				// 视讯格式为640x480, 352x288等不同size，会影响record icon显示大小，必须相应调整
				Bitmap oldOverlay = null;
				// On a size change the old overlay is kept in oldOverlay and recycled only after the
				// view shows the new one.
				if ((bmOverlay.getHeight() == bitmap.getHeight()) && (bmOverlay.getWidth() == bitmap.getWidth())) {
					// nothing to do here
				} else {
					// Example: the overlay is 640x480 and a 352x288 frame arrives, so a 352x288
					// overlay and canvas replace it; the old one is recycled only after the view
					// shows the new one.
					oldOverlay = bmOverlay;
					bmOverlay = Bitmap.createBitmap( bitmap.getWidth(), bitmap.getHeight(), decoder.getBitmapColorConfig() );
					srcCanvas = new Canvas( bmOverlay );
				}

				Bitmap temp;
				if (isRecrod && drawRecordIcon) {
					// 视讯格式为640x480, 352x288等不同size，会影响record icon显示大小，必须相应调整
					if ((recordBitmap == null) || (recordBitmap.getHeight() == (bmOverlay.getHeight() / 32 * showCameras))) {
						// nothing to do here
					} else {
						// The icon is rebuilt when its height differs from overlay height / 32 *
						// showCameras, e.g. 288 / 32 * 2 = 18 px. The offsets then move to 18.
						Bitmap oldRecord = recordBitmap;
						recordBitmap = BitmapFactory.decodeResource( _myActivity.getResources(), R.drawable.record );
						Bitmap decoded = recordBitmap;
						recordIconWidth = recordIconHeight = bmOverlay.getHeight() / 32 * showCameras;		// 圖示大小會用到record icon, 所以圖檔要在這裡就叫出來
						recordIconOffsetX = recordIconOffsetY = recordIconWidth;
						recordBitmap = Bitmap.createScaledBitmap( decoded, recordIconWidth, recordIconWidth, true );
						if (decoded != recordBitmap)
							decoded.recycle();
						if (oldRecord != recordBitmap) {
							oldRecord.recycle();
						}
					}
					temp = overlay( bitmap, recordBitmap );
				} else {
					temp = overlay( bitmap, null );
				}

				// showNoSignal forces FIT_CENTER, so the scale type saved by setScaleType is
				// restored once frames return.
				if (currentScaleType != null) {
					if (imageView.getScaleType() != currentScaleType) {
						imageView.setScaleType(currentScaleType);
					}
				}

				// bmOverlay is reused while its width and height are equal to the source bitmap
				imageView.setImageBitmap( temp );
				imageView.invalidate();

				// The view shows the overlay, not this frame, so the frame can go back to the
				// decoder here.
				decoder.presentation().recycledBitmap( bitmap );

				//  必須recycle掉！ 用完之後再回收-
				if( oldOverlay != null )
					oldOverlay.recycle();
			}

			// updateFps and takePhoto both read this count.
			++frameCount;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * This will make the decoder save the current picture to local storage.<br/>
     * @return always null
     */
	public String takePhoto() {
		// Saves only after a frame has arrived since the last showNoSignal. Names use local time
		// to the second, so two shots in one second get the same file name. The decoder does the
		// writing.
		if (frameCount > 0) {
			SimpleDateFormat s = new SimpleDateFormat( "yyyyMMdd_HHmmss" );
			String currentTime = s.format( new Date( System.currentTimeMillis() ) );
			File f = new File( SAVE_PICTURE_PATH + File.separator + currentTime + ".jpg" );
			decoder.snapsoutToFile( f );
		}
		return null;
    }
	
    /**
     * Broadcasts a media scanner request for the file at path.
     */
    private void scanMedia( final String path )
    {
        Uri file = Uri.fromFile( new File( path ) );
        Intent intent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, file );
        _myActivity.sendBroadcast( intent );
    }

	/**
	 * Draws the no-signal text centred on a 352x288 bitmap, at its midpoint (176, 144), in
	 * textViewMsg's text colour.
	 */
	private Bitmap generateNoSignalImage() {
		Bitmap image = Bitmap
				.createBitmap(352, 288, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		Paint paint = new Paint();
		paint.setTextSize(30);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(textViewMsg.getCurrentTextColor());
		canvas.drawText(_myActivity.getBaseContext().getString(R.string.no_signal), 176, 144,
				paint);

		return image;
	}

	/**
	 * Resetting both counts makes the next fps reading start from zero and blocks takePhoto until
	 * a frame arrives. FIT_CENTER holds until updateImage reapplies a saved scale type.
	 */
	public void showNoSignal() {
		frameCount = 0;
		previousFrameCount = 0;
		if (imageView != null) {
			imageView.setScaleType(ScaleType.FIT_CENTER);
			imageView.setImageBitmap( noSignalImage);
			imageView.invalidate();
		}

	}

    public Bitmap getStoreImg() {
    	return bmOverlay;
    }

    public int getResolutionHight(){
    	return decoder.getHeight();
    }
    public int getResolutionWidth(){
    	return decoder.getWidth();
    }
	
    public int getEncodeType(){
    	return decoder.getDecodType();
    }

    // set the flag for drawing Record icon
	public void setRecord(boolean flag) {
		isRecrod = flag;
	}

	/**
	 * One camera maps to 1, and two to four cameras map to 2; any other count keeps the old value.
	 * The icon is then rescaled from its current bitmap, e.g. scaler height 480 with 2 gives 30
	 * px.
	 */
	public void setShowCameras(int numberOfCameras)
	{
		switch (numberOfCameras)
		{
			case 1:
				showCameras = 1;
				break;
			case 2:
			case 3:
			case 4:
				showCameras = 2;
				break;
		}
		// A playback camera loads no record icon, so there is none to scale.
		if (recordBitmap != null) {
			Bitmap oldRecord = recordBitmap;
			recordIconWidth = recordIconHeight = decoder.getScalerHeight() / 32 * showCameras;
			recordBitmap = Bitmap.createScaledBitmap(recordBitmap, recordIconWidth, recordIconWidth, true);
			if (oldRecord != recordBitmap)
			oldRecord.recycle();
		}
	}

	/**
	 * Null until a setScaleType call; once set, updateImage reapplies it on each frame.
	 */
	private ScaleType currentScaleType;

	/**
	 * liveFullSize picks FIT_XY, otherwise FIT_CENTER; DualViewHorizontalLayout with a count of 2
	 * forces FIT_CENTER. Needs imageView bound.
	 */
	public void setScaleType(int cnt) {
		// read liveFullSize flag and set scale type
		if (_myActivity.getResources().getBoolean(R.bool.liveFullSize)) {
			imageView.setScaleType(ScaleType.FIT_XY);
		} else {
			imageView.setScaleType(ScaleType.FIT_CENTER);

		}
		if (_myActivity.getResources().getBoolean(R.bool.DualViewHorizontalLayout) && cnt == 2) {
			imageView.setScaleType(ScaleType.FIT_CENTER);
			Log.d("Came "+this.channel, "Dual View !!");
		}

		currentScaleType = imageView.getScaleType();
	}

	/**
	 * With LiveViewCentralized, the left frame aligns its image to its right edge and the right
	 * frame to its left, so the images meet in the middle. Other positions use setScaleType(cnt);
	 * with the flag off, the current type is only recorded.
	 */
	public void setScaleType(LayoutPosition layoutPosition, int cnt) {

	        // V Liveview Centralized V
		if (_myActivity.getResources().getBoolean(R.bool.LiveViewCentralized)) {
			if (layoutPosition == LayoutPosition.LEFT_SIDE) {
				imageView.setScaleType(ScaleType.FIT_END);
			} else if (layoutPosition == LayoutPosition.RIGHT_SIDE) {
				imageView.setScaleType(ScaleType.FIT_START);
			} else {
				setScaleType(cnt);		// other than right/left position
			}
		}
		// A Liveview Centralized A
		currentScaleType = imageView.getScaleType();
	}

    /**
     * Draws the frame at the origin of the shared overlay, then the icon at the offsets, and
     * returns that same bitmap, so each call overwrites the last result.
     */
    private Bitmap overlay( Bitmap src, Bitmap record )
    {
    	srcCanvas.drawBitmap( src, new Matrix(), null );
		if (record != null) {
			srcCanvas.drawBitmap( record, recordIconOffsetX, recordIconOffsetY, null );
		}

		return bmOverlay;
    }
}

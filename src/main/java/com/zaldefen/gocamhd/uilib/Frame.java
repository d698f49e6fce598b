/*
 * Provides a camera tile view that inflates the frame layout into itself and switches between its
 * image and its message text. A GestureDetector is built only outside the layout editor. On a
 * double tap it posts a ToggleFrameZoom message carrying this frame to MainActivity.handler. The
 * detector sees touches only after toggleImageViewOnTouchListener(true) installs a listener that
 * feeds it, and false removes that listener again.
 */
package com.zaldefen.gocamhd.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import tw.com.fensavia.streaminglib.MessageType;

public class Frame extends RelativeLayout
{
    /**
     * Stays null in the layout editor preview, where init skips building it.
     */
    GestureDetector detector;

    public Frame( Context context )
    {
        super( context );

        init( context );
    }

    public Frame( Context context, AttributeSet attrs )
    {
        super( context, attrs );

        init( context );
    }

    private void init( Context context )
    {
        LayoutInflater inflater = LayoutInflater.from( context );
        View frame = inflater.inflate( R.layout.frame, null, false );
        addView( frame );
        if( !isInEditMode() )
        {

            detector = new GestureDetector( context, new GestureDetector.OnGestureListener()
            {

                // Returning true on down lets the view keep receiving the rest of the gesture,
                // which double-tap detection needs.
                @Override
                public boolean onDown( MotionEvent e )
                {
                    return true;
                }

                @Override
                public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY )
                {
                    return true;
                }

                @Override
                public void onLongPress( MotionEvent e )
                {

                }

                @Override
                public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY )
                {
                    return true;
                }

                @Override
                public void onShowPress( MotionEvent e )
                {

                }

                @Override
                public boolean onSingleTapUp( MotionEvent e )
                {
                    return true;
                }
            } );

            // Single taps and tap events are consumed with no action; only a completed double tap
            // does work.
            detector.setOnDoubleTapListener( new GestureDetector.OnDoubleTapListener()
            {
                @Override
                public boolean onSingleTapConfirmed( MotionEvent e )
                {
                    return true;
                }

                @Override
                public boolean onDoubleTapEvent( MotionEvent e )
                {
                    return true;
                }

                @Override
                public boolean onDoubleTap( MotionEvent e )
                {
                    Log.d( getClass().getSimpleName(), "onDoubleTap" );

                    // Passing Frame.this rather than the anonymous listener puts the frame itself
                    // in the message's obj field.
                    MainActivity.handler.obtainMessage( MessageType.ToggleFrameZoom.ordinal(), Frame.this ).sendToTarget();

                    return true;
                }
            } );
        }
    }

    public void showImage()
    {
        findViewById( R.id.imageView ).setVisibility( View.VISIBLE );
    }

    public void hideImage()
    {
        findViewById( R.id.imageView ).setVisibility( View.GONE );
    }

    /**
     * Message and image are mutually exclusive: true shows the message and removes the image from
     * layout with GONE, and false does the reverse.
     */
    public void indicateNoImage( boolean isNoImage )
    {
        if( isNoImage )
        {
            findViewById( R.id.textViewMsg ).setVisibility( View.VISIBLE );

            hideImage();
        }
        else
        {
            findViewById( R.id.textViewMsg ).setVisibility( View.GONE );

            showImage();
        }
    }

    public void toggleImageViewOnTouchListener( boolean isEnabled )
    {
        if( isEnabled )
        {
            setOnTouchListener( new OnTouchListener()
            {

                @Override
                public boolean onTouch( View v, MotionEvent event )
                {
                    // The detector's result becomes the touch result, so a consumed gesture goes
                    // no further.
                    return detector.onTouchEvent( event );
                }
            } );
        }
        else
        {
            setOnTouchListener( null );
        }
    }

}

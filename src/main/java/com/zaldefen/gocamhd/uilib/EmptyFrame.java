/*
 * Provides a placeholder tile that inflates the empty_frame layout into itself from either
 * constructor and has no gestures. toggleImageViewOnTouchListener has Frame's signature but always
 * clears the touch listener, whatever flag it is given.
 */
package com.zaldefen.gocamhd.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

public class EmptyFrame extends RelativeLayout
{

    public EmptyFrame( Context context )
    {
        super( context );

        init( context );
    }

    public EmptyFrame( Context context, AttributeSet attrs )
    {
        super( context, attrs );

        init( context );
    }

    private void init( Context context )
    {
        LayoutInflater inflater = LayoutInflater.from( context );
        View emptyFrame = inflater.inflate( R.layout.empty_frame, null, false );
        addView( emptyFrame );
    }

    public void toggleImageViewOnTouchListener( boolean isEnabled )
    {
        setOnTouchListener( null );
    }
}

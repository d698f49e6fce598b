/*
 * A fragment that keeps a StreamingRx and builds its view entirely through the base class; its
 * level and two-pane setters take values without storing them.
 */
package com.fensavia.remotesettinguilib;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tw.com.fensavia.streaminglib.StreamingRx;

public class RemoteSettingMotionSensitivityFragment extends RemoteSettingFragmentBase{
	
	/*class member*/
	private StreamingRx _streamingRx;

	public void setFragmentLevel (FragmentLevel level) {
		
	}
	
	public void setTwoPages (boolean enable) {
		
	}
	
	/**
	 * Only stores the stream; the null check guards no work.
	 */
	public void setStreamingRx (StreamingRx streamingRx) {
		_streamingRx = streamingRx;
		if (_streamingRx!=null) {
		}
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view comes entirely from RemoteSettingFragmentBase.
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}

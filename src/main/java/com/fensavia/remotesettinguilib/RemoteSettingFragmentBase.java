package com.fensavia.remotesettinguilib;

import androidx.fragment.app.Fragment;

import tw.com.fensavia.streaminglib.StreamingRx;

/**
 * Common base of the remote setting pages. A host sets every page up through these setters before
 * it is shown: the stream whose RemoteSetting the page edits, the level counter that a full-screen
 * page enters, and whether the page sits beside a list (two pages) instead of replacing it.
 */
public abstract class RemoteSettingFragmentBase extends Fragment {

    public abstract void setStreamingRx(StreamingRx streamingRx);

    public abstract void setFragmentLevel(FragmentLevel level);

    public abstract void setTwoPages(boolean twoPages);
}

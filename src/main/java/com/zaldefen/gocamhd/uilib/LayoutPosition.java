package com.zaldefen.gocamhd.uilib;

/**
 * Read by Camera.setScaleType to choose FIT_END, FIT_START or the default.
 */
public enum LayoutPosition
{
    LEFT_SIDE, // For dual-view in horizontal mode. First Frame's Position. 
    RIGHT_SIDE, // For dual-view in horizontal mode. Second Frame's Position.
    CENTER // For other cases. (default)
}

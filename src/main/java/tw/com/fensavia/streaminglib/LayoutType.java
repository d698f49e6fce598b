/*
 * Names the four layout choices passed to decoders, such as PlaybackDecoder.
 */
package tw.com.fensavia.streaminglib;

public enum LayoutType {
    SINGLE,
    DUAL_PORTRAIT,
    DUAL_LANDSCAPE,
    QUAD
}

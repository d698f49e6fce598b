package tw.com.fensavia.streaminglib;

import android.os.Handler;

import java.nio.channels.Pipe;

/**
 * Decoder for a playback tile. The tile's channel (0-3) is decoded as channel + 4, so the native
 * decoder slots of live and playback tiles stay apart and PresentationThread and Decoder report
 * its images and size changes as PlaybackUpdateImage and PlaybackChangeSize for the tile's channel.
 */
public class PlaybackDecoder extends Decoder {
    public static final int PLAYBACK_CHANNEL_BASE = 4;

    public PlaybackDecoder(String name, Handler mainHandler, int channel, int scalerWidth, int scalerHeight, int decodeType, LayoutType layout, Pipe.SourceChannel sourceChannel) {
        super(name, mainHandler, channel + PLAYBACK_CHANNEL_BASE, scalerWidth, scalerHeight, decodeType, layout, sourceChannel);
    }
}

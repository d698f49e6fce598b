package tw.com.fensavia.streaminglib;

import android.os.Handler;

import java.nio.channels.Pipe;

/**
 * Decoder for a playback tile. Playback tiles use channels 4 and up, so their native decoder slots
 * stay apart from the live ones, and PresentationThread and Decoder report their images and size
 * changes as PlaybackUpdateImage and PlaybackChangeSize for channel - 4.
 */
public class PlaybackDecoder extends Decoder {
    public PlaybackDecoder(String name, Handler mainHandler, int channel, int scalerWidth, int scalerHeight, int decodeType, LayoutType layout, Pipe.SourceChannel sourceChannel) {
        super(name, mainHandler, channel, scalerWidth, scalerHeight, decodeType, layout, sourceChannel);
    }
}

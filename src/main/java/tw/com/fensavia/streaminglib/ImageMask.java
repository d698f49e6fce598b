package tw.com.fensavia.streaminglib;

import java.util.ArrayList;

/**
 * The image mask of one channel as the RX reports it: the frame size, the hidden type and the
 * masked areas.
 */
public class ImageMask {
    private short channel;
    private short frameHeight;
    private short frameWidth;
    private short hiddenType;
    private ArrayList<ImageMaskSetting> settings = new ArrayList<ImageMaskSetting>();

    public ImageMask(short frameHeight, short frameWidth) {
        this(frameHeight, frameWidth, (short) 0);
    }

    public ImageMask(short frameHeight, short frameWidth, short hiddenType) {
        this.frameHeight = frameHeight;
        this.frameWidth = frameWidth;
        this.hiddenType = hiddenType;
    }

    public void setChannel(short channel) {
        this.channel = channel;
    }

    public void addNewSetting(ImageMaskSetting setting) {
        settings.add(setting);
    }

    /** One masked area in frame coordinates. */
    public class ImageMaskSetting {
        private short left;
        private short top;
        private short right;
        private short bottom;

        public ImageMaskSetting(short left, short top, short right, short bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }
}

package tw.com.fensavia.streaminglib;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The RX's remote setting block: the 2048 bytes that GET_REMOTE_SETTING (reply 0x801D) returns.
 * Getters and setters read and write their fields in place, and getSetRemoteSettingCommand wraps
 * the whole block, unknown bytes included, in a SET_REMOTE_SETTING (0x1E) packet to send back.
 *
 * Offsets in the block (multi-byte values big-endian):
 *   0        setting type, byte 1..3 = Setting_Type_1..3 (other values read as Setting_Type_1)
 *   1        push notification enable, byte 0/1
 *   2        minimum push interval in minutes, byte
 *   3..6     push time period: start hour, start minute, end hour, end minute, one byte each
 *   16+16*ch channel ch (0..3):
 *            +0 motion detection enable, byte 0/1
 *            +1 motion sensitivity, byte 0 HIGH, 1 MEDIUM, 2 LOW (other values read as MEDIUM)
 *            +2 motion stop condition in seconds, short
 *   the rest is kept as received.
 */
public class RemoteSetting {
    public static final int SETTING_SIZE = 2048;
    public static final short SET_REMOTE_SETTING = 0x1E;

    private static final int SETTING_TYPE = 0;
    private static final int PUSH_ENABLE = 1;
    private static final int PUSH_MIN_INTERVAL = 2;
    private static final int PUSH_START_HOUR = 3;
    private static final int PUSH_START_MINUTE = 4;
    private static final int PUSH_END_HOUR = 5;
    private static final int PUSH_END_MINUTE = 6;
    private static final int CHANNEL_BASE = 16;
    private static final int CHANNEL_SIZE = 16;
    private static final int MOTION_ENABLE = 0;
    private static final int MOTION_SENSITIVITY = 1;
    private static final int MOTION_STOP_CONDITION = 2;

    public enum MotionSensitivity { HIGH, MEDIUM, LOW }

    public enum SettingType { Setting_Type_1, Setting_Type_2, Setting_Type_3 }

    public enum MotionAreaFormat { Format_3x3, Format_6x8 }

    public enum CameraResolutionSupport { VGA_CIF, FHD_HD_VGA, HD_VGA }

    public enum RecordSchedulerEnable { Clear }

    public enum RecordSchedulerDate { Everyday }

    private final ByteBuffer setting = ByteBuffer.allocate(SETTING_SIZE).order(ByteOrder.BIG_ENDIAN);
    private MotionAreaFormat motionAreaFormat = MotionAreaFormat.Format_3x3;
    private CameraResolutionSupport resolutionSupport = CameraResolutionSupport.VGA_CIF;

    public RemoteSetting() {
    }

    /** Copies the 2048-byte block from the buffer's position. */
    public void setBinarySetting(ByteBuffer binarySetting) {
        binarySetting.get(setting.array());
    }

    /** The SET_REMOTE_SETTING packet: int length 2056, short 0x1E, short 0, then the block. */
    public ByteBuffer getSetRemoteSettingCommand() {
        ByteBuffer command = ByteBuffer.allocate(8 + SETTING_SIZE).order(ByteOrder.BIG_ENDIAN);
        command.putInt(8 + SETTING_SIZE);
        command.putShort(SET_REMOTE_SETTING);
        command.putShort((short) 0);
        command.put(setting.array());
        ((Buffer) command).flip();
        return command;
    }

    public void setMotionAreaFormat(MotionAreaFormat motionAreaFormat) {
        this.motionAreaFormat = motionAreaFormat;
    }

    public void setResolutionSupport(CameraResolutionSupport resolutionSupport) {
        this.resolutionSupport = resolutionSupport;
    }

    public SettingType getSettingType() {
        int type = setting.get(SETTING_TYPE);
        if (type < 1 || type > SettingType.values().length) {
            return SettingType.Setting_Type_1;
        }
        return SettingType.values()[type - 1];
    }

    public boolean getEnablePushNotification() {
        return setting.get(PUSH_ENABLE) != 0;
    }

    public void setEnalbePushNotification(boolean enable) {
        setting.put(PUSH_ENABLE, (byte) (enable ? 1 : 0));
    }

    public byte getMinPushInterval() {
        return setting.get(PUSH_MIN_INTERVAL);
    }

    public void setMinPushInterval(byte minutes) {
        setting.put(PUSH_MIN_INTERVAL, minutes);
    }

    public byte getPushTimePeriodStartHour() {
        return setting.get(PUSH_START_HOUR);
    }

    public byte getPushTimePeriodStartMinute() {
        return setting.get(PUSH_START_MINUTE);
    }

    public byte getPushTimePeriodEndHour() {
        return setting.get(PUSH_END_HOUR);
    }

    public byte getPushTimePeriodEndMinute() {
        return setting.get(PUSH_END_MINUTE);
    }

    public void setPushTimePeriod(byte startHour, byte startMinute, byte endHour, byte endMinute) {
        setting.put(PUSH_START_HOUR, startHour);
        setting.put(PUSH_START_MINUTE, startMinute);
        setting.put(PUSH_END_HOUR, endHour);
        setting.put(PUSH_END_MINUTE, endMinute);
    }

    private static int channelOffset(int channel, int field) {
        return CHANNEL_BASE + channel * CHANNEL_SIZE + field;
    }

    public boolean getChannelMotionEnable(int channel) {
        return setting.get(channelOffset(channel, MOTION_ENABLE)) != 0;
    }

    public void setChannelMotionEnable(int channel, boolean enable) {
        setting.put(channelOffset(channel, MOTION_ENABLE), (byte) (enable ? 1 : 0));
    }

    public MotionSensitivity getChannelMotionSensitivity(int channel) {
        int sensitivity = setting.get(channelOffset(channel, MOTION_SENSITIVITY));
        if (sensitivity < 0 || sensitivity >= MotionSensitivity.values().length) {
            return MotionSensitivity.MEDIUM;
        }
        return MotionSensitivity.values()[sensitivity];
    }

    public void setChannelMotionSensitivity(int channel, MotionSensitivity sensitivity) {
        setting.put(channelOffset(channel, MOTION_SENSITIVITY), (byte) sensitivity.ordinal());
    }

    public int getChannelMotionStopCondition(int channel) {
        return setting.getShort(channelOffset(channel, MOTION_STOP_CONDITION));
    }

    public void setChannelMotionStopCondition(int channel, int seconds) {
        setting.putShort(channelOffset(channel, MOTION_STOP_CONDITION), (short) seconds);
    }
}

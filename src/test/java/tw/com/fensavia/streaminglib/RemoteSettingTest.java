/*
 * Checks how RemoteSetting reads and writes the SETTING_SIZE settings block at fixed offsets.
 * Channel records are 16 bytes each from offset 16. In each record, byte 0 is motion enable, byte
 * 1 is the sensitivity code and a short at byte 2 is the stop condition. One test edits fields and
 * compares the SET packet byte for byte with the original block. The other checks the values read
 * for unknown codes and the setting type.
 */
package tw.com.fensavia.streaminglib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.ByteBuffer;
import java.util.Random;

import org.junit.Test;

public class RemoteSettingTest {

    @Test
    public void editedBlockGoesBackWithOnlyTheEditedFieldsChanged() {
        byte[] block = new byte[RemoteSetting.SETTING_SIZE];
        // Seeded random bytes fill every field, so any byte the writer changes besides the edited
        // ones shows up as a mismatch.
        new Random(7).nextBytes(block);
        block[16 + 16] = 1;     // channel 1 motion on
        RemoteSetting setting = new RemoteSetting();
        setting.setBinarySetting(ByteBuffer.wrap(block.clone()));
        RemoteSetting.MotionSensitivity channel0 = setting.getChannelMotionSensitivity(0);

        setting.setPushTimePeriod((byte) 8, (byte) 30, (byte) 22, (byte) 15);
        setting.setChannelMotionEnable(1, false);
        setting.setChannelMotionSensitivity(1, RemoteSetting.MotionSensitivity.HIGH);
        setting.setChannelMotionStopCondition(1, 120);

        ByteBuffer packet = setting.getSetRemoteSettingCommand();
        assertEquals(8 + RemoteSetting.SETTING_SIZE, packet.remaining());
        // The packet header is an int total length (8 plus the block), a short command 0x1E and a
        // short status 0.
        assertEquals(8 + RemoteSetting.SETTING_SIZE, packet.getInt());
        assertEquals(0x1E, packet.getShort());
        assertEquals(0, packet.getShort());
        byte[] sent = new byte[RemoteSetting.SETTING_SIZE];
        packet.get(sent);
        byte[] expected = block.clone();
        // The four push-period bytes land at offsets 3 to 6 in argument order;
        // getPushTimePeriodEndHour below reads the third.
        System.arraycopy(new byte[]{8, 30, 22, 15}, 0, expected, 3, 4);
        // Channel 1's record at offset 32 becomes enable 0, sensitivity code 0 for HIGH, and stop
        // condition 120 as a big-endian short at 34.
        System.arraycopy(new byte[]{0, 0, 0, 120}, 0, expected, 32, 4);
        assertArrayEquals(expected, sent);

        // what the device gets back reads the same, and the other channels kept their values
        RemoteSetting back = new RemoteSetting();
        back.setBinarySetting(ByteBuffer.wrap(sent));
        assertEquals(22, back.getPushTimePeriodEndHour());
        assertFalse(back.getChannelMotionEnable(1));
        assertEquals(RemoteSetting.MotionSensitivity.HIGH, back.getChannelMotionSensitivity(1));
        assertEquals(120, back.getChannelMotionStopCondition(1));
        assertEquals(channel0, back.getChannelMotionSensitivity(0));
        // Channel 3 was not edited, so its stop condition still reads as the random short at 16 +
        // 48 + 2.
        assertEquals(ByteBuffer.wrap(block).getShort(16 + 48 + 2), back.getChannelMotionStopCondition(3));
    }

    @Test
    public void unknownCodesReadAsDefaultsSoTheScreensAlwaysGetAValue() {
        byte[] block = new byte[RemoteSetting.SETTING_SIZE];
        // Code 2 reads as LOW, while 9 and -1 have no constant and must read as MEDIUM.
        block[16 + 1] = 2;      // channel 0 LOW
        block[16 + 16 + 1] = 9; // channel 1 unknown
        block[16 + 32 + 1] = -1;
        RemoteSetting setting = new RemoteSetting();
        setting.setBinarySetting(ByteBuffer.wrap(block));
        assertEquals(RemoteSetting.SettingType.Setting_Type_1, setting.getSettingType());
        assertEquals(RemoteSetting.MotionSensitivity.LOW, setting.getChannelMotionSensitivity(0));
        assertEquals(RemoteSetting.MotionSensitivity.MEDIUM, setting.getChannelMotionSensitivity(1));
        assertEquals(RemoteSetting.MotionSensitivity.MEDIUM, setting.getChannelMotionSensitivity(2));
        // Byte 0 selects the setting type: 0 gives Setting_Type_1 and 2 gives Setting_Type_2.
        block[0] = 2;
        setting.setBinarySetting(ByteBuffer.wrap(block));
        assertEquals(RemoteSetting.SettingType.Setting_Type_2, setting.getSettingType());
    }
}

package tw.com.fensavia.streaminglib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** StreamingRx against a test that plays the RX on a loopback socket. */
@RunWith(RobolectricTestRunner.class)
public class StreamingRxTest {
    /** PKCS#8 private key matching RxPublicKey (the device holds it). */
    private static final String RX_PRIVATE_KEY =
            "MIICdwIBADANBgkqhkiG9w0BAQEFAASCAmEwggJdAgEAAoGBALGdP8yAoMszis/CvG0m508OY7fmXqgLrSBpKxlqZkyrH3Sj" +
            "VqfjtQqxhOQ05HUg/b1L7ZOJIErk/VG2EggBssKLc4VMBAyondwO4nJS0DZxcnQvoTD25e8H89FEk1XR0qM5OGyGNZBGw3bm" +
            "eQrBz2NAHMPIxyBx66o6HzuUeGKxAgMBAAECgYACf63YGK8qbK01Qw4XkwaKDC/G9Iy8XH2xCQm8L80EoxusLmgXsJJpdhni" +
            "hAP6yd4H/bt36eP0achOj/ss9akoIYImxYs3TQ+xgW666NWFfh/cZXzre0CEt87wVhBuKXxC5zy7nXsQXrPsigAVfuvxmTdM" +
            "XNvdAw4D+mNtuaS+gQJBANVdM96osK6C42a/bgVVu6qgWCPhQOZ4GocytrqipA/k5lBINZhSPUmVg6pHQXNXs3UfHssDGfsB" +
            "54jANR8ym7kCQQDVGzz3FAthHiVTG7PnLk+PeAEEKkn6N2rnBwh9gq3ky8F93RjiCa6uPkPG2aGZlzH4RxAfk7+vRRnD3H6p" +
            "5aq5AkEAznp5vdpF0Tv9UOukTyleiYrOgTp1khNcqMWdLBRE7NS5Rav7ocLEaLd2SYzXfAW9N3S8Wf5QYCbBqAdJ4T0akQJA" +
            "EoqKJV0jGFINIUv5vRV0aqEgRYKAaTrFHFCqVnE2O//WV+MStSfugM5+CyEIRFq5SEa2imjKdq9mbHoUsyd+UQJBAIhnpVY2" +
            "NjZvhrJq6SEzeSAy2cE7xWdNePIZzJVwUwcB2gAaz1m5Cs7dIKy5SF0o7+tJ5PosfcrNDGWk4JjBTy8=";

    private final LinkedBlockingQueue<Message> posted = new LinkedBlockingQueue<Message>();

    /** Waits for the next posted message of this type, skipping others. */
    private Message await(MessageType type) throws InterruptedException {
        for (Message m; (m = posted.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (m.what == type.ordinal()) return m;
        }
        throw new AssertionError("no " + type);
    }

    private static void send(SocketChannel device, int command, int status, byte[] body) throws Exception {
        ByteBuffer packet = ByteBuffer.allocate(8 + body.length);
        packet.putInt(8 + body.length).putShort((short) command).putShort((short) status).put(body).flip();
        while (packet.hasRemaining()) device.write(packet);
    }

    private static Cipher aes(int mode, SecretKeySpec key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, key, new IvParameterSpec(new byte[16]));
        return cipher;
    }

    private static byte[] jpeg() throws Exception {
        // grey: one quantisation table, so the size (SOF0) lies in the 128 bytes parseHeader reads
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_BYTE_GRAY);
        Random random = new Random(1);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, random.nextInt());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void loginFrameAndSettingsOverSocket() throws Exception {
        HandlerThread thread = new HandlerThread("app");
        thread.start();
        Handler handler = new Handler(thread.getLooper(), m -> posted.add(Message.obtain(m)));
        ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        SocketChannel app = SocketChannel.open(server.getLocalAddress());
        SocketChannel device = server.accept();
        Pipe pipe = Pipe.open();
        HashMap<Integer, Pipe.SinkChannel> sinks = new HashMap<Integer, Pipe.SinkChannel>();
        sinks.put(0, pipe.sink());
        StreamingRx rx = new StreamingRx("rx", handler, app, sinks, "secret");
        rx.start();
        try {
            // START_ACK with header status 1 asks for encryption: the app sends its session key
            send(device, 0x01, 1, new byte[2]);
            ByteBuffer key = (ByteBuffer) await(MessageType.SendCommand).obj;
            assertEquals(key.limit(), key.getInt());
            assertEquals(0x0E, key.getShort());
            key.getShort();
            assertEquals(32, key.getInt());
            byte[] encrypted = new byte[128];
            byte[] hash = new byte[32];
            key.get(encrypted).get(hash);
            byte[] der = Base64.getDecoder().decode(RX_PRIVATE_KEY);
            PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] sessionKey = rsa.doFinal(encrypted);
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(sessionKey), hash);
            SecretKeySpec session = new SecretKeySpec(sessionKey, "AES");

            // KEY_ACK: the app logs in with the password encrypted by the session key
            send(device, 0x800E, 0, new byte[0]);
            ByteBuffer login = (ByteBuffer) await(MessageType.SendCommand).obj;
            assertEquals(136, login.getInt());
            assertEquals(0x03, login.getShort());
            byte[] password = new byte[64];
            login.position(8 + 64);
            login.get(password);
            byte[] plain = aes(Cipher.DECRYPT_MODE, session).doFinal(password);
            assertEquals("secret", new String(plain, 0, 6));
            assertEquals(0, plain[6]);

            send(device, 0x8003, 0, new byte[2]);
            await(MessageType.LoginOk);
            Message start = await(MessageType.SendStart);
            assertEquals(-1, start.arg2);

            // one encrypted MJPEG frame on channel 0: only its first 512 bytes are encrypted
            byte[] jpeg = jpeg();
            byte[] frame = jpeg.clone();
            System.arraycopy(aes(Cipher.ENCRYPT_MODE, session).doFinal(jpeg, 0, 512), 0, frame, 0, 512);
            ByteBuffer body = ByteBuffer.allocate(28 + frame.length);
            body.putInt(jpeg.length).putInt(0).putShort((short) 0).putShort((short) 0)
                    .putShort((short) 320).putShort((short) 240).put((byte) 1).put((byte) 1)
                    .putShort((short) 0).putShort((short) jpeg.length).put((byte) 0).put((byte) 0)
                    .putInt(0).put(frame);
            send(device, 0x0A, 1, body.array());
            Size size = (Size) await(MessageType.ChangeSize).obj;
            assertEquals(64, size.getWidth());
            assertEquals(48, size.getHeight());
            ByteBuffer piped = ByteBuffer.allocate(4 + jpeg.length);
            while (piped.hasRemaining()) pipe.source().read(piped);
            piped.flip();
            assertEquals(jpeg.length, piped.getInt());
            assertArrayEquals(jpeg, Arrays.copyOfRange(piped.array(), 4, piped.limit()));

            // GET_REMOTE_SETTING_RETURN: support 1, status 0, then the block (offsets in RemoteSetting)
            byte[] reply = new byte[2 + RemoteSetting.SETTING_SIZE];
            reply[0] = 1;
            reply[2 + 0] = 3;       // setting type 3
            reply[2 + 2] = 10;      // minimum push interval
            reply[2 + 48] = 1;      // channel 2: motion enable, sensitivity LOW, stop 0x012C
            reply[2 + 49] = 2;
            reply[2 + 50] = 0x01;
            reply[2 + 51] = 0x2C;
            send(device, 0x801D, 0, reply);
            await(MessageType.GetRemoteSettingSuccess);
            RemoteSetting loaded = rx.getRemoteSettingObj();
            assertEquals(RemoteSetting.MotionAreaFormat.Format_6x8, loaded.getMotionAreaFormat());
            assertTrue(loaded.getChannelMotionEnable(2));
            assertEquals(RemoteSetting.MotionSensitivity.LOW, loaded.getChannelMotionSensitivity(2));
            assertEquals(300, loaded.getChannelMotionStopCondition(2));
            assertEquals(RemoteSetting.SettingType.Setting_Type_3, loaded.getSettingType());
            assertEquals(10, loaded.getMinPushInterval());
        } finally {
            rx.interrupt();
            device.close();
            server.close();
            thread.quit();
        }
    }
}

package tw.com.fensavia.streaminglib;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PseudoTCPWrapper over the native pseudotcp_jni stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PseudoTCPWrapperTest {
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private final LinkedBlockingQueue<Message> posted = new LinkedBlockingQueue<Message>();
    private final HandlerThread main = new HandlerThread("main");
    private PseudoTCPWrapper wrapper;

    private Message await(MessageType type) throws InterruptedException {
        for (Message m; (m = posted.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (m.what == type.ordinal()) return m;
        }
        throw new AssertionError("no " + type);
    }

    /** Starts the wrapper towards udpPort and connects the app's TCP client to the address it posts. */
    private Socket startWrapper(int udpPort) throws Exception {
        main.start();
        Handler handler = new Handler(main.getLooper(), m -> posted.add(Message.obtain(m)));
        wrapper = new PseudoTCPWrapper("PT", handler, new InetSocketAddress(LOOPBACK, udpPort), 7, 0);
        wrapper.start();
        Bundle local = await(MessageType.StartTCPConnection).getData();
        return new Socket(local.getString("RemoteIP"), local.getInt("RemotePort"));
    }

    @After
    public void tearDown() {
        if (wrapper != null) wrapper.quit();
        main.quitSafely();
    }

    @Test
    public void reportsConnectionFailWhenNoPeerAnswers() throws Exception {
        DatagramSocket gone = new DatagramSocket(0, LOOPBACK);
        int port = gone.getLocalPort();
        gone.close();
        Socket app = startWrapper(port);

        assertEquals("Connection fail", await(MessageType.UDPConnectionFail).obj);
        app.close();
    }
}

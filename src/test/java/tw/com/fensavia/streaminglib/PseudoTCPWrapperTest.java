/*
 * Tests PseudoTCPWrapper threads over loopback. The wrapper posts StartTCPConnection with a local
 * address, which the test connects to as the app's TCP client. On the UDP side the wrapper talks
 * to a PseudoTcpPeer that bridges to a ServerSocket in the device's place. Posted messages are
 * copied into a queue that await searches by type. The cases cover no answering peer, the app
 * closing its connection, and quit while the wrapper waits for the app's data.
 */
package tw.com.fensavia.streaminglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rxdevice.PseudoTcpPeer;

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
        // RemoteIP and RemotePort in the message's Bundle give the local address where the wrapper
        // expects the app's TCP connection.
        return new Socket(local.getString("RemoteIP"), local.getInt("RemotePort"));
    }

    /** Starts the wrapper towards the device's UDP peer and waits until the session is up. */
    private Socket startConnected(DatagramSocket udp, ServerSocket device) throws Exception {
        // On the wrapper's SYN the peer opens a TCP connection to device and answers, which lets
        // UDPConnected follow.
        new PseudoTcpPeer(udp, (InetSocketAddress) device.getLocalSocketAddress()).start();
        Socket app = startWrapper(udp.getLocalPort());
        await(MessageType.UDPConnected);
        return app;
    }

    @After
    public void tearDown() {
        if (wrapper != null) wrapper.quit();
        main.quitSafely();
    }

    @Test
    public void reportsConnectionFailWhenNoPeerAnswers() throws Exception {
        // Binding and then closing a UDP socket yields a loopback port where nothing answers, so
        // the wrapper's handshake gets no reply.
        DatagramSocket gone = new DatagramSocket(0, LOOPBACK);
        int port = gone.getLocalPort();
        gone.close();
        Socket app = startWrapper(port);

        assertEquals("Connection fail", await(MessageType.UDPConnectionFail).obj);
        app.close();
    }

    @Test
    public void endsWhenTheAppClosesItsConnection() throws Exception {
        try (ServerSocket device = new ServerSocket(0, 1, LOOPBACK);
             DatagramSocket udp = new DatagramSocket(0, LOOPBACK)) {
            // Closing the app's socket right after the session is up must end the wrapper thread
            // within 5 seconds.
            startConnected(udp, device).close();

            wrapper.join(5000);
            assertFalse(wrapper.isAlive());
        }
    }

    @Test
    public void quitReturnsWhileWaitingForTheAppsData() throws Exception {
        try (ServerSocket device = new ServerSocket(0, 1, LOOPBACK);
             DatagramSocket udp = new DatagramSocket(0, LOOPBACK);
             Socket app = startConnected(udp, device)) {
            // quit runs on its own thread, so a quit that blocks makes the join time out and the
            // assertion fail instead of hanging the test.
            Thread quit = new Thread(wrapper::quit);
            wrapper = null; // tearDown does not quit it again
            quit.start();

            quit.join(5000);
            assertFalse(quit.isAlive());
        }
    }
}

/*
 * Runs a LogTask against a loopback ServerSocket on a free port. Once the task thread ends, the
 * server must see end of stream, so the task closed its connection.
 */
package tw.com.fensavia.streaminglib;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogTaskTest {
    @Test
    public void closesItsConnectionWhenDone() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            LogTask task = new LogTask("log", "127.0.0.1", server.getLocalPort(), "me", "A1B2C3D4E5F6").setLog("hello");
            task.start();
            try (Socket log = server.accept()) {
                // The 5-second timeout makes the read fail the test instead of hanging if the
                // connection stays open.
                log.setSoTimeout(5000);
                task.join();
                assertEquals(-1, log.getInputStream().read());
            }
        }
    }
}

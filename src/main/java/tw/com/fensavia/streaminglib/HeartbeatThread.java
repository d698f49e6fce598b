/*
 * Sends an 8-byte heartbeat command through the main handler every two seconds while heartbeats
 * are enabled. It counts sends since the last resetTimeout. Once three go unanswered and timeouts
 * are enabled, it sends a Disconnection message on each further tick until resetTimeout is called.
 */
package tw.com.fensavia.streaminglib;

import android.os.Handler;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

public class HeartbeatThread extends Thread {
    private volatile boolean running = true;
    private SocketChannel socketChannel;
    private ByteBuffer data;
    private boolean timeoutEnable;
    /**
     * Volatile because resetTimeout is called from other threads while run increments it.
     */
    private volatile int timeoutCoumt;
    private boolean heartbeatEnable;
    private Handler mainHandler;

    public HeartbeatThread(SocketChannel socketChannel, Handler mainHandler){
        timeoutCoumt = 0;
        timeoutEnable = true;
        heartbeatEnable = false;
        this.socketChannel = socketChannel;
        this.mainHandler = mainHandler;
        setName("heartbeatThread");
    }

    public void setTimeoutEnable(boolean enable){timeoutEnable = enable;}

    public void resetTimeout(){ timeoutCoumt = 0;}

    public void setHeartbeatEnable(boolean enable){heartbeatEnable = enable;}

    @Override
    public void run() {
        int count = 0;
        // The header is a length of 8, a type of 4 and a reserved 0, in big-endian order. flip
        // limits the buffer to those 8 bytes.
        data = ByteBuffer.allocate(24).order(ByteOrder.BIG_ENDIAN);
        data.putInt(8);
        data.putShort((short) 4);
        data.putShort((short) 0);
        ((Buffer) data).flip();


        try{

            while (running) {
                sleep(2000);
                if(heartbeatEnable) {
                    ((Buffer) data).rewind();
                    mainHandler.obtainMessage(MessageType.SendCommand.ordinal(), 0, 0, data).sendToTarget();
                    timeoutCoumt++;
                    if (timeoutCoumt >= 3 && timeoutEnable) {
                        Log.d(getName(), "heartbeat timeout...");
                        mainHandler.sendEmptyMessage(MessageType.Disconnection.ordinal());
                    }
                }

                count++;
                count %= 3;

                if(!heartbeatEnable) {
                    count = 0;
                    continue;
                }
            }
        } catch (Exception e){
            // An interrupt during sleep lands here and ends the thread.
            e.printStackTrace();
        }
    }

}

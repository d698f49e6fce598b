/*
 * Opens a TCP connection to a log server with a 5-second timeout and, once connected, writes the
 * text set by setLog to the Android log. The channel is then closed, whether or not the connect
 * succeeded.
 */
package tw.com.fensavia.streaminglib;

import android.util.Log;

import java.io.BufferedWriter;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public class LogTask extends Thread{
    protected SocketChannel socketChannel;
    protected InetSocketAddress server;
    protected String myID;
    protected String deviceID;
    protected BufferedWriter bw;
    protected String log;
    private final String TAG = "LogTask";

    public LogTask(String name,String server,int port,String myID,String deviceID){
        super(name);
        // The address is built unresolved here, so no name lookup happens on the thread that
        // creates the task.
        this.server = InetSocketAddress.createUnresolved(server, port);
        this.myID = myID;
        this.deviceID = deviceID;
    }

    /**
     * Returns this so the text can be set and the thread started in one chain.
     */
    public LogTask setLog(String s){
        log = s;
        return this;
    }

    @Override
    public void run() {
        try {
            // The name lookup is done here, on this thread, before connecting.
            if(server.isUnresolved()) {
                server = new InetSocketAddress(server.getHostName(), server.getPort());
            }

            socketChannel = SocketChannel.open();
            socketChannel.socket().connect(server, 5000);
            Log.d(TAG, "Log: " + log);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(socketChannel != null)
                    socketChannel.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

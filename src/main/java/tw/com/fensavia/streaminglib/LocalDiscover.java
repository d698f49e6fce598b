/*
 * Finds a peer on the local network by sending a UDP broadcast that carries a 6-byte ID and
 * waiting briefly for one reply carrying the same ID. On a match, the peer's address and port go
 * to the handler as GotPeerAddress, either as the message object or in a Bundle. Any failure,
 * including no reply within the timeout, sends LocalDiscoverFail.
 */
package tw.com.fensavia.streaminglib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class LocalDiscover extends Thread{
    private String id;
    private Handler handler;
    /**
     * The receive timeout in milliseconds; receive throws once it passes with no reply, and that
     * is reported as a discovery failure.
     */
    private final int recvTimeout = 400;
    /**
     * Set only by the constructor that takes a port, which then overrides the port in the reply.
     */
    private boolean forcePort = false;
    private int port;
    private boolean sendAddressByBundle = false;
    private String broadcastAddress = "255.255.255.255";

    public LocalDiscover(String id, int port, Handler handler){
        super();
        this.id = id;
        this.forcePort = true;
        this.port = port;
        this.handler = handler;
    }

    public LocalDiscover(String id, Handler handler){
        super();
        this.id = id;
        this.handler = handler;
    }

    public LocalDiscover(String name, String id, Handler handler){
        super(name);
        this.id = id;
        this.handler = handler;
    }

    public void setSendAddressByBundle(boolean send){sendAddressByBundle = send;}

    public void setBroadcastAddress(String broadcastAddress){this.broadcastAddress = broadcastAddress;}

    @Override
    public void run() {
        MulticastSocket multicastSocket = null;
        Message msg;
        Bundle bundle = new Bundle();
        try {
            multicastSocket = new MulticastSocket();

            multicastSocket.setSoTimeout(recvTimeout);

            byte[] mac = idToByteArray(id);

            //send broadcast
            ByteBuffer broadcastData = ByteBuffer.allocate(32).order(ByteOrder.BIG_ENDIAN);
            // The size field is rewritten with the final position of 14 bytes: 4 for size, 2 for
            // type, 2 reserved and 6 for the ID.
            broadcastData.putInt(10);   //packet size, overwritten below
            broadcastData.putShort((short)0x0101);  //Packet Type
            broadcastData.putShort((short)0);  //reserved
            broadcastData.put(mac);
            broadcastData.putInt(0, broadcastData.position());
            ((Buffer) broadcastData).flip();

            DatagramPacket udpPacket = new DatagramPacket(broadcastData.array(), broadcastData.limit());
            udpPacket.setData(broadcastData.array(), 0, broadcastData.limit());
            udpPacket.setAddress(InetAddress.getByName(broadcastAddress));
            udpPacket.setPort(10530);

            multicastSocket.send(udpPacket);
            // The packet is sent twice, which gives the broadcast a second chance if one datagram
            // is lost.
            multicastSocket.send(udpPacket);


            //receive broadcast
            ByteBuffer recvBroadcastData = ByteBuffer.allocate(32).order(ByteOrder.BIG_ENDIAN);
            udpPacket = new DatagramPacket(recvBroadcastData.array(), recvBroadcastData.capacity());

            // Only the first datagram received is examined.
            multicastSocket.receive(udpPacket);

            ((Buffer) recvBroadcastData).limit(udpPacket.getLength());

            if(recvBroadcastData.hasRemaining()) {
                byte[] recvMac = new byte[6];
                recvBroadcastData.getInt();
                recvBroadcastData.getShort();
                recvBroadcastData.getShort();
                recvBroadcastData.get(recvMac);
                // The reply's port is read as an unsigned short, so values above 32767 are not
                // negative.
                int recvPort = recvBroadcastData.getShort() & 0xffff;

                // A reply for a different ID is ignored, and no message is sent at all in that
                // case.
                if(Arrays.equals(mac, recvMac))
                {
                    InetSocketAddress recvAddress;

                    if(forcePort)
                        recvAddress = new InetSocketAddress(udpPacket.getAddress(), port);
                    else
                        recvAddress = new InetSocketAddress(udpPacket.getAddress(), recvPort);

                    bundle.putString("Mode", "TCP");
                    // In bundle mode, the IP and port go into the Bundle and the message object is
                    // null; otherwise the message object is the InetSocketAddress. Both forms
                    // carry Mode set to TCP.
                    if(sendAddressByBundle){
                        bundle.putString("RemoteIP", recvAddress.getAddress().getHostAddress());
                        bundle.putInt("RemotePort", recvAddress.getPort());
                        msg = handler.obtainMessage(MessageType.GotPeerAddress.ordinal());
                    }else{
                        msg = handler.obtainMessage(MessageType.GotPeerAddress.ordinal(), recvAddress);
                    }
                    msg.setData(bundle);
                    msg.sendToTarget();
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(MessageType.LocalDiscoverFail.ordinal());
        }

        if(multicastSocket != null)
            multicastSocket.close();
    }

    /**
     * Parses the ID as hexadecimal and keeps the low six bytes of the big-endian long. For
     * example, "0011223344AB" gives 00 11 22 33 44 AB. A non-hex ID throws, which run reports as
     * LocalDiscoverFail.
     */
    private byte[] idToByteArray(String id) throws Exception{
        Long longValue = Long.parseLong(id, 16);
        ByteBuffer dataLong = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
        dataLong.putLong(longValue);
        ((Buffer) dataLong).flip();
        byte[] idByte = new byte[6];
        dataLong.get();
        dataLong.get();
        dataLong.get(idByte);
        return idByte;
    }
}

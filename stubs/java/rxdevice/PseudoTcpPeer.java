package rxdevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the device's UDP end of the pseudo-TCP link that the app reaches through
 * PseudoTCPWrapper and its native pseudotcp_jni (stubs/jni/pseudotcp_jni.c, which describes the
 * framing). It serves one session at a time on the given UDP socket: a SYN from a new address
 * opens a TCP connection to the target and starts a session, whose bytes it then carries both ways.
 * A FIN, the end of the TCP connection or 50 resends without an answer end the session.
 */
public class PseudoTcpPeer {
    static final int SYN = 1, SYNACK = 2, DATA = 3, FIN = 4;
    static final int HEADER = 17, MSS = 1200, FLIGHT = 65536, WINDOW = 1 << 20, RTO = 200, MAX_RETRIES = 50;

    private final DatagramSocket socket;
    private final InetSocketAddress tcpTarget;
    private final Thread thread;

    // The session, guarded by this. segments holds the bytes not yet acknowledged, from sndUna on;
    // the first 'sent' of them (flight bytes) are out.
    private SocketAddress remote;
    private Socket tcp;
    private int session, sessionConv, sndUna, rcvNxt, peerWnd, sent, flight, queued, retries;
    private final List<byte[]> segments = new ArrayList<>();
    private boolean tcpEnded, finSent;
    private long progress;

    public PseudoTcpPeer(DatagramSocket socket, InetSocketAddress tcpTarget) {
        this.socket = socket;
        this.tcpTarget = tcpTarget;
        thread = new Thread(this::loop, "PseudoTcpPeer");
        thread.setDaemon(true);
    }

    public PseudoTcpPeer start() {
        thread.start();
        return this;
    }

    private void loop() {
        byte[] buf = new byte[HEADER + MSS + 64];
        try {
            socket.setSoTimeout(RTO / 4);
        } catch (IOException e) {
            return;
        }
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
                handle(p);
            } catch (SocketTimeoutException e) {
                // only the timer below
            } catch (IOException e) {
                if (socket.isClosed()) break;
            }
            synchronized (this) {
                tick();
            }
        }
    }

    private void handle(DatagramPacket p) {
        if (p.getLength() < HEADER) return;
        ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength());
        int c = b.getInt(), cmd = b.get(), seq = b.getInt(), ack = b.getInt(), wnd = b.getInt();
        byte[] deliver = null;
        OutputStream out;
        int id;
        synchronized (this) {
            if (cmd == SYN) {
                if (!p.getSocketAddress().equals(remote)) {
                    endSession();
                    if (!open(p.getSocketAddress(), c)) return;
                }
                tx(SYNACK, 0, null);
                return;
            }
            if (!p.getSocketAddress().equals(remote) || c != sessionConv || acknowledge(ack)) return;
            peerWnd = wnd;
            transmit(false);
            if (cmd == FIN && seq == rcvNxt) {
                rcvNxt++;
                tx(DATA, sndUna + flight, null);
                endSession();
                return;
            }
            int off = rcvNxt - seq;
            if (cmd == DATA && off >= 0 && off < b.remaining()) {
                deliver = Arrays.copyOfRange(p.getData(), HEADER + off, p.getLength());
                rcvNxt += deliver.length;
            }
            if (cmd == FIN || b.hasRemaining()) tx(DATA, sndUna + flight, null);
            if (deliver == null) return;
            try {
                out = tcp.getOutputStream();
            } catch (IOException e) {
                return;
            }
            id = session;
        }
        try {
            out.write(deliver);
        } catch (IOException e) {
            synchronized (this) {
                if (session == id) ended();
            }
        }
    }

    /** Drops what ack covers; returns true when it acknowledged our FIN and so ended the session. */
    private boolean acknowledge(int ack) {
        int d = ack - sndUna;
        if (d <= 0 || d > queued + (finSent ? 1 : 0)) return false;
        progress = System.currentTimeMillis();
        retries = 0;
        while (d > 0 && !segments.isEmpty()) {
            byte[] s = segments.get(0);
            int n = Math.min(d, s.length);
            if (n == s.length) {
                segments.remove(0);
                if (sent > 0) sent--;
            } else {
                segments.set(0, Arrays.copyOfRange(s, n, s.length));
            }
            flight = Math.max(0, flight - n);
            sndUna += n;
            queued -= n;
            d -= n;
        }
        notifyAll();
        if (d == 1) {
            endSession();
            return true;
        }
        return false;
    }

    private boolean open(SocketAddress from, int c) {
        try {
            tcp = new Socket();
            tcp.connect(tcpTarget, 5000);
        } catch (IOException e) {
            tcp = null;
            return false;
        }
        remote = from;
        sessionConv = c;
        sndUna = rcvNxt = sent = flight = queued = retries = 0;
        peerWnd = FLIGHT;
        tcpEnded = finSent = false;
        int id = ++session;
        Socket s = tcp;
        Thread t = new Thread(() -> pump(s, id), "PseudoTcpPeer-tcp");
        t.setDaemon(true);
        t.start();
        return true;
    }

    /** Queues what the TCP connection of session id sends, holding back while WINDOW bytes wait. */
    private void pump(Socket s, int id) {
        byte[] buf = new byte[MSS];
        try {
            InputStream in = s.getInputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                synchronized (this) {
                    while (session == id && remote != null && queued >= WINDOW) wait(RTO);
                    if (session != id || remote == null) return;
                    segments.add(Arrays.copyOf(buf, n));
                    queued += n;
                    transmit(false);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the end of the connection
        }
        synchronized (this) {
            if (session == id) ended();
        }
    }

    private void ended() {
        if (remote == null) return;
        tcpEnded = true;
        transmit(false);
    }

    /** Sends queued segments the window allows (with probe, at least one), then FIN once all is acknowledged. */
    private void transmit(boolean probe) {
        if (remote == null) return;
        int window = Math.min(peerWnd, FLIGHT);
        while (sent < segments.size()) {
            byte[] s = segments.get(sent);
            if (!probe && flight + s.length > window) break;
            if (flight == 0) progress = System.currentTimeMillis();
            tx(DATA, sndUna + flight, s);
            sent++;
            flight += s.length;
            probe = false;
        }
        if (tcpEnded && segments.isEmpty() && (!finSent || probe)) {
            if (!finSent) progress = System.currentTimeMillis();
            finSent = true;
            tx(FIN, sndUna, null);
        }
    }

    /** Resends everything unacknowledged after RTO ms without progress. */
    private void tick() {
        if (remote == null || (segments.isEmpty() && !finSent)) return;
        long now = System.currentTimeMillis();
        if (now - progress < RTO) return;
        if (++retries > MAX_RETRIES) {
            endSession();
            return;
        }
        progress = now;
        sent = flight = 0;
        transmit(true);
    }

    private void tx(int cmd, int seq, byte[] data) {
        int n = data == null ? 0 : data.length;
        ByteBuffer b = ByteBuffer.allocate(HEADER + n).putInt(sessionConv).put((byte) cmd).putInt(seq)
                .putInt(rcvNxt).putInt(WINDOW);
        if (n > 0) b.put(data);
        try {
            socket.send(new DatagramPacket(b.array(), b.capacity(), remote));
        } catch (IOException e) {
            // a lost datagram is resent by the timer
        }
    }

    private void endSession() {
        if (tcp != null) {
            try {
                tcp.close();
            } catch (IOException e) {
                // already closed
            }
        }
        tcp = null;
        remote = null;
        segments.clear();
        notifyAll();
    }
}

/*
 * Stand-in for the receiver device ("RX") the app watches, which no machine here has. On 127.0.0.1
 * only it answers LAN discovery (UDP 10530), serves the protocol over TCP as StreamingRx reads it
 * (key exchange, login, live JPEG frames it draws, playback, settings block, heartbeat), runs a
 * relay server and a UDP peer for the app's pseudo-TCP (PseudoTcpPeer). --no-discovery leaves UDP 10530
 * unbound, so a second instance with other ports can run beside one that answers discovery. Tests
 * start it in-process with new RxDevice().start(args) and read the kept settings block.
 *
 * java -Djava.awt.headless=true -cp <classes> rxdevice.RxDevice --id=A1B2C3D4E5F6 --password=pw
 *   [--channels=0,1] [--size=640x480] [--fps=10] [--record-channel=1 (default -1: none)]
 *   [--recordings="2026-12-01 10:00:00 M,2026-12-02 08:30:00 P"]
 *   [--port=10531 (TCP protocol)] [--server-port=10540 (TCP relay invite, UDP pseudo-TCP)]
 *   [--relay-port=10541 (TCP relay data)] [--no-discovery] [--no-relay]
 * Channels are 0-based as in the protocol; channel 0 draws "CH1".
 *
 * Bodies settled here (after the 8-byte header: int length, short command, short status):
 * - START 0x01 before login: any body; reply START_ACK 0x01, header status 1, body short 0.
 *   After login: short channel mask (bit n = channel n; no body = all); no reply; streams the
 *   served channels of the mask (frame counts from 0), NO_IMAGE 0x0C (short mask) for the others.
 * - LOGIN_ACK 0x8003: short 0 ok, 3 ok with the default password "123456", 1 wrong password; short
 *   storage flags 0x0002 (SD card). Then capabilities 0x00FF: 8 bytes, byte 0 = 0xEC (push, remote
 *   playback, record control, remote setting, remote push setting).
 * - FRAME_DATA 0x0A type: 0x80 (ack asked) | 0x20 on the record channel | 0x40 playback.
 * - Recordings are on every served channel; event flags M=1, P=2, S=4, H=8. 0x8010 and 0x8011
 *   come whole (end 0).
 * - 0x12: short storage, short channel, short year, byte month, day, hour, minute, second, byte 0.
 *   0x8012: these 12 bytes, short result (0 ok, 1 no file). The file waits paused at frame 0.
 * - 0x13: short command (0 stop, 1 play, 2 pause, 3 forward, 4 reverse), short speed (frames a
 *   tick, at least 1). 0x8013: short result (0 ok, 1 no file set or unknown command), byte
 *   command, byte speed. A recording has 20 frames; past either end PLAYBACK_PLAY_FINISHED 0x0014
 *   follows, and play starts it again from frame 0.
 * - GET 0x1D -> 0x801D: byte 1 (settingSupport), byte 0 (status), 2048-byte block. SET 0x1E: the
 *   block, kept and printed -> 0x801E short 0.
 * - heartbeat 0x04 -> 0x8004; DISCONNECT 0x09 closes; frame acks 0x800A are counted.
 */
package rxdevice;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.security.*;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;
import javax.crypto.*;
import javax.crypto.spec.*;
import javax.imageio.ImageIO;

public class RxDevice {
    /** PKCS#8 private key matching the app's RxPublicKey (RSA-1024). */
    static final String PRIVATE_KEY = "MIICdwIBADANBgkqhkiG9w0BAQEFAASCAmEwggJdAgEAAoGBALGdP8yAoMszis/CvG0m508OY7fmXqgLrSBpKxlq"
            + "ZkyrH3SjVqfjtQqxhOQ05HUg/b1L7ZOJIErk/VG2EggBssKLc4VMBAyondwO4nJS0DZxcnQvoTD25e8H89FEk1XR0qM5OGyGNZBGw3bmeQrB"
            + "z2NAHMPIxyBx66o6HzuUeGKxAgMBAAECgYACf63YGK8qbK01Qw4XkwaKDC/G9Iy8XH2xCQm8L80EoxusLmgXsJJpdhnihAP6yd4H/bt36eP0"
            + "achOj/ss9akoIYImxYs3TQ+xgW666NWFfh/cZXzre0CEt87wVhBuKXxC5zy7nXsQXrPsigAVfuvxmTdMXNvdAw4D+mNtuaS+gQJBANVdM96o"
            + "sK6C42a/bgVVu6qgWCPhQOZ4GocytrqipA/k5lBINZhSPUmVg6pHQXNXs3UfHssDGfsB54jANR8ym7kCQQDVGzz3FAthHiVTG7PnLk+PeAEE"
            + "Kkn6N2rnBwh9gq3ky8F93RjiCa6uPkPG2aGZlzH4RxAfk7+vRRnD3H6p5aq5AkEAznp5vdpF0Tv9UOukTyleiYrOgTp1khNcqMWdLBRE7NS5"
            + "Rav7ocLEaLd2SYzXfAW9N3S8Wf5QYCbBqAdJ4T0akQJAEoqKJV0jGFINIUv5vRV0aqEgRYKAaTrFHFCqVnE2O//WV+MStSfugM5+CyEIRFq5"
            + "SEa2imjKdq9mbHoUsyd+UQJBAIhnpVY2NjZvhrJq6SEzeSAy2cE7xWdNePIZzJVwUwcB2gAaz1m5Cs7dIKy5SF0o7+tJ5PosfcrNDGWk4JjB"
            + "Ty8=";
    static final String DEFAULT_PASSWORD = "123456";
    static final String EVENTS = "MPSH";            // flag 1 << index
    static final int DISCOVERY_PORT = 10530, PLAYBACK_FRAMES = 20, SEGMENT = 60000, STORAGE = 0x0002;
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    final byte[] id = new byte[6];
    final Map<String, String> o = new HashMap<>();
    String password;
    int served, width, height, fps, recordChannel, port, serverPort, relayPort;
    final List<int[]> recordings = new ArrayList<>();   // {year, month, day, hour, minute, second, flag}
    public final byte[] settings = new byte[2048];   // the block last set (0x1E), read by tests
    final AtomicInteger convs = new AtomicInteger(1);
    final Set<Integer> invited = ConcurrentHashMap.newKeySet();
    PrivateKey privateKey;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        new RxDevice().start(args);
    }

    static void log(String s) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " [rx] " + s);
    }

    int opt(String name, String def) {
        return Integer.parseInt(o.getOrDefault(name, def));
    }

    void parse(String[] args) throws Exception {
        for (String a : args) {
            int e = a.indexOf('=');
            if (!a.matches("--(id|password|channels|size|fps|record-channel|recordings|port|server-port|relay-port)=.*|--no-discovery|--no-relay"))
                throw new IllegalArgumentException("unknown argument " + a);
            o.put(e < 0 ? a : a.substring(0, e), e < 0 ? "" : a.substring(e + 1));
        }
        String idHex = o.get("--id"), size[] = o.getOrDefault("--size", "640x480").split("x");
        password = o.get("--password");
        if (idHex == null || !idHex.matches("[0-9A-Fa-f]{12}") || password == null)
            throw new IllegalArgumentException("--id=<12 hex digits> and --password=<password> are required");
        System.arraycopy(HexFormat.of().parseHex(idHex), 0, id, 0, 6);
        width = Integer.parseInt(size[0]);
        height = Integer.parseInt(size[1]);
        fps = opt("--fps", "10");
        recordChannel = opt("--record-channel", "-1");
        port = opt("--port", "10531");
        serverPort = opt("--server-port", "10540");
        relayPort = opt("--relay-port", "10541");
        for (String c : o.getOrDefault("--channels", "0").split(",")) if (!c.isBlank()) served |= 1 << Integer.parseInt(c.trim());
        for (String r : o.getOrDefault("--recordings", "").split(",")) {
            if (r.isBlank()) continue;
            String[] p = r.trim().split("[- :]+");
            int[] rec = new int[7];
            for (int i = 0; i < 6; i++) rec[i] = Integer.parseInt(p[i]);
            if (p.length > 6 && EVENTS.indexOf(p[6]) < 0) throw new IllegalArgumentException("event letter not M, P, S or H: " + r);
            rec[6] = p.length > 6 ? 1 << EVENTS.indexOf(p[6]) : 0;
            recordings.add(rec);
        }
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
    }

    public RxDevice start(String[] args) throws Exception {
        parse(args);
        log(String.format("RX %s serving channels mask 0x%x at %dx%d, %d fps, record channel %d, %d recordings",
                hex(id), served, width, height, fps, recordChannel, recordings.size()));
        if (!o.containsKey("--no-discovery")) {
            DatagramSocket udp = new DatagramSocket(new InetSocketAddress(LOOPBACK, DISCOVERY_PORT));
            thread("discovery", () -> discovery(udp));
            log("discovery on udp 127.0.0.1:" + DISCOVERY_PORT);
        } else {
            log("discovery disabled");
        }
        ServerSocket tcp = new ServerSocket(port, 50, LOOPBACK);
        thread("protocol", () -> accept(tcp, s -> new Connection(s).run()));
        log("protocol on tcp 127.0.0.1:" + port);
        if (!o.containsKey("--no-relay")) {
            ServerSocket invite = new ServerSocket(serverPort, 50, LOOPBACK), data = new ServerSocket(relayPort, 50, LOOPBACK);
            thread("relay-invite", () -> accept(invite, this::invite));
            thread("relay-data", () -> accept(data, this::relayRequest));
            log("relay server on tcp 127.0.0.1:" + serverPort + ", relay on tcp 127.0.0.1:" + relayPort);
        } else {
            log("relay disabled");
        }
        // UDP peer for the app's pseudo-TCP, any conversation, bridged to the protocol port.
        new PseudoTcpPeer(new DatagramSocket(new InetSocketAddress(LOOPBACK, serverPort)), new InetSocketAddress(LOOPBACK, port)).start();
        log("pseudo-TCP peer on udp 127.0.0.1:" + serverPort);
        return this;
    }

    interface Job { void run() throws Exception; }
    interface SocketJob { void run(Socket s) throws Exception; }

    static void thread(String name, Job job) {
        Thread t = new Thread(() -> {
            try { job.run(); } catch (Exception e) { log(name + ": " + e); }
        }, name);
        t.start();
    }

    static void accept(ServerSocket server, SocketJob job) throws IOException {
        while (true) {
            Socket s = server.accept();
            thread("conn-" + s.getPort(), () -> { try (s) { job.run(s); } });
        }
    }

    static String hex(byte[] b) {
        return HexFormat.of().withUpperCase().formatHex(b);
    }

    void discovery(DatagramSocket udp) throws IOException {
        byte[] buf = new byte[64];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            udp.receive(p);
            ByteBuffer in = ByteBuffer.wrap(buf, 0, p.getLength());
            if (p.getLength() < 14) { log("discovery: short request ignored"); continue; }
            in.getInt();
            short type = in.getShort();
            in.getShort();
            byte[] asked = new byte[6];
            in.get(asked);
            boolean mine = type == 0x0101 && Arrays.equals(asked, id);
            log("discovery request for " + hex(asked) + " from " + p.getSocketAddress() + (!mine ? ": not mine, ignored" : ": answering port " + port));
            if (!mine) continue;
            ByteBuffer out = ByteBuffer.allocate(16);
            out.putInt(16).putShort(type).putShort((short) 0).put(id).putShort((short) port);
            udp.send(new DatagramPacket(out.array(), 16, p.getSocketAddress()));
        }
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new EOFException();
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    static String readRequest(InputStream in) throws IOException {
        String first = readLine(in);
        while (!readLine(in).isEmpty()) { }
        return first;
    }

    void invite(Socket s) throws IOException {
        String req = readRequest(s.getInputStream());
        Matcher m = Pattern.compile("INVITE RELAY ID=\\S+ TID=([0-9A-Fa-f]{1,16})").matcher(req);
        String reply = "404 Not Found\n\n";
        if (m.matches() && Long.parseLong(m.group(1), 16) == Long.parseLong(hex(id), 16)) {
            int conv = convs.getAndIncrement();
            invited.add(conv);
            reply = "200 OK\nRELAY=127.0.0.1 PORT=" + relayPort + " PROTOCOL=TCP CONV=" + conv + "\n\n";
        }
        log("relay: '" + req + "' -> " + reply.split("\n")[0] + (reply.length() > 20 ? ", " + reply.split("\n")[1] : ""));
        s.getOutputStream().write(reply.getBytes());
    }

    void relayRequest(Socket s) throws Exception {
        String req = readRequest(s.getInputStream());
        Matcher m = Pattern.compile("REQUEST RELAY CONV=(\\d+)").matcher(req);
        if (!m.matches() || !invited.remove(Integer.parseInt(m.group(1)))) {
            log("relay: '" + req + "' -> 404");
            s.getOutputStream().write("404 Not Found\n\n".getBytes());
            return;
        }
        try (Socket d = new Socket(LOOPBACK, port)) {
            s.getOutputStream().write("200 OK\n\n".getBytes());
            log("relay: '" + req + "' -> 200 OK, carrying bytes to tcp 127.0.0.1:" + port);
            new Thread(() -> { try { s.getInputStream().transferTo(d.getOutputStream()); d.shutdownOutput(); } catch (IOException ignored) { } }).start();
            try { d.getInputStream().transferTo(s.getOutputStream()); } catch (IOException ignored) { }
            log("relay conversation " + m.group(1) + " ended");
        }
    }

    /** One app connection: reads requests, and a ticker thread sends live and playback frames. */
    class Connection {
        final Socket socket;
        final String name;
        OutputStream out;
        SecretKey key;
        boolean loggedIn;
        volatile boolean open = true;
        int liveMask, acks;
        final short[] frameCount = new short[4];
        int[] pbFile;                 // the recording set with 0x12, null when none
        int pbChannel, pbPos, pbStep, pbCount;
        boolean pbFinished;

        Connection(Socket s) { socket = s; name = "connection " + s.getPort(); }

        void run() throws Exception {
            log(name + " opened");
            out = new BufferedOutputStream(socket.getOutputStream(), 1 << 16);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            thread("ticker", this::tick);
            try {
                while (open) {
                    int length = in.readInt(), command = in.readShort() & 0xFFFF, status = in.readShort();
                    if (length < 8 || length > 1 << 20) throw new IOException("bad packet length " + length);
                    byte[] body = new byte[length - 8];
                    in.readFully(body);
                    handle(command, status, ByteBuffer.wrap(body));
                }
            } catch (EOFException | SocketException e) {
                log(name + " closed by the app");
            } finally {
                open = false;
                socket.close();
            }
        }

        synchronized void send(int command, int status, byte[] body) throws IOException {
            out.write(ByteBuffer.allocate(8).putInt(8 + body.length).putShort((short) command).putShort((short) status).array());
            out.write(body);
            out.flush();
        }

        void handle(int command, int status, ByteBuffer body) throws Exception {
            switch (command) {
                case 0x01:
                    if (!loggedIn) {
                        log(name + ": START, asking for encryption");
                        send(0x01, 1, new byte[2]);
                        break;
                    }
                    int mask = body.remaining() >= 2 ? body.getShort() & 0xF : 0xF;
                    synchronized (this) {
                        liveMask = mask & served;
                        Arrays.fill(frameCount, (short) 0);
                    }
                    log(String.format("%s: START channels 0x%x, streaming 0x%x, no image 0x%x", name, mask, mask & served, mask & ~served));
                    if ((mask & ~served) != 0) send(0x0C, 0, ByteBuffer.allocate(2).putShort((short) (mask & ~served)).array());
                    break;
                case 0x0E: {
                    int len = body.getInt();
                    byte[] enc = new byte[128], hash = new byte[32];
                    body.get(enc).get(hash);
                    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    rsa.init(Cipher.DECRYPT_MODE, privateKey);
                    byte[] k = rsa.doFinal(enc);
                    boolean ok = Arrays.equals(MessageDigest.getInstance("SHA-256").digest(k), hash) && k.length == len;
                    log(name + ": KEY, " + k.length * 8 + "-bit session key, hash " + (ok ? "ok" : "WRONG"));
                    if (!ok) { open = false; socket.close(); break; }
                    key = new SecretKeySpec(k, "AES");
                    send(0x800E, 0, new byte[2]);
                    break;
                }
                case 0x03: {
                    byte[] user = new byte[64], pass = new byte[64];
                    body.get(user).get(pass);
                    String u = text(aes(Cipher.DECRYPT_MODE, user)), p = text(aes(Cipher.DECRYPT_MODE, pass));
                    int result = !p.equals(password) ? 1 : p.equals(DEFAULT_PASSWORD) ? 3 : 0;
                    loggedIn = result != 1;
                    log(name + ": LOGIN user '" + u + "' -> " + (result == 0 ? "ok" : result == 3 ? "ok, default password (3)" : "wrong password (1)"));
                    send(0x8003, 0, ByteBuffer.allocate(4).putShort((short) result).putShort((short) STORAGE).array());
                    if (loggedIn) send(0x00FF, 0, new byte[]{(byte) 0xEC, 0, 0, 0, 0, 0, 0, 0});
                    break;
                }
                case 0x04: send(0x8004, 0, new byte[0]); break;
                case 0x09:
                    log(name + ": DISCONNECT after " + acks + " frame acks");
                    open = false;
                    socket.close();
                    break;
                case 0x800A: acks++; break;
                case 0x10: {
                    short storage = body.getShort(), ch = body.getShort();
                    TreeSet<Integer> dates = new TreeSet<>();
                    for (int[] r : files(ch)) dates.add(r[0] * 10000 + r[1] * 100 + r[2]);
                    ByteBuffer b = ByteBuffer.allocate(6 + 4 * dates.size()).putShort(ch).putShort((short) dates.size()).putShort((short) 0);
                    for (int d : dates) b.putShort((short) (d / 10000)).put((byte) (d / 100 % 100)).put((byte) (d % 100));
                    log(name + ": dir list storage " + storage + " channel " + ch + " -> " + dates);
                    send(0x8010, 0, b.array());
                    break;
                }
                case 0x11: {
                    body.getShort();
                    short ch = body.getShort(), year = body.getShort();
                    byte month = body.get(), day = body.get();
                    List<int[]> list = new ArrayList<>();
                    for (int[] r : files(ch)) if (r[0] == year && r[1] == month && r[2] == day) list.add(r);
                    ByteBuffer b = ByteBuffer.allocate(10 + 4 * list.size()).putShort(ch).putShort(year).put(month).put(day)
                            .putShort((short) list.size()).putShort((short) 0);
                    for (int[] r : list) b.put((byte) r[3]).put((byte) r[4]).put((byte) r[5]).put((byte) r[6]);
                    log(String.format("%s: file list channel %d %04d-%02d-%02d -> %d files", name, ch, year, month, day, list.size()));
                    send(0x8011, 0, b.array());
                    break;
                }
                case 0x12: {
                    byte[] req = new byte[12];
                    body.get(req);
                    ByteBuffer r = ByteBuffer.wrap(req);
                    r.getShort();
                    short ch = r.getShort();
                    int[] when = {r.getShort(), r.get(), r.get(), r.get(), r.get(), r.get()}, found = null;
                    for (int[] f : files(ch)) if (Arrays.equals(Arrays.copyOf(f, 6), when)) found = f;
                    synchronized (this) {
                        pbFile = found;
                        pbChannel = ch;
                        pbPos = pbStep = pbCount = 0;
                        pbFinished = false;
                    }
                    log(name + ": set file channel " + ch + " " + stamp(when) + (found != null ? " -> ok" : " -> no file"));
                    send(0x8012, 0, ByteBuffer.allocate(14).put(req).putShort((short) (found != null ? 0 : 1)).array());
                    break;
                }
                case 0x13: {
                    int cmd = body.getShort(), speed = body.remaining() >= 2 ? body.getShort() : 1, result = 0, step = Math.max(speed, 1);
                    synchronized (this) {
                        if (pbFile == null || cmd < 0 || cmd > 4) result = 1;
                        else if (cmd == 0) { pbFile = null; pbStep = 0; }
                        else if (cmd == 2) pbStep = 0;
                        else {
                            if (pbFinished) { pbPos = 0; pbFinished = false; }
                            pbStep = cmd == 4 ? -step : step;
                        }
                    }
                    log(name + ": playback command " + cmd + " speed " + speed + " -> " + (result == 0 ? "ok" : "fail"));
                    send(0x8013, 0, ByteBuffer.allocate(4).putShort((short) result).put((byte) cmd).put((byte) speed).array());
                    break;
                }
                case 0x1D:
                    log(name + ": GET settings block");
                    synchronized (settings) { send(0x801D, 0, ByteBuffer.allocate(2050).put((byte) 1).put((byte) 0).put(settings).array()); }
                    break;
                case 0x1E: {
                    StringBuilder sb = new StringBuilder();
                    synchronized (settings) {
                        body.get(settings, 0, Math.min(body.remaining(), 2048));
                        for (int i = 0; i < 2048; i++) {
                            if (settings[i] == 0) continue;
                            if (i == 0 || settings[i - 1] == 0) sb.append(String.format("%n  %04x:", i));
                            sb.append(String.format(" %02x", settings[i]));
                        }
                    }
                    log(name + ": SET settings block, non-zero bytes:" + (sb.length() == 0 ? " none" : sb));
                    send(0x801E, 0, new byte[2]);
                    break;
                }
                default:
                    log(String.format("%s: command 0x%04x status %d, %d bytes: not served", name, command, status, body.remaining()));
            }
        }

        List<int[]> files(int ch) {
            return ch >= 0 && ch < 4 && (served & 1 << ch) != 0 ? recordings : List.of();
        }

        byte[] aes(int mode, byte[] data) throws Exception {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(mode, key, new IvParameterSpec(new byte[16]));
            return c.doFinal(data);
        }

        /** Sends live frames at fps, and a playback frame per tick while playing. */
        void tick() throws Exception {
            long next = System.currentTimeMillis();
            try {
                while (open) {
                    next += 1000 / fps;
                    Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
                    for (int ch = 0; ch < 4; ch++) {
                        int count;
                        synchronized (this) {
                            if ((liveMask & 1 << ch) == 0) continue;
                            count = frameCount[ch]++ & 0xFFFF;
                        }
                        frame(ch, count, 0x80 | (ch == recordChannel ? 0x20 : 0),
                                draw(ch, "CH" + (ch + 1) + (ch == recordChannel ? "  REC" : ""), "frame " + count,
                                        new SimpleDateFormat("HH:mm:ss.SSS").format(new Date())));
                    }
                    int[] file; int pos, count, ch;
                    synchronized (this) {
                        if (pbFile == null || pbStep == 0) continue;
                        file = pbFile; pos = pbPos; count = pbCount++; ch = pbChannel;
                        pbPos += pbStep;
                    }
                    frame(ch, count & 0xFFFF, 0xC0, draw(ch, "PLAYBACK CH" + (ch + 1), stamp(file), "frame " + pos));
                    synchronized (this) {
                        if (pbPos >= 0 && pbPos < PLAYBACK_FRAMES) continue;
                        pbStep = 0;
                        pbFinished = true;
                    }
                    log(name + ": playback of " + stamp(file) + " finished");
                    send(0x0014, 0, new byte[0]);
                }
            } catch (IOException e) {
                open = false;
            }
        }

        /** One FRAME_DATA packet a segment; the first 512 bytes of each segment encrypted when a key is set. */
        void frame(int ch, int count, int type, byte[] jpeg) throws Exception {
            if (jpeg.length < 512) jpeg = Arrays.copyOf(jpeg, 512);
            int total = (jpeg.length + SEGMENT - 1) / SEGMENT, size = (jpeg.length + total - 1) / total;
            synchronized (this) {
                for (int n = 0, off = 0; n < total; n++, off += size) {
                    int len = Math.min(size, jpeg.length - off);
                    byte[] data = Arrays.copyOfRange(jpeg, off, off + len);
                    if (key != null) System.arraycopy(aes(Cipher.ENCRYPT_MODE, Arrays.copyOf(data, 512)), 0, data, 0, 512);
                    ByteBuffer b = ByteBuffer.allocate(28 + len).putInt(jpeg.length).putInt(0).putShort((short) ch)
                            .putShort((short) count).putShort((short) width).putShort((short) height)
                            .put((byte) (n + 1)).put((byte) total).putShort((short) type).putShort((short) len)
                            .put((byte) 0).put((byte) 0).putInt(0).put(data);
                    send(0x0A, key != null ? 1 : 0, b.array());
                }
            }
        }
    }

    static String text(byte[] b) {
        int n = 0;
        while (n < b.length && b[n] != 0) n++;
        return new String(b, 0, n);
    }

    static String stamp(int[] t) {
        return String.format("%04d-%02d-%02d %02d:%02d:%02d", t[0], t[1], t[2], t[3], t[4], t[5]);
    }

    byte[] draw(int ch, String... lines) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(ch / 4f, 0.6f, lines[0].startsWith("PLAYBACK") ? 0.35f : 0.8f));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, height / 10)));
        for (int i = 0; i < lines.length; i++) g.drawString(lines[i], width / 20, height * (i + 1) / (lines.length + 1));
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", bytes);
        return bytes.toByteArray();
    }
}

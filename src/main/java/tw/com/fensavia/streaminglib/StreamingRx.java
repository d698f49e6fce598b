package tw.com.fensavia.streaminglib;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Extends Thread so the blocking select loop in run() stays off the caller's thread; interrupt()
 * is overridden so that stopping also wakes the selectors.
 */
public class StreamingRx extends Thread {
    /**
     * Cleared by interrupt() from another thread; volatile so the loops in run(), readData and
     * pipeData see the change once the selectors are woken.
     */
    private volatile boolean running = true;
    private Handler handler;
    /**
     * Holds one 8-byte message header: a 4-byte total length that counts the header itself, a
     * 2-byte command and a 2-byte status, all big-endian.
     */
    private ByteBuffer header;
    /**
     * Reused for every message body; a header length below 8 or above 65544 makes the limit() call
     * in run() throw, which ends the loop through the StreamingError path.
     */
    private ByteBuffer body;
    /**
     * Watches every live and playback sink for write readiness; pipeData uses it to wait until its
     * target pipe can take more bytes.
     */
    private Selector pipeSelector;
    /**
     * Watches only the socket for read readiness; readData blocks on it.
     */
    private Selector socketSelector;
    private SocketChannel socketChannel;
    /**
     * Live pipes keyed by channel index 0 to 3, the same index used for imageData and the
     * per-channel arrays.
     */
    private Map<Integer, Pipe.SinkChannel> sinkChannels;
    /**
     * Stays null until setPlaybackPipe; when entries 0 and 1 are the same object a single playback
     * decoder serves every channel.
     */
    private Map<Integer, Pipe.SinkChannel> playbackSinkChannels = null;
    /**
     * Per-channel reassembly buffer for one frame; it is allocated on a first segment and set back
     * to null once the frame has been piped.
     */
    private ByteBuffer[] imageData = new ByteBuffer[4];
    /**
     * Created by exchangeKey after an encrypted START_ACK and used by sendLogin to encrypt the
     * credentials.
     */
    private SecretKey sessionKey;
    /**
     * Decrypt-mode AES/CBC/NoPadding cipher for frame payloads, prepared in the START_ACK branch
     * before any encrypted frame is parsed.
     */
    private Cipher cipher;
    private String password;
    /**
     * Sixteen bytes filled with zero in the constructor and passed to every AES init in this
     * class, both for decryption and for login encryption.
     */
    private byte[] iv;
    /**
     * Cleared when the device reports too many clients, so the finally block in run() neither
     * sends the disconnect packet nor closes the socket; it is set back to true afterwards.
     */
    private boolean sendDisconnect = true;
    /**
     * Set from capability bit 0x20 of the first capability byte; recording-state messages are only
     * produced while it is true.
     */
    private boolean remoteRecordSupport = false;
    /**
     * Last recording state seen per channel, so ChannelIsRecording and ChannelIsNotRecording are
     * posted only when bit 0x20 of a frame's type changes.
     */
    private boolean[] recording = new boolean[4];
    /**
     * Created inside run(), so startHeartbeat and stopHeartbeat may only be called after the
     * thread has reached that point.
     */
    private HeartbeatThread heartbeat;

    static {
        // Loads the native library that supplies parseHeader; this runs once, when the class is
        // first initialized.
        System.loadLibrary("ffmpeg_jni");
    }

    /**
     * Native header probe; the frame code reads element 0 as width and element 1 as height, and
     * treats a zero in either as no result.
     */
    public static native int[] parseHeader(byte[] data, int size, int encodeType);
    /**
     * Filled by parseGetRemoteSetting and returned by reference through getRemoteSettingObj.
     */
    private RemoteSetting _remoteSetting = new RemoteSetting();

    /**
     * Live decoder per channel; a decoder is paused here when a new frame size is detected, before
     * ChangeSize is posted.
     */
    private Decoder[] decoderChannels = {null, null, null, null};
    private PlaybackDecoder[] playbackDecoderChannels = {null, null, null, null};
    /**
     * Last known live width per channel, compared with each first segment to detect a size change.
     */
    private short[] widthChannel = {0, 0, 0, 0};
    /**
     * Last known live height per channel, used together with the width and encode type in that
     * comparison.
     */
    private short[] hightChannel = {0, 0, 0, 0};
    /**
     * Last known live encode type per channel; a change in it alone also triggers ChangeSize.
     */
    private byte[] encodeTypeChannel = {0, 0, 0, 0};

    /**
     * Playback counterparts of the live size arrays; when one decoder is shared, all four slots
     * are kept equal.
     */
    private short[] playbackWidthChannel = {0, 0, 0, 0};
    private short[] playbackHightChannel = {0, 0, 0, 0};
    private byte[] playbackEncodeTypeChannel = {0, 0, 0, 0};

    /**
     * Maps a file's event flag to a label appended to its time string in parsePlaybackFileList;
     * null means no labels.
     */
    private Map<Integer, String> playbackClassifyMap = null;

    /**
     * Directory dates collected per channel across several replies until the device marks the last
     * one.
     */
    private Map<Integer, ArrayList<String>> playbackDataListMap;
    /**
     * File times collected across several replies, keyed by year*10000 + month*100 + day.
     */
    private Map<Integer, ArrayList<String>> playbackTimeListMap;
    /**
     * Storage flags from the last storage report, echoed into every playback list continuation
     * request.
     */
    private short playbackStorage;
    /**
     * Four-byte buffer holding the big-endian frame length written to a pipe ahead of each frame.
     */
    private ByteBuffer frameLengthInt;
    /**
     * While true, frames without the playback flag are dropped instead of being piped.
     */
    private boolean playbackmode = false;

    /**
     * Must run before start(), because run() registers only the playback sinks present at that
     * moment; the identity test on entries 0 and 1 detects one pipe shared by all channels.
     */
    public void setPlaybackPipe(HashMap<Integer, Pipe.SinkChannel> _playbackSinkChannel) {
        playbackSinkChannels = _playbackSinkChannel;
        if (playbackSinkChannels.get(0) == playbackSinkChannels.get(1)) {
            Log.d(getName(), "one playback decoder");
        }
    }

    /**
     * The remembered size is overwritten only when none is stored yet or mSize reports it is not
     * initialized, so an existing size learned from the stream survives a decoder swap.
     */
    public void setDecoder(int channelIndex, Decoder decoder, Size mSize) {
        decoderChannels[channelIndex] = decoder;

        if ((widthChannel[channelIndex] == 0) || (hightChannel[channelIndex] == 0)
                || (mSize.getInited() == false))
        {
            widthChannel[channelIndex] = (short) decoder.getWidth();
            hightChannel[channelIndex] = (short) decoder.getHeight();
            encodeTypeChannel[channelIndex] = (byte) decoder.getDecodType();
        }
    }

    /**
     * Needs setPlaybackPipe first, since it reads playbackSinkChannels; when one pipe is shared,
     * the same decoder and size go into all four slots so every channel compares against the same
     * values.
     */
    public void setPlaybackDecoder(int channelIndex, Decoder decoder, Size mSize) {
        if (playbackSinkChannels.get(0) == playbackSinkChannels.get(1)) {
            playbackDecoderChannels[3] = (PlaybackDecoder) decoder;
            playbackDecoderChannels[2] = (PlaybackDecoder) decoder;
            playbackDecoderChannels[1] = (PlaybackDecoder) decoder;
            playbackDecoderChannels[0] = (PlaybackDecoder) decoder;
            if ((playbackWidthChannel[0] == 0) || (playbackHightChannel[0] == 0) ||
                    (mSize.getInited() == false)) {
                playbackWidthChannel[3] = (short) decoder.getWidth();
                playbackHightChannel[3] = (short) decoder.getHeight();
                playbackEncodeTypeChannel[3] = (byte) decoder.getDecodType();
                playbackWidthChannel[2] = (short) decoder.getWidth();
                playbackHightChannel[2] = (short) decoder.getHeight();
                playbackEncodeTypeChannel[2] = (byte) decoder.getDecodType();
                playbackWidthChannel[1] = (short) decoder.getWidth();
                playbackHightChannel[1] = (short) decoder.getHeight();
                playbackEncodeTypeChannel[1] = (byte) decoder.getDecodType();
                playbackWidthChannel[0] = (short) decoder.getWidth();
                playbackHightChannel[0] = (short) decoder.getHeight();
                playbackEncodeTypeChannel[0] = (byte) decoder.getDecodType();
            }
        } else {
            playbackDecoderChannels[channelIndex] = (PlaybackDecoder) decoder;
            if ((playbackWidthChannel[channelIndex] == 0) ||
                    (playbackHightChannel[channelIndex] == 0)
                    || (mSize.getInited() == false))
            {
                playbackWidthChannel[channelIndex] = (short) decoder.getWidth();
                playbackHightChannel[channelIndex] = (short) decoder.getHeight();
                playbackEncodeTypeChannel[channelIndex] = (byte) decoder.getDecodType();
            }
        }
    }

    /**
     * Returns whatever channel is currently set; run() uses the channel set when it starts.
     */
    public SocketChannel getSocketChannel() {
        return socketChannel;
    }

    /**
     * run() configures and registers whichever channel is set at the time it starts, and writes
     * the disconnect packet to the channel set when it ends.
     */
    public void setSocketChannel(SocketChannel socketChannel) {
        this.socketChannel = socketChannel;
    }

    /**
     * Calls into the heartbeat thread that run() creates; it fails if run() has not created it
     * yet.
     */
    public void startHeartbeat() {
        heartbeat.setHeartbeatEnable(true);
    }

    /**
     * Like startHeartbeat, it depends on the heartbeat thread created in run().
     */
    public void stopHeartbeat() {
        heartbeat.setHeartbeatEnable(false);
    }

    public RemoteSetting getRemoteSettingObj() {
        return _remoteSetting;
    }

    /**
     * Keys are event flag values from file list replies; a missing key leaves that file's time
     * string unlabelled.
     */
    public void setPlaybackClassifyMap(Map<Integer, String> map) {
        playbackClassifyMap = map;
    }

    /**
     * Only changes which frames are piped; the connection and any outstanding requests are left as
     * they are.
     */
    public  void enterPlaybackMode() {
        playbackmode = true;
    }

    /**
     * Live frames are piped again from the next frame on.
     */
    public  void exitPlaybackMode() {
        playbackmode = false;
    }

    public boolean inPlaybackMode() {
        return playbackmode;
    }

    /**
     * The socket is only stored here; configuring it as non-blocking and registering it with a
     * selector happens in run().
     */
    public StreamingRx(String name, Handler handler, SocketChannel socketChannel, HashMap<Integer, Pipe.SinkChannel> sinkChannels, String password) {
        super(name);

        this.handler = handler;
        this.socketChannel = socketChannel;
        this.sinkChannels = sinkChannels;
        this.password = password;
        // Eight bytes matches the fixed header read first by run() for every message.
        this.header = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
        // A single message body can never exceed this 65536-byte capacity.
        this.body = ByteBuffer.allocate(65536).order(ByteOrder.BIG_ENDIAN);
        this.iv = new byte[16];
        Arrays.fill(this.iv, (byte)0);

        playbackDataListMap = new HashMap<Integer, ArrayList<String>>();
        playbackTimeListMap = new HashMap<Integer, ArrayList<String>>();
        playbackStorage = 0;
        // Allocated without an explicit order, so it is big-endian, the ByteBuffer default.
        frameLengthInt = ByteBuffer.allocate(Integer.BYTES);
        playbackmode = false;
    }

    /**
     * Sets up both selectors and the heartbeat, then reads header and body pairs until stopped or
     * failed; the finally block always closes the selectors and, unless the device refused the
     * client, sends a disconnect packet and closes the socket.
     */
    public void run() {
        try {
            pipeSelector = Selector.open();
            for (Pipe.SinkChannel sinkChannel : sinkChannels.values()) {
                // A channel must be non-blocking before it can be registered with a selector;
                // otherwise register throws IllegalBlockingModeException.
                sinkChannel.configureBlocking(false);
                sinkChannel.register(pipeSelector, SelectionKey.OP_WRITE);
            }
            // Playback sinks share the same selector, so pipeData filters the ready keys by
            // channel.
            if (playbackSinkChannels != null) {
                for (Pipe.SinkChannel sinkChannel : playbackSinkChannels.values()) {
                    sinkChannel.configureBlocking(false);
                    sinkChannel.register(pipeSelector, SelectionKey.OP_WRITE);
                }
            }

            socketSelector = Selector.open();
            socketChannel.configureBlocking(false);
            socketChannel.register(socketSelector, SelectionKey.OP_READ);

            // The heartbeat starts with timeouts off and is given the same socket and handler;
            // each complete message body later calls resetTimeout on it.
            heartbeat = new HeartbeatThread(socketChannel, handler);
            heartbeat.setTimeoutEnable(false);
            heartbeat.start();

            while (running) {
                // readData fills the whole header unless running is cleared first, in which case
                // the header stays partly filled and the loop condition ends the loop.
                if (readData((ByteBuffer) ((Buffer) header).clear()) == -1) {
                    Log.d(getName(), "Disconnected by remote");
                    handler.sendEmptyMessage(MessageType.Disconnection.ordinal());
                    throw new SocketException("Disconnected by remote");
                }
                // A header with no remaining space means all eight bytes arrived, so length,
                // command and status can be read.
                if (!header.hasRemaining()) {
                    int length;
                    short command;
                    short status;

                    ((Buffer) header).flip();
                    length = header.getInt();
                    command = header.getShort();
                    status = header.getShort();

                    ((Buffer) body).clear();
                    ((Buffer) body).limit(length - header.capacity());
                    if (readData(body) == -1) {
                        break;
                    }
                    // A body is parsed only when fully read; when interrupt() stops readData
                    // part-way, the partial body is discarded.
                    if (!body.hasRemaining()) {
                        // Any complete message, not only a heartbeat reply, counts as activity for
                        // the heartbeat timeout.
                        heartbeat.resetTimeout();
                        // flip() sets the limit to the bytes read and the position to zero, which
                        // is what every parse method assumes.
                        parseBody((ByteBuffer) ((Buffer) body).flip(), command, status);
                    }
                }
            }
        } catch (Exception e) {
            // Every failure here, including a remote disconnect, a bad length, a decryption error
            // or a handler-side exception, ends the loop and reports its message as
            // StreamingError.
            handler.obtainMessage(MessageType.StreamingError.ordinal(), e.getMessage()).sendToTarget();
            e.printStackTrace();
        } finally {
            try {
                // Closing the selectors also cancels their keys, so the pipes and socket are no
                // longer registered.
                if (pipeSelector != null) {
                    pipeSelector.close();
                }
                if (socketSelector != null) {
                    socketSelector.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (sendDisconnect) {
                Log.d("StreamLib", "send disconnect");
                // The packet is an 8-byte header with command 0x9 and status 0; the length is
                // patched from the write position, which is 8, and flip() trims the 24-byte buffer
                // to those 8 bytes.
                ByteBuffer buffer = ByteBuffer.allocate(24).order(ByteOrder.BIG_ENDIAN);
                buffer.putInt(8);
                buffer.putShort((short) 0x9);
                buffer.putShort((short) 0x0);
                buffer.putInt(0, buffer.position());
                ((Buffer) buffer).flip();

                try {
                    // The socket is still non-blocking, so a single write may send only part of
                    // the buffer; the loop repeats until nothing remains.
                    while (buffer.hasRemaining()) {
                        socketChannel.write(buffer);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    socketChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Posted after the socket is closed, so the receiver sees Disconnection only once
                // the connection is down.
                handler.sendEmptyMessage(MessageType.Disconnection.ordinal());
            }

            // Reset so a later run of this method sends the disconnect again unless the device
            // refuses once more.
            sendDisconnect = true;
        }
    }

    /**
     * Reads until the buffer is full or running is cleared, blocking in select() between reads,
     * and returns the bytes read; for example, an 8-byte header may arrive as 5 and then 3 bytes,
     * returning 8, while end of stream throws SocketException.
     */
    private int readData(ByteBuffer buffer) throws IOException {
        int length = 0;

        while (running && buffer.hasRemaining()) {
            // select() also returns zero after interrupt() calls wakeup(), which lets the loop
            // recheck running.
            if (socketSelector.select() != 0) {
                Set<SelectionKey> readyKeys = socketSelector.selectedKeys();
                for (Iterator<SelectionKey> iterator = readyKeys.iterator(); iterator.hasNext(); ) {
                    SelectionKey key = iterator.next();
                    if (key.isReadable()) {
                        int len = socketChannel.read(buffer);
                        if (len == -1) {
                            throw new SocketException("Disconnected by remote");
                        }
                        length += len;
                    }
                    // Selected keys must be removed by hand, otherwise the same key stays in the
                    // set and is processed again on the next select.
                    iterator.remove();
                }
            }
        }

        return length;
    }

    /**
     * Generates a 256-bit AES session key, hashes its raw bytes with SHA-256, encrypts the key
     * with the device's RSA public key and posts the packet for sending; the caller stores the
     * returned key and builds the frame decryption cipher from it.
     */
    private SecretKey exchangeKey() throws InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        // generate 256 bits key
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(256);
        SecretKey sessionKey = keyGenerator.generateKey();

        // generate hash
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.update(sessionKey.getEncoded());
        byte[] hash = messageDigest.digest();

        // encrypt session key
        PublicKey publicKey = RxPublicKey.getRxPublicKey();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        byte[] encryptedSessionKey = cipher.doFinal(sessionKey.getEncoded());

        // send key
        ByteBuffer key = ByteBuffer.allocate(256).order(ByteOrder.BIG_ENDIAN);
        // The length field is written as 0 first and patched once the payload size is known.
        key.putInt(0);
        key.putShort((short) 0xE);
        key.putShort((short) 0x0);
        // The raw key length, which is 32 bytes for a 256-bit AES key, goes ahead of the RSA
        // block; the header, this field, the RSA block and the 32-byte hash must all fit into the
        // 256-byte buffer.
        key.putInt(sessionKey.getEncoded().length);
        key.put(encryptedSessionKey);
        key.put(hash);
        // After the last put, the position equals the total packet size, including the header.
        key.putInt(0, key.position());
        ((Buffer) key).flip();

        // The packet is handed to the handler rather than written here, so the thread owning the
        // handler performs the send.
        handler.obtainMessage(MessageType.SendCommand.ordinal(), key).sendToTarget();

        return sessionKey;
    }

    /**
     * Dispatches one complete body whose position is 0 and whose limit is its length; codes with
     * the high bit set must be cast to short, because command holds them as negative values.
     */
    private void parseBody(ByteBuffer body, short command, short status) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, InvalidKeySpecException {
        switch (command) {
            case 0x00FF: // PRODUCT_CAPABILITIES
                parseCapabilities(body);
                break;

            // The session key from exchangeKey must exist by now, since sendLogin encrypts the
            // credentials with it; the flow is START_ACK, then KEY_ACK, then LOGIN_ACK.
            case (short) 0x800E: // KEY_ACK
                Log.d(getName(), "Key ACK");
                sendLogin("", password);
                break;

            case (short) 0x8028:
                parseLanguageList(body);
                break;

            case (short) 0x801A: // PAIR_RETURN
                parsePairingReturn(body);
                break;

            // Status 0 accepts the login and at once asks for streaming with arg1 0 and arg2 -1; a
            // trailing short, when present, carries the storage flags; status 3 reports the
            // default password, and every other value reports failure.
            case (short) 0x8003: // LOGIN_ACK
                Log.d(getName(), "Login ACK");
                short loginStatus = body.getShort();
                switch (loginStatus) {
                    case 0:
                        handler.sendEmptyMessage(MessageType.LoginOk.ordinal());
                        handler.obtainMessage(MessageType.SendStart.ordinal(), 0, -1).sendToTarget();
                        if (body.hasRemaining()){
                            parseStorageSupport(body.getShort());
                        }
                        break;
                    case 3:
                        handler.sendEmptyMessage(MessageType.LoginOKWithDefaultPassword.ordinal());
                        break;
                    default:
                        handler.sendEmptyMessage(MessageType.LoginFail.ordinal());
                        break;
                }
                break;

            // Recognised and deliberately ignored, so it is not logged as unknown.
            case (short) 0x8004:
                break;

            case (short) 0x8005: // DEVICE_INFO
                parseDeviceInfo(body);
                break;

            case (short) 0x8018: // FORMAT_STORAGE_ACK
                parseFormatResult(body);
                break;

            case 0x0019: //FORMAT_STORAGE_SCHEDULE_RETURN
                parseFormatSchedule(body);
                break;

            // A zero start status together with a nonzero header status means the stream will be
            // encrypted, so the key is sent and the decrypt cipher prepared first; a zero header
            // status simply requests the start; start status 1 means the device has too many
            // clients.
            case 0x01: //START_ACK
                short startStatus = body.getShort();
                Log.d(getName(), "status:" + startStatus);
                if (startStatus == 0) {
                    if (status != 0) {
                        sessionKey = exchangeKey();

                        cipher = Cipher.getInstance("AES/CBC/NoPadding");
                        cipher.init(Cipher.DECRYPT_MODE, sessionKey, new IvParameterSpec(iv));
                    } else {
                        handler.obtainMessage(MessageType.SendStart.ordinal(), 0, -1).sendToTarget();
                    }
                } else if (startStatus == 1) {
                    // The device refused this client, so the disconnect packet and socket close
                    // are skipped when the loop later ends.
                    sendDisconnect = false;
                    handler.sendEmptyMessage(MessageType.TooManyClients.ordinal());
                }
                break;

            // Each of the low four bits stands for one channel, reported as arg1 0 to 3; for
            // example, 0x05 posts NoImage for channels 0 and 2.
            case 0x0C: // NO_IMAGE
                short noImageStatus = body.getShort();
                if ((noImageStatus & 0x01) > 0) {
                    handler.obtainMessage(MessageType.NoImage.ordinal(), 0, 0).sendToTarget();
                }
                if ((noImageStatus & 0x02) > 0) {
                    handler.obtainMessage(MessageType.NoImage.ordinal(), 1, 0).sendToTarget();
                }
                if ((noImageStatus & 0x04) > 0) {
                    handler.obtainMessage(MessageType.NoImage.ordinal(), 2, 0).sendToTarget();
                }
                if ((noImageStatus & 0x08) > 0) {
                    handler.obtainMessage(MessageType.NoImage.ordinal(), 3, 0).sendToTarget();
                }
                break;

            // The fixed frame header is 28 bytes: length 4, an unused int 4, channel 2, frameCount
            // 2, width 2, height 2, segment number 1, segment total 1, type 2, segment length 2,
            // encode type 1, hash count 1 and hash 4; the payload follows.
            case 0x0A: // FRAME_DATA
                ByteBuffer videoData;
                int frameLength = body.getInt();
                body.getInt();
                short channelID = body.getShort();
                short frameCount = body.getShort();
                short width = body.getShort();
                short height = body.getShort();
                int picLength;
                byte segmentNum = body.get();
                byte segmentTotal = body.get();
                short type = body.getShort();
                // Masking reads the field as unsigned, so 0xC000 gives 49152 instead of -16384.
                int segmentLength = body.getShort() & 0xFFFF;
                byte encodeType = body.get();
                byte hashCount = body.get();
                byte[] hash = new byte[4];
                body.get(hash);
                byte[] temp;
                // Receives the first 128 payload bytes, decrypted or plain, for the size probe
                // done on first segments.
                byte[] data = new byte[128];
                int playbackFlag;

                // The length bound allows one body capacity per segment, with a segment total of 0
                // counted as 1; for example, a total of 3 allows up to 196608 bytes; a rejected
                // frame is dropped without touching imageData.
                if (channelID < 0 || channelID >= imageData.length || frameLength < 0
                        || frameLength > Math.max(segmentTotal, 1) * body.capacity()) {
                    Log.d(getName(), "Invalid frame ch:" + channelID + " length:" + frameLength);
                    break;
                }

                // picLength is only used in the acknowledgement: a multi-segment frame
                // acknowledges the segment length, a single-segment frame its full length.
                if (segmentTotal > 1) {
                    picLength = segmentLength;
                } else {
                    picLength = frameLength;
                }

                // Type bit 0x80 asks for an acknowledgement: a 12-byte packet with command 0x800A
                // and picLength, posted with the channel as arg1.
                if ((type & 0x80) > 0) {
                    ByteBuffer index = ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN);

                    index.putInt(12).putShort((short) 0x800A).putShort((short)0x0).putInt(picLength);
                    ((Buffer) index).flip();
                    handler.obtainMessage(MessageType.SendCommand.ordinal(), channelID, 0, index).sendToTarget();
                }

                // Segment 0 or 1 starts a new frame buffer with 10 bytes spare; later segments
                // append to it, so they must follow a first segment for that channel.
                if (segmentNum == 0x01 || segmentNum == 0x00) {
                    imageData[channelID] = ByteBuffer.allocate(frameLength + 10);
                    ((Buffer) imageData[channelID]).clear();
                }

                // Type bit 0x40 marks a playback frame; it decides both whether the frame is kept
                // and which pipe and size arrays it uses.
                playbackFlag = type & 0x40;
                // live frames are dropped while in playback mode
                if ((playbackFlag != 0) || (!playbackmode)) {
                    // A nonzero header status marks an encrypted frame; the cipher must have been
                    // prepared by the START_ACK branch.
                    if (status != 0) {
                        // the first 512 bytes of an encrypted frame are always encrypted
                        byte[] frame = new byte[512];
                        body.get(frame);

                        // With NoPadding, 512 bytes are exactly 32 AES blocks; each doFinal resets
                        // the cipher to its init state, so every block is decrypted from the same
                        // IV independently.
                        byte[] decrypted = cipher.doFinal(frame);
                        System.arraycopy(decrypted, 0, data, 0, data.length);

                        imageData[channelID].put(decrypted);

                        // Encode type 1 is kept only when the decrypted payload starts with the
                        // four bytes of the startCode pattern; any other case is treated as type 0
                        // from here on.
                        if (encodeType == 0x01) {
                            temp = new byte[128];
                            System.arraycopy(data, 0, temp, 0, temp.length);
                            if (memcmp(temp, new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01}, 4) != 0) {
                                encodeType = 0x00;
                            }
                        } else {
                            encodeType = 0x00;
                        }

                        // The low seven bits of hashCount count encrypted 512-byte blocks
                        // including the first; for example, 0x83 gives 3, so up to two more full
                        // blocks are decrypted when the high bit is set and the type is still 1.
                        int blockCount = hashCount & 0x7F;
                        if ((hashCount != 0) && ((hashCount & 0x80) != 0) && (encodeType != 0)) {
                            // The loop runs only while a whole 512-byte block remains, so a
                            // shorter tail is never decrypted and is copied as-is below.
                            for (int i = blockCount - 1; i > 0 && body.remaining() >= 512; i--) {
                                int len;

                                if (body.remaining() >= 512) {
                                    len = 512;
                                } else {
                                    len = body.remaining();
                                }

                                // Sized up to a multiple of 16 because a NoPadding cipher only
                                // accepts whole AES blocks.
                                byte[] block = new byte[(len == 512) ? len : len + 16 - len % 16];
                                body.get(block, 0, len);

                                byte[] decryptedBlock = cipher.doFinal(block);
                                imageData[channelID].put(decryptedBlock, 0, len);
                            }
                        }
                        // Whatever follows the encrypted blocks is appended unchanged.
                        imageData[channelID].put(body);
                    } else {
                        // A payload shorter than 128 bytes is copied whole and data is left
                        // unfilled; otherwise its first 128 bytes go into data for the probe
                        // before the rest is appended.
                        if (body.remaining() < data.length) {
                            videoData = ByteBuffer.allocate(body.remaining());
                            body.get(videoData.array());
                            imageData[channelID].put(videoData);
                        } else {
                            body.get(data);
                            imageData[channelID].put(data);
                            imageData[channelID].put(body);
                        }
                    }

                    // The size probe runs only on the first segment of a frame whose frameCount is
                    // 0; the header's width and height are used unless the probe finds nonzero
                    // values.
                    if (frameCount == 0 && segmentNum == 0x01) {
                        if (encodeType == 0x01) {
                            byte[] frameHead = new byte[128];
                            byte[] startCode = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01};

                            System.arraycopy(data, 0, frameHead, 0, frameHead.length);
                            // Only when the payload begins with startCode is the next occurrence
                            // searched from offset 4; if it is found at 20, for example, the first
                            // 20 bytes are passed to parseHeader.
                            if (memcmp(frameHead, startCode, startCode.length) == 0) {
                                int position = findNextIndex(frameHead, startCode, 4);

                                if (position > 0) {
                                    int[] info = parseHeader(frameHead, position, encodeType);
                                    if (info[0] != 0 && info[1] != 0) {
                                        width = (short) info[0];
                                        height = (short) info[1];
                                    }
                                }
                            }
                            Log.d(getName(), "ch:" + channelID + " (frameCount == 0) && (segmentNum == 1) && (encodeType == 1) [" + frameHead[0] + "-" + frameHead[1] + "-" + frameHead[2] + "-" + frameHead[3] + "-" + frameHead[4] + "-" + frameHead[5] + "-" + frameHead[6] + "-" + frameHead[7] + "]");
                        } else {
                            // Other encode types probe the full 128 bytes with encode type 0 and
                            // are then reported as type 0.
                            int[] info = parseHeader(data, data.length, 0);
                            if(info[0] != 0 && info[1] != 0) {
                                width = (short) info[0];
                                height = (short) info[1];
                            }
                            Log.d(getName(), "ch:" + channelID + " (frameCount == 0) && (segmentNum == 1) && (encodeType == 0) " + width + "x" + height + " " + info[0] + "x" + info[1]);
                            encodeType = 0x00;
                        }

                        // For live frames, the decoder is paused before ChangeSize is posted, and
                        // the new values are stored so only the first frame with a new size
                        // triggers the message.
                        if (playbackFlag == 0) {
                            if ((widthChannel[channelID] != width) ||
                                    (hightChannel[channelID] != height) ||
                                    (encodeTypeChannel[channelID] != encodeType)) {
                                if (decoderChannels[channelID] != null) {
                                    decoderChannels[channelID].pause();
                                }
                                handler.obtainMessage(MessageType.ChangeSize.ordinal(), channelID, 0, new Size(width, height, encodeType)).sendToTarget();
                                widthChannel[channelID] = width;
                                hightChannel[channelID] = height;
                                encodeTypeChannel[channelID] = encodeType;
                            }
                        } else {
                            // Playback size changes are tracked only when playback pipes exist;
                            // with one shared decoder all four slots are updated, so a frame on
                            // another channel does not report the same change again.
                            if (playbackSinkChannels != null) {
                                if ((playbackWidthChannel[channelID] != width) ||
                                        (playbackHightChannel[channelID] != height) ||
                                        (playbackEncodeTypeChannel[channelID] != encodeType)) {
                                    if (playbackDecoderChannels[channelID] != null) {
                                        playbackDecoderChannels[channelID].pause();
                                    }
                                    handler.obtainMessage(MessageType.PlaybackChangeSize.ordinal(), channelID, 0, new Size(width, height, encodeType)).sendToTarget();
                                    if (playbackSinkChannels.get(0) == playbackSinkChannels.get(1)) {
                                        playbackWidthChannel[3] = width;
                                        playbackHightChannel[3] = height;
                                        playbackEncodeTypeChannel[3] = encodeType;
                                        playbackWidthChannel[2] = width;
                                        playbackHightChannel[2] = height;
                                        playbackEncodeTypeChannel[2] = encodeType;
                                        playbackWidthChannel[1] = width;
                                        playbackHightChannel[1] = height;
                                        playbackEncodeTypeChannel[1] = encodeType;
                                        playbackWidthChannel[0] = width;
                                        playbackHightChannel[0] = height;
                                        playbackEncodeTypeChannel[0] = encodeType;
                                    } else {
                                        playbackWidthChannel[channelID] = width;
                                        playbackHightChannel[channelID] = height;
                                        playbackEncodeTypeChannel[channelID] = encodeType;
                                    }
                                }
                            }
                        }
                    }

                    // The frame is complete when the segment number reaches the segment total;
                    // single-segment frames finish on the same call that started them.
                    if (segmentNum == segmentTotal) {
                        ((Buffer) imageData[channelID]).limit(frameLength);
                        ((Buffer) imageData[channelID]).rewind();
                        ((Buffer) frameLengthInt).clear();
                        // The int view writes the length big-endian at index 0 without moving the
                        // byte buffer's position, and rewind() then exposes all four bytes.
                        frameLengthInt.asIntBuffer().put(frameLength);
                        ((Buffer) frameLengthInt).rewind();

                        // arg2 carries the frame size, since the limit was just set to
                        // frameLength.
                        handler.obtainMessage(MessageType.AddByteCound.ordinal(), channelID, imageData[channelID].limit()).sendToTarget();

                        // Live frames go to the live pipe and playback frames to the playback
                        // pipe, which are dropped when no playback pipes are set; the length
                        // prefix is written first so the reader can split the stream into frames.
                        if (playbackFlag == 0) {
                            pipeData(sinkChannels.get((int)channelID), frameLengthInt);
                            pipeData(sinkChannels.get((int)channelID), imageData[channelID]);
                        } else {
                            if (playbackSinkChannels != null) {
                                pipeData(playbackSinkChannels.get((int) channelID), frameLengthInt);
                                pipeData(playbackSinkChannels.get((int) channelID), imageData[channelID]);
                            }
                        }
                        ((Buffer) imageData[channelID]).clear();
                        // Released so the next first segment allocates a buffer sized for its own
                        // frame.
                        imageData[channelID] = null;

                        // Recording state comes from type bit 0x20 of each completed frame; a
                        // message is posted only when that bit differs from the stored state for
                        // the channel.
                        if (remoteRecordSupport) {
                            if (recording[channelID]) {
                                if ((type & 0x20) == 0) {
                                    recording[channelID] = false;
                                    handler.obtainMessage(MessageType.ChannelIsNotRecording.ordinal(), channelID, 0).sendToTarget();
                                }
                            } else {
                                if ((type & 0x20) > 0) {
                                    recording[channelID] = true;
                                    handler.obtainMessage(MessageType.ChannelIsRecording.ordinal(), channelID, 0).sendToTarget();
                                }
                            }
                        }
                    }
                }
                break;

            case (short) 0x8017: // EMAIL_ACK
                parseSetEMail(body);
                break;

            case (short) 0x800F: // NOTIFICATION_RESULT
                // Java evaluates arguments left to right, so the body is read as a command byte, a
                // status byte and then a short.
                parseNotificationResult(body.get(), body.get(), body.getShort());
                break;

            case (short) 0x8013: // PLAYBACK_COMMAND_RETURN
                parsePlaybackCommand(body);
                break;

            case (short) 0x8012: // PLAYBACK_SET_FILE_RETURN
                parsePlaybackSetFile(body);
                break;

            case (short) 0x8011: // PLAYBACK_FILE_LIST_RETURN
                parsePlaybackFileList(body);
                break;

            case (short) 0x8010: // PLAYBACK_DIR_LIST_RETURN
                parsePlaybackDirectoryList(body);
                break;

            case 0x0014: // PLAYBACK_PLAY_FINISHED
                handler.sendEmptyMessage(MessageType.PlaybackPlayFinished.ordinal());
                break;

            case 0x0016: // DEVICE_IN_MENU_SETTING
                handler.sendEmptyMessage(MessageType.DeviceInMenuSetting.ordinal());
                break;

            case 0x001B: //PAIRING_RESULT
                parsePairingResult(body);
                break;

            case 0x0024: //PRODUCT_POWERON_EVENT
                handler.sendEmptyMessage(MessageType.DeviceRebootEvent.ordinal());
                break;

            //Remote Setting
            case (short) 0x8025: //GET_DEVICE_SYSTEM_INFO_RETURN
            {
                int Device_Version;
                int Camera_Version[] = new int[4];
                char Device_DID[] = new char[28];

                Bundle info = new Bundle();

                Device_Version = body.getInt();
                for(int i = 0; i < 4; i++) {
                    Camera_Version[i] = body.getInt();
                }
                for(int i = 0, len = body.remaining(); i < len; i++) {
                    Device_DID[i] = (char)body.get();
                }

                info.putInt("Device_Version", Device_Version);
                info.putIntArray("Camera_Version", Camera_Version);
                info.putCharArray("Device_DID", Device_DID);

                Message message = handler.obtainMessage(MessageType.GetDeviceSystemInfoReturn.ordinal());
                message.setData(info);
                message.sendToTarget();
                break;
            }

            case (short) 0x8023:
                break;

            case (short) 0x801F: //ENTER_SETTING_MODE_RETURN
            {
                int successCount;

                // The short is widened to int and sent as arg2; arg1 is always 0 in these replies.
                successCount = body.getShort();
                handler.obtainMessage(MessageType.EnterSettingModeResult.ordinal(), 0, successCount).sendToTarget();
                break;
            }

            case (short) 0x801E: //SET_REMOTE_SETTING_RETURN
                handler.sendEmptyMessage(MessageType.SetRemoteSettingResult.ordinal());
                break;

            case (short) 0x8022: //GET_DEVICE_DATATIME_RETURN
            {
                Bundle dataTime = new Bundle();
                Message message;

                // The fields are a 2-byte year followed by single signed bytes for month, day,
                // hour, minute and second.
                dataTime.putShort("year", body.getShort());
                dataTime.putByte("month", body.get());
                dataTime.putByte("day", body.get());
                dataTime.putByte("hour", body.get());
                dataTime.putByte("minute", body.get());
                dataTime.putByte("second", body.get());

                message = handler.obtainMessage(MessageType.GetDeviceDateTimeResult.ordinal());
                message.setData(dataTime);
                message.sendToTarget();
                break;
            }

            case (short) 0x8026: //PUSH_DEVICE_LIST
                parsePushSettingDeviceList(body);
                break;

            case (short) 0x8027: //REMOVE_PUSH_DEVICE_RETURN
            {
                int result;

                // Like the other single-result replies, the short goes into arg2 with arg1 set to
                // 0.
                result = body.getShort();
                handler.obtainMessage(MessageType.RemovePushSettingDeviceListResult.ordinal(), 0, result).sendToTarget();
                break;
            }

            case (short) 0x8021: //GET_DEVICE_RECORD_TYPE_RETURN
            {
                int remoteRecordTpe;

                remoteRecordTpe = body.getShort();
                handler.obtainMessage(MessageType.GetDeviceRecordTypeReturn.ordinal(), 0, remoteRecordTpe).sendToTarget();
                break;
            }

            case (short) 0x8029: //GET_RF_POWER_STATE_RETURN
            {
                int result;

                result = body.getShort();
                handler.obtainMessage(MessageType.GetRfPowerStateForRemoteSettingResult.ordinal(), 0, result).sendToTarget();
                break;
            }

            case (short) 0x802A: //SET_RF_POWER_STATE_RETURN
                parseSetRfPowerState(body);
                break;

            case (short) 0x801D: //GET_REMOTE_SETTING_RETURN
                parseGetRemoteSetting(body);
                break;

            case (short) 0x802B: //STORAGE_SUPPORT
                // Reuses the same storage handling as the optional flags in LOGIN_ACK.
                parseStorageSupport(body.getShort());
                break;

            case (short) 0x802C: //IMAGE_MASK_SUPPORT_RETURN
                parseImageMaskSupport(body);
                break;

            case (short) 0x802D: //GET_IMAGE_MASK_ON_RETURN
                parseGetImageMaskSetting(body);
                break;

            case (short) 0x802E: //SET_IMAGE_MASK_ON_RETURN
                parseSetImageMaskSetting(body);
                break;

            default:
                // Unknown commands are only logged; the body is discarded and the loop continues.
                Log.d(getName(), "Unknown command 0x" + Integer.toHexString(command));
            break;
        }
    }

    /**
     * Encrypts a username and password, each zero-padded to 64 bytes (four AES blocks), with the
     * session key and posts a 136-byte login packet; sessionKey must already be set, and a value
     * longer than 64 bytes in the platform charset makes put() throw.
     */
    private void sendLogin(String username, String password) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

        cipher.init(Cipher.ENCRYPT_MODE, sessionKey, new IvParameterSpec(iv));

        ByteBuffer u = ByteBuffer.allocate(64);
        u.put(username.getBytes());
        // array() returns all 64 bytes, the zero padding included, so the block size always fits
        // NoPadding.
        byte[] encryptUsername = cipher.doFinal(u.array());

        ByteBuffer p = ByteBuffer.allocate(64);
        p.put(password.getBytes());
        byte[] encryptedPassword = cipher.doFinal(p.array());
        // This cipher is a local object, so re-initialising it does not affect the
        // frame-decryption cipher held in the field.
        cipher.init(Cipher.DECRYPT_MODE, sessionKey, new IvParameterSpec(iv));

        ByteBuffer login = ByteBuffer.allocate(256).order(ByteOrder.BIG_ENDIAN);
        // After the command, this packet carries a data-mode byte and a source byte where other
        // packets carry a status short.
        login.putInt(0);                            // length
        login.putShort((short) 0x0003);             // command
        login.put((byte) 0);                        // data mode
        login.put((byte) 0x80);                     // source
        login.put(encryptUsername);                 // user name
        login.put(encryptedPassword);               // password
        login.putInt(0, login.position());          // fill body length
        ((Buffer) login).flip();

        handler.obtainMessage(MessageType.SendCommand.ordinal(), login).sendToTarget();
    }

    /**
     * Writes the buffer to one pipe, waiting on the shared selector for write readiness and
     * ignoring other ready sinks; it stops when the buffer is drained or running is cleared, and
     * returns the bytes written, with errors only logged.
     */
    private int pipeData(Pipe.SinkChannel sinkChannel, ByteBuffer imageData) {
        int length = 0;

        try {
            while (running && imageData.hasRemaining()) {
                if (pipeSelector.select() != 0) {
                    Set<SelectionKey> readyKeys = pipeSelector.selectedKeys();
                    for (Iterator<SelectionKey> iterator = readyKeys.iterator(); iterator.hasNext(); ) {
                        SelectionKey key = iterator.next();
                        if (key.isWritable()) {
                            // Several sinks may be ready at once; only the target is written, and
                            // the others' keys are removed and picked up again by the next select.
                            if (key.channel() == sinkChannel) {
                                length += sinkChannel.write(imageData);
                            }
                        }
                        iterator.remove();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return length;
    }

    /**
     * The command byte picks unregister, register or query, and the status byte picks the message
     * to post; combinations not listed post nothing, and phones is only used for register with
     * status 1.
     */
    private void parseNotificationResult(byte command, byte status, short phones){
        Bundle phonesData = new Bundle();
        Message message;

        switch(command){
            case 0:
                switch(status){
                    case 0:
                        handler.sendEmptyMessage(MessageType.UnregisterNotificationSuccess.ordinal());
                        break;
                    case 1:
                        handler.sendEmptyMessage(MessageType.UnregisterNotificationFail.ordinal());
                        break;
                }
                break;
            case 1:
                switch(status){
                    case 0:
                        handler.sendEmptyMessage(MessageType.RegisterNotificationSuccess.ordinal());
                        break;
                    case 1:
                        phonesData.putShort("Phones", phones);
                        message = handler.obtainMessage(MessageType.SetNotificationResult.ordinal());
                        message.setData(phonesData);
                        message.sendToTarget();
                        break;
                    case 2:
                        handler.sendEmptyMessage(MessageType.RegisterNotificationFailStorageErr.ordinal());
                        break;
                    case 3:
                        handler.sendEmptyMessage(MessageType.RegisterNotificationSuccessButDeviceTurnedOff.ordinal());
                        break;
                }
                break;
            case 2:
                switch(status){
                    case 0:
                        handler.sendEmptyMessage(MessageType.QueryNotificationSettingSuccess.ordinal());
                        break;
                    case 1:
                        handler.sendEmptyMessage(MessageType.QuertNotificationSettingDeviceDeleted.ordinal());
                        break;
                    case 2:
                        handler.sendEmptyMessage(MessageType.QueryNotificationSettingSuccessButDeviceTurnedOff.ordinal());
                        break;
                    case 3:
                        handler.sendEmptyMessage(MessageType.QuertNotificationSettingDeviceDeletedAndTirnedOff.ordinal());
                        break;
                }

        }
    }

    /**
     * Collects directory dates for one channel over several replies; when the device flags more
     * data, it asks for the next part with command 0x10; on the last reply it sorts, posts the
     * list and drops the entry so a later query starts empty.
     */
    private void parsePlaybackDirectoryList(ByteBuffer body) {
        short channel = body.getShort();
        short dataCount = body.getShort();
        short end = body.getShort();
        short year;
        short month;
        short day;
        ArrayList<String> dirList;

        if (playbackDataListMap.containsKey((int)channel)) {
            dirList = playbackDataListMap.get((int) channel);
        } else {
            Log.d(getName(), "create new dir list");
            dirList = new ArrayList<String>();
            playbackDataListMap.put((int)channel, dirList);
        }

        for(int i = 0; i < dataCount; ++i) {
            year = body.getShort();
            month = body.get();
            day = body.get();
            // Zero-padded fields make string order match numeric order; for example, a year of 987
            // becomes 0987 and still sorts before 1000.
            String dateString = String.format("%04d %02d %02d", year, month, day);
            dirList.add(dateString);
        }

        if (end == 0) {
            Collections.sort(dirList);
            Bundle bundle = new Bundle();
            bundle.putInt("Channel", channel);
            bundle.putStringArrayList("DateList", dirList);

            Message message = handler.obtainMessage(MessageType.PlaybackDateList.ordinal());
            message.setData(bundle);
            message.sendToTarget();
            playbackDataListMap.remove((int)channel);
        } else {
            // The request is 14 bytes: the 8-byte header plus storage, channel and a continuation
            // value of 1, each two bytes; flip() trims the 64-byte buffer to that size.
            ByteBuffer index = ByteBuffer.allocate(64).order(ByteOrder.BIG_ENDIAN);
            index.putInt(14);
            index.putShort((short) 0x10);
            index.putShort((short) 0x0);
            index.putShort(playbackStorage);
            index.putShort(channel);
            index.putShort((short)1);
            ((Buffer) index).flip();

            handler.obtainMessage(MessageType.SendCommand.ordinal(), index).sendToTarget();
        }
    }

    /**
     * Works like the directory list but per day: the key year*10000 + month*100 + day turns year
     * 12, month 3, day 4 into 120304, times accumulate under it until the last reply, and the
     * sorted list is posted with its date.
     */
    private void parsePlaybackFileList(ByteBuffer body) {
        short channel = body.getShort();
        short year = body.getShort();
        short month = body.get();
        short day = body.get();
        int daySum = year * 10000 + month * 100 + day;
        short fileCount = body.getShort();
        short end = body.getShort();
        short hour;
        short minute;
        short second;
        short eventFlag;
        ArrayList<String> dirList;

        if (playbackTimeListMap.containsKey(daySum)) {
            dirList = playbackTimeListMap.get(daySum);
        } else {
            dirList = new ArrayList<String>();
            playbackTimeListMap.put(daySum, dirList);
        }

        for(int i = 0; i < fileCount; ++i) {
            hour = body.get();
            minute = body.get();
            second = body.get();
            eventFlag = body.get();
            String dateString;
            // A label is appended only when a classify map is set and holds an entry for this
            // event flag.
            if ((playbackClassifyMap != null) &&
                (playbackClassifyMap.get((int)eventFlag) != null)) {
                dateString = String.format("%02d:%02d:%02d %s", hour, minute, second,
                        playbackClassifyMap.get((int)eventFlag));
            } else {
                dateString = String.format("%02d:%02d:%02d", hour, minute, second);
            }
            dirList.add(dateString);
        }

        if (end == 0) {
            Collections.sort(dirList);
            Bundle bundle = new Bundle();
            bundle.putInt("Channel", channel);
            bundle.putInt("Year", year);
            bundle.putShort("Month", month);
            bundle.putShort("Day", day);
            bundle.putStringArrayList("TimeList", dirList);

            Message message = handler.obtainMessage(MessageType.PlaybackTimeList.ordinal());
            message.setData(bundle);
            message.sendToTarget();
            playbackTimeListMap.remove(daySum);
        } else {
            // The request is 18 bytes: the 8-byte header, storage, channel and year as shorts,
            // month and day as bytes, and a continuation value of 1.
            ByteBuffer index = ByteBuffer.allocate(64).order(ByteOrder.BIG_ENDIAN);
            index.putInt(18);
            index.putShort((short) 0x11);
            index.putShort((short) 0x0);
            index.putShort(playbackStorage);
            index.putShort(channel);
            index.putShort(year);
            index.put((byte)month);
            index.put((byte)day);
            index.putShort((short)1);
            ((Buffer) index).flip();

            handler.obtainMessage(MessageType.SendCommand.ordinal(), index).sendToTarget();
        }
    }

    /**
     * Reports whether the requested playback file was opened; on success the bundle echoes its
     * channel and time, and a storage name is added only for storage codes 1 and 2.
     */
    private void parsePlaybackSetFile(ByteBuffer body) {
        short storage = body.getShort();
        short channel = body.getShort();
        short year = body.getShort();
        short month = body.get();
        short day = body.get();
        short hour = body.get();
        short minute = body.get();
        short second = body.get();
        // Skips one byte between the second and the result field.
        body.get();
        short result = body.getShort();
        // Also used for any failure code other than 1 to 3.
        MessageType reason = MessageType.PlaybackSetFileFailNoFile;

        if (result == 0) {
            Bundle bundle = new Bundle();
            switch (storage) {
                case 1:
                    bundle.putString("Storage", "USB Device");
                    break;
                case 2:
                    bundle.putString("Storage", "SD Card");
                    break;
                case 4:
                    break;
                default:
                    break;
            }
            bundle.putInt("Channel", channel);
            bundle.putInt("Year", year);
            bundle.putShort("Month", month);
            bundle.putShort("Day", day);
            bundle.putShort("Hour", hour);
            bundle.putShort("Minute", minute);
            bundle.putShort("Second", second);

            Message message = handler.obtainMessage(MessageType.PlaybackSetFileOK.ordinal());
            message.setData(bundle);
            message.sendToTarget();
        } else {
            switch(result) {
                case 0x01:
                    reason = MessageType.PlaybackSetFileFailNoFile;
                    break;
                case 0x02:
                    reason = MessageType.PlaybackSetFileFailFileRecording;
                    break;
                case 0x03:
                    reason = MessageType.PlaybackSetFileFailFileCrash;
                    break;
                default:
                    break;
            }
            handler.obtainMessage(MessageType.PlaybackSetFileFail.ordinal(), reason).sendToTarget();
        }
    }

    /**
     * Two optional trailing bytes are consumed but not used; only the result decides between OK
     * and Fail.
     */
    private void parsePlaybackCommand(ByteBuffer body) {
        short result = body.getShort();

        if (body.hasRemaining()) {
            body.get();
            body.get();
        }

        if (result == 0) {
            handler.sendEmptyMessage(MessageType.PlaybackCommandOK.ordinal());
        } else {
            handler.sendEmptyMessage(MessageType.PlaybackCommandFail.ordinal());
        }
    }

    /**
     * The command short selects query (0), add (1) or remove (2) and the status short the outcome;
     * other combinations post nothing.
     */
    private void parseSetEMail(ByteBuffer body) {
        short command = body.getShort();
        short status = body.getShort();

        switch (command) {
            case 0x01:
                switch (status) {
                    case 0x00:
                        handler.sendEmptyMessage(MessageType.EMailAddOk.ordinal());
                        break;
                    case 0x01:
                        handler.sendEmptyMessage(MessageType.EMailAddFailTooMany.ordinal());
                        break;
                    default:
                        break;
                }
                break;
            case 0x02:
                switch (status) {
                    case 0x00:
                        handler.sendEmptyMessage(MessageType.EMailRemoveOK.ordinal());
                        break;
                    case 0x01:
                        handler.sendEmptyMessage(MessageType.EMailRemoveFailRemovedBefore.ordinal());
                        break;
                    default:
                        break;
                }
                break;
            case 0x00:
                switch (status) {
                    case 0x00:
                        handler.sendEmptyMessage(MessageType.EMailInRX.ordinal());
                        break;
                    case 0x01:
                        handler.sendEmptyMessage(MessageType.EMailNotInRX.ordinal());
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * When trailing flags are present they update the storage list exactly as parseStorageSupport
     * does, and then the device code decides which format result is posted.
     */
    private void parseFormatResult(ByteBuffer body) {
        short device = body.getShort();
        short result = body.getShort();
        short flags = 0;

        if (body.hasRemaining()) {
            flags = body.getShort();

            handler.sendEmptyMessage(MessageType.StorageClear.ordinal());

            if ((flags & 0x0078) != 0) {
                if ((flags & 0x0002) != 0) {
                    handler.sendEmptyMessage((MessageType.StorageIsSDCard.ordinal()));
                }
                if ((flags & 0x0001) != 0) {
                    handler.sendEmptyMessage((MessageType.StorageIsUSBDevice.ordinal()));
                }
                if ((flags & 0x0008) != 0) {
                    handler.obtainMessage(MessageType.StorageIsUSBDeviceOtherPartitions.ordinal(), new Integer(2)).sendToTarget();
                }
                if ((flags & 0x0010) != 0) {
                    handler.obtainMessage(MessageType.StorageIsUSBDeviceOtherPartitions.ordinal(), new Integer(3)).sendToTarget();
                }
                if ((flags & 0x0020) != 0) {
                    handler.obtainMessage(MessageType.StorageIsUSBDeviceOtherPartitions.ordinal(), new Integer(4)).sendToTarget();
                }
                if ((flags & 0x0040) != 0) {
                    handler.obtainMessage(MessageType.StorageIsUSBDeviceOtherPartitions.ordinal(), new Integer(5)).sendToTarget();
                }
            } else {
                if ((flags & 0x0001) != 0) {
                    handler.sendEmptyMessage((MessageType.StorageIsUSBDevice.ordinal()));
                }
                if ((flags & 0x0002) != 0) {
                    handler.sendEmptyMessage((MessageType.StorageIsSDCard.ordinal()));
                }
            }

            handler.sendEmptyMessage((MessageType.StorageSetDone.ordinal()));
            playbackStorage = flags;
        }

        // Codes 1 and 0x0008 through 0x0080 all report a USB format result, and 2 an SD card
        // result; other codes post nothing.
        switch (device) {
            case 1:
            case 0x0008:
            case 0x0010:
            case 0x0020:
            case 0x0040:
            case 0x0080:
                if (result != 0)
                    handler.sendEmptyMessage(MessageType.FormatStorageUSBFail.ordinal());
                else
                    handler.sendEmptyMessage(MessageType.FormatStorageUSBSuccess.ordinal());
               break;
            case 2:
                if (result != 0)
                    handler.sendEmptyMessage(MessageType.FormatStorageSDCardFail.ordinal());
                else
                    handler.sendEmptyMessage(MessageType.FormatStorageSDCardSuccess.ordinal());
                break;
            default:
                break;
        }

    }

    /**
     * Older replies carry only device and schedule; when fewer than four bytes remain, step and
     * total are reported as 0.
     */
    private void parseFormatSchedule(ByteBuffer body) {
        short device;
        short schedule;
        short step;
        short totalSchedule;

        Bundle bundle = new Bundle();
        Message message;

        device = body.getShort();
        schedule = body.getShort();
        if (body.remaining() >= 2 * Short.BYTES) {
            step = body.getShort();
            totalSchedule = body.getShort();
        } else {
            step = 0;
            totalSchedule = 0;
        }

        bundle.putShort("Format Schedule", schedule);
        bundle.putShort("Format Step", step);
        bundle.putShort("Format Total Step", totalSchedule);

        message = handler.obtainMessage(MessageType.FormatStorageSchedule.ordinal());
        message.setData(bundle);
        message.arg1 = 0;
        // The schedule value is also put in arg2 so a receiver can read it without the bundle.
        message.arg2 = schedule;
        message.sendToTarget();
    }

    private void parsePairingReturn(ByteBuffer body)  {
        short channel = body.getShort();
        short point = body.getShort();

        // Both shorts are passed straight through as arg1 and arg2.
        handler.obtainMessage(MessageType.PairingChannelReturn.ordinal(), channel, point).sendToTarget();
    }

    private void parsePairingResult(ByteBuffer body) {
        short channel = body.getShort();
        short result = body.getShort();
        int deviceID = body.getInt();

        if (result == 0) {
            // On success arg2 carries the device ID; on failure it is 0.
            handler.obtainMessage(MessageType.PairingChannelResultSuccess.ordinal(), channel, deviceID).sendToTarget();
        } else {
            handler.obtainMessage(MessageType.PairingChannelResultFail.ordinal(), channel, 0).sendToTarget();
        }
    }

    /**
     * Reads a support byte, a status byte and a fixed-size settings block; the support byte sets
     * motion-area format and resolution support, unknown values leave them unchanged, and the
     * block is stored only when the status is 0.
     */
    private void parseGetRemoteSetting(ByteBuffer body) {
        byte settingSupport;
        byte returnStatus;
        byte data[] = new byte[RemoteSetting.SETTING_SIZE];

        settingSupport = body.get();
        returnStatus = body.get();
        body.get(data);

        switch (settingSupport) {
            case 0:
                _remoteSetting.setMotionAreaFormat(RemoteSetting.MotionAreaFormat.Format_3x3);
                _remoteSetting.setResolutionSupport(RemoteSetting.CameraResolutionSupport.VGA_CIF);
                break;
            case 1:
                _remoteSetting.setMotionAreaFormat(RemoteSetting.MotionAreaFormat.Format_6x8);
                _remoteSetting.setResolutionSupport(RemoteSetting.CameraResolutionSupport.FHD_HD_VGA);
                break;
            case 2:
                _remoteSetting.setMotionAreaFormat(RemoteSetting.MotionAreaFormat.Format_6x8);
                _remoteSetting.setResolutionSupport(RemoteSetting.CameraResolutionSupport.HD_VGA);
                break;
            default:
                break;
        }

        switch (returnStatus) {
            case 0:
                _remoteSetting.setBinarySetting(ByteBuffer.wrap(data));
                handler.sendEmptyMessage(MessageType.GetRemoteSettingSuccess.ordinal());
                break;
            case 1:
                handler.sendEmptyMessage(MessageType.GetRemoteSettingFail.ordinal());
                break;
        }
    }

    /**
     * Each entry is a 2-byte index followed by a 12-byte name; the LinkedHashMap keeps wire order,
     * and a repeated index replaces the earlier name.
     */
    private void parsePushSettingDeviceList(ByteBuffer body) {
        short numberOfDevice = body.getShort();

        LinkedHashMap<Integer, String> deviceList = new LinkedHashMap<Integer, String>();
        for (int i = 0; i < numberOfDevice; i ++) {
            short index;
            byte [] _name;
            String name;

            index = body.getShort();
            _name = new byte[12];
            body.get(_name);

            for (int j=0;j<_name.length;j++) {
                // Bytes that are not ASCII letters or digits are set to zero, so they remain in
                // the string as NUL characters rather than being removed.
                if ((((_name[j] >= '0') && (_name[j] <= '9')) || ((_name[j] >= 'a') && (_name[j] <= 'z')) || ((_name[j] >= 'A') && (_name[j] <= 'Z'))) == false) {
                    _name[j] = 0;
                }
            }
            name = new String(_name);

            deviceList.put((int)index, name);
        }

        RemotePushSetting setting = new RemotePushSetting(deviceList);

        handler.obtainMessage(MessageType.GetPushSettingDeviceListReturn.ordinal(), setting).sendToTarget();
    }

    /**
     * The capability's ordinal becomes the message's what field, and the flag goes into the bundle
     * under the key "Capability".
     */
    private void setCapability(int capability, boolean flag) {
        Bundle data = new Bundle();
        Message message;

        data.putBoolean("Capability", flag);
        message = handler.obtainMessage(capability);
        message.setData(data);
        message.sendToTarget();
    }

    /**
     * Reads eight capability bytes but only tests bits of the first two; the six flags from byte 0
     * are posted whether set or not, while multi-partition USB and image mask are posted only when
     * set.
     */
    private void parseCapabilities(ByteBuffer body) {
        byte[] capabilities = new byte[8];
        boolean flag;

        body.get(capabilities);

        flag = (capabilities[0] & 0x80) > 0;
        setCapability(MessageType.CapabilityPush.ordinal(), flag);

        flag = (capabilities[0] & 0x40) > 0;
        setCapability(MessageType.CapabilityRemotePlayback.ordinal(), flag);

        flag = (capabilities[0] & 0x20) > 0;
        // Stored as well as reported, because the frame parser consults it before tracking
        // recording state.
        remoteRecordSupport = flag;
        setCapability(MessageType.CapabilityRemoteRecordControl.ordinal(), flag);

        flag = (capabilities[0] & 0x10) > 0;
        setCapability(MessageType.CapabilityEMailSet.ordinal(), flag);

        flag = (capabilities[0] & 0x08) > 0;
        setCapability(MessageType.CapabilityRemoteSetting.ordinal(), flag);

        flag = (capabilities[0] & 0x04) > 0;
        setCapability(MessageType.CapabilityRemotePushSetting.ordinal(), flag);
        flag = (capabilities[0] & 0x02) > 0;

        if (flag) {
            setCapability(MessageType.CapabilityMultiPartitionsUSB.ordinal(), flag);
        }
        flag = (capabilities[1] & 0x40) > 0;

        if (flag) {
            setCapability(MessageType.CapabilityImageMask.ordinal(), flag);
        }
    }

    /**
     * Reads a fixed device info record and reports only the channel map; for example, a map of
     * 0b0101 sets bits 0 and 8 and gives 0x101 in arg2.
     */
    private void parseDeviceInfo(ByteBuffer body) {
        short sourceID;
        short mediaID;
        short serviceID;
        short productID;
        byte deviceID[] = new byte[16];
        short mcuVersion;
        short nslVersion;
        short encodeVersion;
        short channelActiveMap;

        int channelActiveStatus = 0;

        sourceID = body.getShort();
        mediaID = body.getShort();
        serviceID = body.getShort();
        productID = body.getShort();
        body.get(deviceID);
        mcuVersion = body.getShort();
        nslVersion = body.getShort();
        encodeVersion = body.getShort();
        channelActiveMap = body.getShort();

        // one bit per channel, spread out to every fourth bit
        for (int i = 0; i < 4; i++) {
            if((channelActiveMap & (1 << i)) != 0){
                channelActiveStatus = channelActiveStatus | (1 << (i * 4));
            }
        }

        handler.obtainMessage(MessageType.GetDeviceInfoChannelActiveMapResult.ordinal(), 0, channelActiveStatus).sendToTarget();
    }

    /**
     * Each language entry is two shorts; the first is skipped and the second stored, so the array
     * holds one value per language.
     */
    private void parseLanguageList(ByteBuffer body) {
        short languageNumber;
        Bundle bundle = new Bundle();
        Message message;

        languageNumber = body.getShort();
        short[] language_list = new short[languageNumber];
        for(int i = 0; i < languageNumber; i++){
            body.getShort();
            language_list[i] = body.getShort();
        }

        bundle.putShortArray("Language_List", language_list);
        message = handler.obtainMessage(MessageType.GetLanguageListForRemoteSettingResult.ordinal());
        message.setData(bundle);
        message.sendToTarget();
    }

    /**
     * Both shorts go into the bundle unchanged.
     */
    private void parseSetRfPowerState(ByteBuffer body) {
        short rf_power_state;
        short result;
        Bundle bundle;
        Message message;

        rf_power_state = body.getShort();
        result = body.getShort();
        bundle = new Bundle();
        bundle.putShort("RF Power State", rf_power_state);
        bundle.putShort("RF Power Set Result", result);
        message = handler.obtainMessage(MessageType.SetRfPowerStateForRemoteSettingResult.ordinal());
        message.setData(bundle);
        message.sendToTarget();
    }

    /**
     * Resets the storage list, reports the storage kinds from the flags and stores the flags for
     * later playback requests; when any of bits 0x08 to 0x40 is set, SD card is reported before
     * USB and partitions 2 to 5 follow, otherwise USB comes before SD card.
     */
    private void parseStorageSupport(short flags){
        handler.sendEmptyMessage(MessageType.StorageClear.ordinal());

        if ((flags & 0x0078) != 0) {
            if ((flags & 0x0002) != 0) {
                handler.sendEmptyMessage((MessageType.StorageIsSDCard.ordinal()));
            }
            if ((flags & 0x0001) != 0) {
                handler.sendEmptyMessage((MessageType.StorageIsUSBDevice.ordinal()));
            }
            if ((flags & 0x0008) != 0) {
                handler.obtainMessage(MessageType.StorageIsUSBDeviceOtherPartitions.ordinal(), new Integer(2)).sendToTarget();
            }
            if ((flags & 0x0010) != 0) {
                handler.obtainMessage(MessageType.StorageIsUSBDeviceOtherPartitions.ordinal(), new Integer(3)).sendToTarget();
            }
            if ((flags & 0x0020) != 0) {
                handler.obtainMessage(MessageType.StorageIsUSBDeviceOtherPartitions.ordinal(), new Integer(4)).sendToTarget();
            }
            if ((flags & 0x0040) != 0) {
                handler.obtainMessage(MessageType.StorageIsUSBDeviceOtherPartitions.ordinal(), new Integer(5)).sendToTarget();
            }
        } else{
            if ((flags & 0x0001) != 0) {
                handler.sendEmptyMessage((MessageType.StorageIsUSBDevice.ordinal()));
            }
            if ((flags & 0x0002) != 0) {
                handler.sendEmptyMessage((MessageType.StorageIsSDCard.ordinal()));
            }
        }

        handler.sendEmptyMessage((MessageType.StorageSetDone.ordinal()));
        playbackStorage = flags;
    }

    /**
     * Bit i of the map becomes element i of a four-element array, so 0x09 marks channels 0 and 3.
     */
    public void parseImageMaskSupport(ByteBuffer body){
        short channelMap = body.getShort();
        boolean[] imageMaskSupport_Channel = new boolean[4];

        for(int i=0;i<4;i++){
            if((channelMap & (1 << i)) != 0){
                imageMaskSupport_Channel[i] = true;
            } else{
                imageMaskSupport_Channel[i] = false;
            }
        }
        handler.obtainMessage(MessageType.GetImageMaskSupportResult.ordinal(), imageMaskSupport_Channel).sendToTarget();
    }

    /**
     * The header fields come as channel, count, hidden type, coordinates, height and width; each
     * entry is six shorts, of which only the last four, the rectangle edges, are kept.
     */
    public void parseGetImageMaskSetting(ByteBuffer body){
        short channelID;
        short enableSetting;
        short imageCoordinates;
        short hiddenType;
        short frameHeight;
        short frameWidth;
        ImageMask mImageMask;

        channelID = body.getShort();
        enableSetting = body.getShort();
        hiddenType = body.getShort();
        imageCoordinates = body.getShort();
        frameHeight = body.getShort();
        frameWidth = body.getShort();

        mImageMask = new ImageMask(frameHeight, frameWidth, hiddenType);
        mImageMask.setChannel(channelID);

        for(int i=0;i<enableSetting;i++){
            short maskChannelID;
            short maskEnableStatus;
            short maskArealeft;
            short maskAreaTop;
            short maskAreaRight;
            short maskAreaBottom;

            maskChannelID = body.getShort();
            maskEnableStatus = body.getShort();
            maskArealeft = body.getShort();
            maskAreaTop = body.getShort();
            maskAreaRight = body.getShort();
            maskAreaBottom = body.getShort();

            mImageMask.addNewSetting(mImageMask.new ImageMaskSetting(maskArealeft, maskAreaTop, maskAreaRight, maskAreaBottom));
        }

        handler.obtainMessage(MessageType.GetImageMaskResult.ordinal(), mImageMask).sendToTarget();
    }

    /**
     * Like the get reply but with a 4-byte reserved field in place of hidden type and coordinates,
     * and no hidden type passed to ImageMask.
     */
    public void parseSetImageMaskSetting(ByteBuffer body){
        short channelID;
        short enableSetting;
        int reserved;
        short frameHeight;
        short frameWidth;
        ImageMask mImageMask;

        channelID = body.getShort();
        enableSetting = body.getShort();
        reserved = body.getInt();
        frameHeight = body.getShort();
        frameWidth = body.getShort();

        mImageMask = new ImageMask(frameHeight, frameWidth);
        mImageMask.setChannel(channelID);

        for(int i=0;i<enableSetting;i++){
            short maskChannelID;
            short maskEnableStatus;
            short maskArealeft;
            short maskAreaTop;
            short maskAreaRight;
            short maskAreaBottom;

            maskChannelID = body.getShort();
            maskEnableStatus = body.getShort();
            maskArealeft = body.getShort();
            maskAreaTop = body.getShort();
            maskAreaRight = body.getShort();
            maskAreaBottom = body.getShort();

            mImageMask.addNewSetting(mImageMask.new ImageMaskSetting(maskArealeft, maskAreaTop, maskAreaRight, maskAreaBottom));
        }

        handler.obtainMessage(MessageType.SetImageMaskResult.ordinal(), mImageMask).sendToTarget();
    }

    // compares bytes as unsigned values
    public static int memcmp(byte ar1[], byte ar2[], final int size) {
        int i = 0;
        while (i < size) {
            if (ar1[i] != ar2[i]) {
                // Bytes of the same sign compare correctly by subtraction; for example, 0xFF (-1)
                // minus 0x80 (-128) gives 127, and a negative byte against a non-negative one is
                // the larger unsigned value.
                if (ar1[i] >= 0 && ar2[i] >= 0 || ar1[i] < 0 && ar2[i] < 0) {
                    return ar1[i] - ar2[i];
                } else if (ar1[i] < 0 && ar2[i] >= 0) {
                    return 1;
                } else if (ar2[i] < 0 && ar1[i] >= 0) {
                    return -1;
                }
            }
            i++;
        }
        return 0;
    }

    /**
     * Returns the first position at or after offset where key matches completely, or -1 when none
     * fits before the end; for example, a second start code at 20 returns 20.
     */
    public static int findNextIndex(byte[] data, byte[] key, int offset) {
        for (; offset < data.length && offset + key.length <= data.length; offset++) {
            int j = 0;
            while (j < key.length && data[offset + j] == key[j]) {
                j++;
            }
            if (j == key.length) {
                return offset;
            }
        }
        return -1;
    }

    /**
     * Clears running, wakes both selectors so a blocked select() returns, stops the heartbeat and
     * then waits for run() to finish; called from this thread itself, join() would wait forever.
     */
    @Override
    public void interrupt() {
        try {
            running = false;

            if (socketSelector != null) {
                socketSelector.wakeup();
            }
            if (pipeSelector != null) {
                pipeSelector.wakeup();
            }
            if (heartbeat != null) {
                heartbeat.interrupt();
                heartbeat = null;
            }

            this.join();
        }  catch (Exception e) {
           e.printStackTrace();
        }

        super.interrupt();
    }
}

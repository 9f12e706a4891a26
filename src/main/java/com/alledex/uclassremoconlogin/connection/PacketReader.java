/*
 * Reads one framed packet at a time from a stream and turns it into a listener callback plus a
 * RESULT code. Each frame is a 4-byte little-endian header that must pass isValidHeader, then a
 * 4-byte length that counts itself, then the payload, which is read into a reusable buffer. A
 * payload whose first byte is 0x01 holds a skipped UTF-16 block, then a length-prefixed RC4
 * ciphertext that decrypts to a command such as "[UR00002]a,b,…". dispatchCommand selects on the
 * 9-char tag, splits the comma-separated fields, and passes them to the PacketListener, whose
 * getCurrentState decides the follow-up to a login answer. Callers loop on readPacket until it
 * reports failure.
 */
package com.alledex.uclassremoconlogin.connection;

import java.io.IOException;
import java.io.InputStream;

public class PacketReader {

    /**
     * Codes returned by readPacket; RESULT_FAILED ends TcpConnection's read loop.
     */
    public static final int RESULT_FAILED = -1;
    public static final int RESULT_NONE = 0;
    public static final int RESULT_LOGIN_OK = 1;
    public static final int RESULT_LOGIN_ANSWER = 2;
    public static final int RESULT_SERVER_PUSH = 3;
    public static final int RESULT_DEVICE_INFO = 4;
    public static final int RESULT_SESSION_INFO = 5;
    public static final int RESULT_UDP_INFO_ASKED = 6;

    /**
     * Receives every parsed field; it is set once in the constructor.
     */
    PacketListener listener;
    /**
     * Always equals buffer.length; the buffer only grows, except through clearBuffer.
     */
    private int bufferCapacity = INITIAL_BUFFER_SIZE;
    private byte[] buffer = new byte[INITIAL_BUFFER_SIZE];
    private static final int INITIAL_BUFFER_SIZE = 256;
    /**
     * Length of a bracketed tag such as "[UR00001]"; fields start at this index.
     */
    private static final int PREFIX_LENGTH = 9;
    public static final int CODE_102 = 102;
    public static final int CODE_103 = 103;
    public static final int CODE_104 = 104;


    /*******************************************
     *                  CONSTRUCT               *
     ******************************************/
    public PacketReader(PacketListener listener) {
        // The listener is used on every dispatched command, so it must be non-null.
        this.listener = listener;
    }

    /*******************************************
     *                  UTILITY                 *
     ******************************************/
    private void ensureCapacity(int needed) {
        // Rounds up to a multiple of 256: a request for 300 bytes gives (555 / 256) * 256 = 512.
        // Old contents are dropped, which is harmless because each payload is read in full after
        // this call.
        if (needed > bufferCapacity) {
            buffer = null;
            bufferCapacity = ((needed + 255) / 256) * 256;
            buffer = new byte[bufferCapacity];
        }
    }
    /**
     * Capacity 0 makes the next ensureCapacity reallocate, because every payload length reaching
     * it is at least 1.
     */
    public void clearBuffer() {
        this.buffer = null;
        this.bufferCapacity = 0;
    }
    /**
     * Keeps only the top byte and rebuilds the three lower bytes from its upper bits plus 160. For
     * a top byte of 0 the only valid header is 0x00A0A0A0, which arrives on the wire as A0 A0 A0
     * 00.
     */
    private boolean isValidHeader(int header) {
        int n = ~0xFFFFFF & header;

        return (header == (((((((((n >>> 24) << 8) + ((n >>> 28) + 160)) << 8) + ((n >>> 30) + 160)) << 8) + ((n >>> 29) + 160)))));
    }

    /**
     * Consumes exactly one frame per call, so the stream stays aligned for the next call even when
     * the frame is ignored.
     */
    public int readPacket(InputStream input) throws IOException {

        if (input == null) {
            return RESULT_FAILED;
        }

        // check header
        int header = readInt(input);
        if (!isValidHeader(header)) {
            return RESULT_FAILED;
        }

        // block length includes the 4 length bytes
        int blockLength = readInt(input);
        // A length of 4 or less leaves no payload byte to read.
        if (blockLength <= 4) {
            return RESULT_FAILED;
        }

        // Example: a block length of 20 means 16 payload bytes follow.
        int payloadLength = blockLength - 4;
        ensureCapacity(payloadLength);

        // read packet payload
        if (readFully(input, buffer, 0, payloadLength) < 0) {
            return RESULT_FAILED;
        }

        byte[] data = this.buffer;
        // Frames of other types are fully consumed but produce no callback.
        if (data[0] != 0x01) {
            return RESULT_NONE;
        }

        return readCommand(data, 1);
    }

    /**
     * Loops because InputStream.read may return fewer bytes than requested; returns -1 on end of
     * stream or on a zero-byte read.
     */
    private int readFully(InputStream stream, byte[] buffer, int offset, int count) throws IOException {

        int read = 0;

        while (count > 0) {
            int bytesRead = stream.read(buffer,offset + read, count);
            if (bytesRead <= 0) {
                return -1;
            }

            read += bytesRead;
            count -= bytesRead;
        }

        return read;
    }

    /**
     * Each read() yields 0 to 255, assembled little-endian: bytes 14 00 00 00 give 20.
     */
    private int readInt(InputStream stream) throws IOException {
        return stream.read()
                + (stream.read() << 8)
                + (stream.read() << 16)
                + (stream.read() << 24);
    }

    /**
     * The masks undo Java's signed bytes: without them 0x80 would contribute -128 instead of 128.
     */
    private int readIntLittleEndian(byte[] data, int offset) {

        return (data[offset] & 0xFF)
                + ((data[offset + 1] & 0xFF) << 8)
                + ((data[offset + 2] & 0xFF) << 16) + ((data[offset + 3] & 0xFF) << 24);
    }

    // Commands are a 9-character tag followed by comma-separated fields.
    private int dispatchCommand(String command) {

        // Each field is taken up to the next comma, and pos moves past the field plus its comma;
        // this assumes substringUntil returns exactly the text between pos and that comma.
        if (command.startsWith("[UR00001]")) {
            int pos = PREFIX_LENGTH;

            String result = StringBytes.substringUntil(command, pos, ',');
            pos += result.length() + 1;
            String unk1 = StringBytes.substringUntil(command, pos, ',');
            pos += unk1.length() + 1;
            String unk2 = StringBytes.substringUntil(command, pos, ',');
            pos += unk2.length() + 1;
            String unk3 = StringBytes.substringUntil(command, pos, ',');
            pos += unk3.length() + 1;
            String unk4 = StringBytes.substringUntil(command, pos, ',');
            pos += unk4.length() + 1;
            String unk5 = StringBytes.substringUntil(command, pos, ',');

            // A false return from the listener turns the login result into a failure that ends the
            // read loop.
            if (listener.onCommandResult(result, unk1, unk2, unk3, unk4, unk5)) {
                return PacketReader.RESULT_LOGIN_OK;
            }
            return RESULT_FAILED;

        } else if (command.startsWith("[UR00002]")) {
            int pos = PREFIX_LENGTH;
            String primaryHost = StringBytes.substringUntil(command, pos, ',');
            pos += primaryHost.length() + 1;
            String primaryPort = StringBytes.substringUntil(command, pos, ',');
            pos += primaryPort.length() + 1;
            String secondaryHost = StringBytes.substringUntil(command, pos, ',');
            pos += secondaryHost.length() + 1;
            String secondaryPort = StringBytes.substringUntil(command, pos, ',');
            pos += secondaryPort.length() + 1;
            String udpHost = StringBytes.substringUntil(command, pos, ',');
            pos += udpHost.length() + 1;
            String udpPort = StringBytes.substringUntil(command, pos, ',');
            pos += udpPort.length() + 1;
            String mode = StringBytes.substringUntil(command, pos, ',');
            pos += mode.length() + 1;

            // The fields are stored by the listener before the trailing check below, so they are
            // kept even when the frame is then rejected.
            if (listener.onLoginInfo(primaryHost, primaryPort, secondaryHost, secondaryPort, udpHost, udpPort, mode)) {
                // True only when mode is the final field: for "[UR00002]a,1,b,2,c,3,0" (22 chars)
                // pos ends at 9 + 7 × 2 = 23, and 23 - 1 = 22. Any extra field fails the check.
                if (pos - 1 == command.length()) {
                    // Listener state 1 reports the login answer to the UI; state 2 replies with
                    // the UDP packet; any other state does nothing.
                    if (listener.getCurrentState() == 1) {
                        listener.notifyLoginAnswer();
                        return RESULT_LOGIN_ANSWER;
                    } else if (listener.getCurrentState() == 2) {
                        listener.sendUdpInfo();
                        return RESULT_UDP_INFO_ASKED;
                    }
                    return RESULT_NONE;
                }
            }
            return RESULT_FAILED;

        } else if (command.startsWith("[UR00004]")) {
            int pos = PREFIX_LENGTH;
            String sessionId = StringBytes.substringUntil(command, pos, ',');
            pos += sessionId.length() + 1;
            String sessionKey = StringBytes.substringUntil(command, pos, ',');
            pos += sessionKey.length() + 1;

            // As with UR00002, the fields are stored first and then rejected if anything follows
            // the key.
            if (listener.onSessionInfo(sessionId, sessionKey)) {
                if (pos - 1 == command.length()) {
                    listener.notifySessionInfo();
                    return RESULT_SESSION_INFO;
                }
            }
            return RESULT_FAILED;

        } else if (command.startsWith("[USP0002]")) {
            int pos = PREFIX_LENGTH;
            String deviceName = StringBytes.substringUntil(command, pos, ',');
            pos += deviceName.length() + 1;
            String message = StringBytes.substringUntil(command, pos, ',');
            pos += message.length() + 1;
            String ips = StringBytes.substringUntil(command, pos, ',');

            // The listener's return value is ignored and no trailing check is made, so this tag
            // always yields RESULT_SERVER_PUSH.
            listener.onAnnounce(deviceName, message, ips);
            return RESULT_SERVER_PUSH;

        } else if (command.startsWith("[UDPINFO]")) {
            int pos = PREFIX_LENGTH;
            String deviceId = StringBytes.substringUntil(command, pos, ',');
            pos += deviceId.length() + 1;

            String udpPort = StringBytes.substringUntil(command, pos, ',');
            pos += udpPort.length() + 1;

            String localIp = StringBytes.substringUntil(command, pos, ',');
            pos += localIp.length() + 1;

            // The same store-then-check pattern as UR00004, with three fields.
            if (listener.onDeviceInfo(deviceId, udpPort, localIp)) {
                if (pos - 1 == command.length()) {
                    listener.notifyUdpInfo();
                    return RESULT_DEVICE_INFO;
                }
            }
            return RESULT_FAILED;
        }

        // Unknown tags, and the empty string that readCommand passes on a zero length, fall
        // through to here.
        return RESULT_NONE;
    }
    
    // Skips a UTF-16 block, then decrypts the length-prefixed command string.
    private int readCommand(byte[] buffer, int offset) {

        // Payload layout from offset: a 4-byte count of UTF-16 units, those units (2 bytes each),
        // a 4-byte ciphertext length, then the ciphertext.
        int pos = offset;

            int hashLength = readIntLittleEndian(buffer, pos);
            pos += 4;
        if (hashLength > 0) {
            // Example: a count of 16 skips 32 bytes.
            pos += hashLength * 2;
        }

        int decryptSize = readIntLittleEndian(buffer, pos);
        pos += 4;

        String decryptValue = "";

        // A zero or negative size skips decryption, so the empty string dispatches as RESULT_NONE.
        if (decryptSize > 0) {
            decryptValue = CryptoUtil.decryptToString(buffer, pos, decryptSize);
        }

        return dispatchCommand(decryptValue);
    }

    /**
     * Implemented by TcpConnection; the boolean returns let dispatchCommand accept or reject a
     * command.
     */
    interface PacketListener {

        boolean onCommandResult(String result, String unk1, String unk2, String unk3, String unk4, String unk5);
        boolean onLoginResult(String host, String port, String deviceId, String udpPort, String localIp);
        boolean notifySessionInfo();
        boolean isAvailable();
        int getCurrentState();

        boolean onSessionInfo(String sessionId, String sessionKey);
        boolean onLoginInfo(String primaryHost, String primaryPort, String secondaryHost, String secondaryPort, String udpHost, String udpPort, String mode);
        boolean sendUdpInfo();
        boolean notifyUdpInfo();
        boolean notifyLoginAnswer();
        boolean onDeviceInfo(String deviceId, String udpPort, String localIp);
        boolean onAnnounce(String deviceName, String message, String ips);
    }
}

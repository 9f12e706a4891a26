/*
 * Builds and sends one binary request packet per call: a 4-byte scrambled time stamp, a 4-byte
 * length, a one-byte command of 1, and a string field holding the specifier's hash and its
 * encrypted UTF-16LE text. Integers and characters are written little-endian into a reusable
 * buffer, which grows in 256-byte blocks and is sized before anything is written.
 * writePacketQuietly wraps writePacket and turns any exception into false. release drops the
 * buffer, and the next writePacket allocates a new one.
 */
package com.alledex.uclassremoconlogin.connection;

import java.io.IOException;
import java.io.OutputStream;

public class PacketWriter {

    // const
    private static final int BLOCK_SIZE = 256;

    // outwrite buffer
    private int capacity = BLOCK_SIZE;
    private byte[] buffer = new byte[BLOCK_SIZE];

    private void ensureCapacity(final int capacity) {
        // increase capacity block size
        if (capacity > this.capacity) {
            this.buffer = null;

            // Rounds up to a whole number of blocks, so 300 becomes 512. Old contents are not
            // copied, which works only because writePacket sizes the buffer before it writes
            // anything.
            this.capacity = ((capacity + (BLOCK_SIZE - 1)) / BLOCK_SIZE) * BLOCK_SIZE;
            this.buffer = new byte[this.capacity];
        }
    }

    private int scrambleTime(final int value) {
        int ch_value;
        int tmp_value;

        // Only the low 8 bits of the input survive. For c = 64 the added bytes are (64>>>4)+160 =
        // 164, (64>>>6)+160 = 161 and (64>>>5)+160 = 162, giving 0x40A4A1A2. Each shifted value is
        // at most 15, so no sum carries into the next byte.
        ch_value = value & 0xFF;
        tmp_value = (ch_value << 8) + (ch_value >>> 4) + 160;    // 160 -> 0xA0
        tmp_value = (tmp_value << 8) + (ch_value >>> 6) + 160;
        tmp_value = (tmp_value << 8) + (ch_value >>> 5) + 160;

        return tmp_value;
    }

    private void copyBytes(final byte[] des, int offset, final byte[] src, int src_offset, int len) {
        while (len-- > 0) {
            des[offset++] = src[src_offset++];
        }
    }

    private int writeStringField(
            final byte[] data,
            final int offset, // start-offset
            final String str) // string
    {
        // 1. length of hash
        // 2. hash
        // 3. length of encrypted
        // 4. encrypted buffer
        int field_size = 0;
        String md5 = CryptoUtil.Md5Util.md5Hex(str);

        // 1. length of hash
        writeIntLE(data, offset + field_size, 32);
        field_size += 4;
        // 2. hash
        writeCharsLE(data, offset + field_size, md5, 0, 32);
        field_size += 32 * 2;
        // 3. length of encrypted
        writeIntLE(data, offset + field_size, str.length() * 2);
        field_size += 4;
        // 4. encrypted buffer
        if (str.length() > 0) {
            // Copies exactly 2n bytes of the encrypted result. An empty string skips this step, so
            // toBytesLE's null return for empty input is never reached from here.
            copyBytes(data, offset + field_size, CryptoUtil.encrypt(StringBytes.toBytesLE(str, 0, str.length()), str.length() * 2), 0, str.length() * 2);
            field_size += str.length() * 2;
        }

        return field_size;
    }

    private void writeIntLE(final byte[] array, final int offset, final int value) {
        array[offset + 0] = (byte) value;
        array[offset + 1] = (byte) (value >>> 8);
        array[offset + 2] = (byte) (value >>> 16);
        array[offset + 3] = (byte) (value >>> 24);
    }

    private void writeCharsLE(
            final byte[] array,
            int offset,
            final String str,
            int startpos,
            int maxlen)
    {
        // Clamped so a short string writes fewer chars; each char becomes its low byte then its
        // high byte, e.g. 'A' becomes 41 00.
        maxlen = Math.min(maxlen, str.length() - startpos);
        while (maxlen-- > 0) {
            final char value = str.charAt(startpos++);
            array[offset++] = (byte)((value & 0xFF));
            array[offset++] = (byte)((value >> 8));
        }
    }

    /**
     * Capacity drops to 0, so ensureCapacity allocates again for the next packet.
     */
    public void release() {
        this.buffer = null;
        this.capacity = 0;
    }

    public boolean writePacket(OutputStream ostream, final String specifier)
            throws IOException
    {
        if (ostream == null)
            return false;

        // 1. packet idx (4)
        // 2. packet length (4)
        // 3. command (1) - 1
        // 4. string field
        int total_size = 0;
        int field_size = 0;

        // Requests 81 + 4n bytes, which is more than the 9 + 72 + 2n bytes the packet actually
        // fills.
        ensureCapacity(9 + specifier.length() * 4 + 72);

        // 1. packet idx (4)
        total_size += 4;
        // Truncating the time to int does not matter, since scrambleTime keeps only the low byte.
        int packet_idx = (int)System.currentTimeMillis();
        writeIntLE(buffer, 0, scrambleTime(packet_idx));
        // 2. packet length (4), filled in after the string field
        writeIntLE(buffer, 4, 0);
        total_size += 4;
        // 3. command (1) - 1
        buffer[total_size++] = (byte)(1);

        // 4. string field (variable length)
        field_size = writeStringField(buffer, total_size, specifier);

        total_size += field_size;

        // The length counts everything after the index field, so for "ab" a total of 85 gives 81.
        // The following +4 and -4 cancel, so all 85 bytes are sent.
        writeIntLE(buffer, 4/* offset */, total_size - 4);
        total_size += 4;

        ostream.write(buffer, 0/*offset*/, total_size-4);

        return true;
    }

    public boolean writePacketQuietly(OutputStream ostream, final String specifier)
    {
        boolean result;
        try {
            result = writePacket(ostream, specifier);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }
}

package com.evrorex.service.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.Charset;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipException;

/**
 * Reads a zip archive whose entries are encrypted with the traditional PKWARE method (ZipCrypto)
 * and hands out the same archive with the entries decrypted, so a ZipInputStream stacked on top
 * parses it as a plain zip.
 *
 * <p>For each local entry the encryption flag is cleared, the 12-byte encryption header is
 * consumed (it seeds the keys) and the compressed size shrinks by those 12 bytes, in the header
 * and in the data descriptor. The entry data is decrypted byte by byte. Unencrypted entries pass
 * unchanged. Everything from the central directory on is passed through as is, since
 * ZipInputStream stops reading at the first non-local header.</p>
 *
 * <p>The end of an entry's data is known from the sizes in its local header. Entries that leave
 * those sizes blank and rely on a data descriptor are found by inflating them, so only deflated
 * entries can do that. A stored entry that has a data descriptor but also carries its sizes and
 * CRC in the header (as Info-ZIP writes them) loses the descriptor and its flag, because
 * ZipInputStream accepts descriptors on deflated entries only. The password is not checked
 * against the encryption header; a wrong one yields data that ZipInputStream rejects.</p>
 */
public class ZipDecryptInputStream extends InputStream {

    private static final int LOCAL_FILE_HEADER_SIGNATURE = 0x04034b50;
    private static final int DATA_DESCRIPTOR_SIGNATURE = 0x08074b50;
    private static final int LOCAL_FILE_HEADER_LENGTH = 30;
    private static final int ENCRYPTION_HEADER_LENGTH = 12;
    private static final int FLAG_ENCRYPTED = 1;
    private static final int FLAG_DATA_DESCRIPTOR = 8;
    private static final int METHOD_STORED = 0;
    private static final int METHOD_DEFLATED = 8;
    private static final long UNKNOWN_SIZE = 0xFFFFFFFFL;

    /** States of the archive walk. */
    private static final int SIGNATURE = 0;
    private static final int ENTRY_DATA = 1;
    private static final int STREAMED_ENTRY_DATA = 2;
    private static final int DATA_DESCRIPTOR = 3;
    private static final int PASS_THROUGH = 4;
    private static final int END = 5;

    private static final int[] CRC_TABLE = new int[256];

    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            CRC_TABLE[n] = c;
        }
    }

    private final PushbackInputStream in;
    private final byte[] password;
    private int key0;
    private int key1;
    private int key2;

    private int state = SIGNATURE;

    /** Bytes ready to be handed out. */
    private final byte[] buffer = new byte[8192];
    private int bufferPos = 0;
    private int bufferLen = 0;

    /** The entry being read. */
    private boolean encrypted;
    private boolean hasDescriptor;
    private long remaining;
    private boolean keepDescriptor;
    private Inflater inflater;

    private final byte[] single = new byte[1];

    /**
     * @param in the encrypted archive
     * @param password the archive password; its UTF-8 bytes seed the keys
     */
    public ZipDecryptInputStream(InputStream in, String password) {
        this.in = new PushbackInputStream(in, buffer.length);
        this.password = password == null ? new byte[0] : password.getBytes(Charset.forName("UTF-8"));
    }

    @Override
    public int read() throws IOException {
        return read(single, 0, 1) == -1 ? -1 : single[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        while (bufferPos >= bufferLen) {
            if (state == END) {
                return -1;
            }
            bufferPos = 0;
            bufferLen = 0;
            fill();
        }
        int n = Math.min(len, bufferLen - bufferPos);
        System.arraycopy(buffer, bufferPos, b, off, n);
        bufferPos += n;
        return n;
    }

    @Override
    public void close() throws IOException {
        if (inflater != null) {
            inflater.end();
            inflater = null;
        }
        in.close();
    }

    private void fill() throws IOException {
        switch (state) {
            case SIGNATURE:
                readLocalHeader();
                break;
            case ENTRY_DATA:
                readEntryData();
                break;
            case STREAMED_ENTRY_DATA:
                readStreamedEntryData();
                break;
            case DATA_DESCRIPTOR:
                readDataDescriptor();
                break;
            case PASS_THROUGH:
                int n = in.read(buffer, 0, buffer.length);
                if (n == -1) {
                    state = END;
                } else {
                    bufferLen = n;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the next record. A local file header is rewritten for the decrypted entry; any other
     * record ends the entries and the rest of the archive is passed through.
     */
    private void readLocalHeader() throws IOException {
        int n = readUpTo(buffer, 0, 4);
        if (n < 4 || getInt(buffer, 0) != LOCAL_FILE_HEADER_SIGNATURE) {
            bufferLen = n;
            state = n < 4 ? END : PASS_THROUGH;
            return;
        }
        readExactly(buffer, 4, LOCAL_FILE_HEADER_LENGTH - 4);
        int flags = getShort(buffer, 6);
        int method = getShort(buffer, 8);
        long compressedSize = getInt(buffer, 18) & 0xFFFFFFFFL;
        int nameAndExtraLength = getShort(buffer, 26) + getShort(buffer, 28);
        if (LOCAL_FILE_HEADER_LENGTH + nameAndExtraLength > buffer.length) {
            throw new ZipException("Local header too long");
        }
        readExactly(buffer, LOCAL_FILE_HEADER_LENGTH, nameAndExtraLength);
        bufferLen = LOCAL_FILE_HEADER_LENGTH + nameAndExtraLength;

        encrypted = (flags & FLAG_ENCRYPTED) != 0;
        hasDescriptor = (flags & FLAG_DATA_DESCRIPTOR) != 0;
        boolean sizeKnown = compressedSize != UNKNOWN_SIZE && (!hasDescriptor || compressedSize != 0);

        if (encrypted) {
            flags &= ~FLAG_ENCRYPTED;
            if (sizeKnown) {
                if (compressedSize < ENCRYPTION_HEADER_LENGTH) {
                    throw new ZipException("Encrypted entry shorter than its encryption header");
                }
                compressedSize -= ENCRYPTION_HEADER_LENGTH;
                putInt(buffer, 18, (int) compressedSize);
            }
        }

        if (sizeKnown) {
            remaining = compressedSize;
            keepDescriptor = method != METHOD_STORED;
            if (hasDescriptor && !keepDescriptor) {
                flags &= ~FLAG_DATA_DESCRIPTOR;
            }
            state = ENTRY_DATA;
        } else if (method == METHOD_DEFLATED) {
            keepDescriptor = true;
            if (inflater == null) {
                inflater = new Inflater(true);
            } else {
                inflater.reset();
            }
            state = STREAMED_ENTRY_DATA;
        } else {
            throw new ZipException("Entry without sizes that is not deflated");
        }
        putShort(buffer, 6, flags);

        if (encrypted) {
            initKeys();
            byte[] encryptionHeader = new byte[ENCRYPTION_HEADER_LENGTH];
            readExactly(encryptionHeader, 0, ENCRYPTION_HEADER_LENGTH);
            decrypt(encryptionHeader, 0, ENCRYPTION_HEADER_LENGTH);
        }
    }

    private void readEntryData() throws IOException {
        if (remaining == 0) {
            state = hasDescriptor ? DATA_DESCRIPTOR : SIGNATURE;
            return;
        }
        int n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
        if (n == -1) {
            throw new EOFException("Unexpected end of zip entry data");
        }
        if (encrypted) {
            decrypt(buffer, 0, n);
        }
        remaining -= n;
        bufferLen = n;
    }

    /**
     * The entry's compressed size is unknown: the decrypted bytes are inflated (and the output
     * dropped) only to find where the deflate stream ends. Bytes read past that end are pushed
     * back undecrypted; they start the data descriptor.
     */
    private void readStreamedEntryData() throws IOException {
        byte[] raw = new byte[buffer.length];
        int n = in.read(raw, 0, raw.length);
        if (n == -1) {
            throw new EOFException("Unexpected end of zip entry data");
        }
        System.arraycopy(raw, 0, buffer, 0, n);
        if (encrypted) {
            decrypt(buffer, 0, n);
        }
        inflater.setInput(buffer, 0, n);
        byte[] discard = new byte[8192];
        try {
            while (!inflater.finished() && !inflater.needsInput()) {
                if (inflater.inflate(discard) == 0 && inflater.needsDictionary()) {
                    throw new ZipException("Deflate stream needs a preset dictionary");
                }
            }
        } catch (DataFormatException e) {
            throw new ZipException("Invalid entry data: " + e.getMessage());
        }
        if (inflater.finished()) {
            int unused = inflater.getRemaining();
            in.unread(raw, n - unused, unused);
            n -= unused;
            state = hasDescriptor ? DATA_DESCRIPTOR : SIGNATURE;
        }
        bufferLen = n;
    }

    /**
     * Reads the descriptor (with or without its signature; CRC, compressed and uncompressed
     * size). It is handed out with the compressed size reduced by the encryption header, or
     * dropped when the entry's header now carries the sizes alone.
     */
    private void readDataDescriptor() throws IOException {
        readExactly(buffer, 0, 4);
        int length = getInt(buffer, 0) == DATA_DESCRIPTOR_SIGNATURE ? 16 : 12;
        readExactly(buffer, 4, length - 4);
        if (encrypted) {
            int sizeOffset = length - 8;
            long compressedSize = getInt(buffer, sizeOffset) & 0xFFFFFFFFL;
            putInt(buffer, sizeOffset, (int) (compressedSize - ENCRYPTION_HEADER_LENGTH));
        }
        bufferLen = keepDescriptor ? length : 0;
        state = SIGNATURE;
    }

    private void initKeys() {
        key0 = 0x12345678;
        key1 = 0x23456789;
        key2 = 0x34567890;
        for (byte b : password) {
            updateKeys(b & 0xff);
        }
    }

    private void updateKeys(int b) {
        key0 = crc32(key0, b);
        key1 = (key1 + (key0 & 0xff)) * 134775813 + 1;
        key2 = crc32(key2, key1 >>> 24);
    }

    private static int crc32(int crc, int b) {
        return CRC_TABLE[(crc ^ b) & 0xff] ^ (crc >>> 8);
    }

    private void decrypt(byte[] data, int off, int len) {
        for (int i = off; i < off + len; i++) {
            int temp = (key2 & 0xffff) | 2;
            int plain = (data[i] ^ ((temp * (temp ^ 1)) >>> 8)) & 0xff;
            updateKeys(plain);
            data[i] = (byte) plain;
        }
    }

    /** Reads until len bytes or the end of the stream; returns the count read. */
    private int readUpTo(byte[] b, int off, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int n = in.read(b, off + total, len - total);
            if (n == -1) {
                break;
            }
            total += n;
        }
        return total;
    }

    private void readExactly(byte[] b, int off, int len) throws IOException {
        if (readUpTo(b, off, len) < len) {
            throw new EOFException("Unexpected end of zip archive");
        }
    }

    private static int getShort(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    private static int getInt(byte[] b, int off) {
        return getShort(b, off) | (getShort(b, off + 2) << 16);
    }

    private static void putShort(byte[] b, int off, int value) {
        b[off] = (byte) value;
        b[off + 1] = (byte) (value >>> 8);
    }

    private static void putInt(byte[] b, int off, int value) {
        putShort(b, off, value);
        putShort(b, off + 2, value >>> 16);
    }
}

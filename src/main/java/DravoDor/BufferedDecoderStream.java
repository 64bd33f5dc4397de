/*
 * Wraps a raw InputStream in a buffered one. fillBuffer reads chunks from the underlying stream
 * into a DecodeBuffer, and read drains that buffer, refilling it until data arrives or the buffer
 * reports it is empty. An optional CRC is updated with every byte handed out and compared with the
 * expected value on close. Subclasses get helpers for header bytes, little-endian integers and
 * footers; the header and integer helpers read the underlying stream directly, while readFooter
 * first takes what the buffer still holds. position counts bytes taken from the underlying stream.
 */
package DravoDor;

import java.io.IOException;
import java.io.InputStream;

public class BufferedDecoderStream extends InputStream
    implements PositionAware
{
    protected DecodeBuffer buffer;
    protected InputStream underlying;
    protected byte[] bufferData;
    protected int bufferCount;
    protected long position = 0;
    protected Checksum checksum = null;
    int expectedChecksum = 0;
    private byte[] singleByte = new byte[1];
    protected boolean closed;
    protected boolean closeUnderlying = false;

    /**
     * When set, read returns 0 instead of waiting once the underlying stream yields no data
     */
    private boolean ignoreEof = false;

    public void setCloseUnderlying(boolean closeUnderlying)
    {
        this.closeUnderlying = closeUnderlying;
    }

    /**
     * Uses a fresh DecodeBuffer and a 4096-byte read chunk, with no checksum.
     */
    public BufferedDecoderStream(InputStream stream)
    {
        this.underlying = stream;
        buffer = new DecodeBuffer();
        bufferCount = 0;
        bufferData = new byte[4096];
        closed = false;
    }

    public BufferedDecoderStream(InputStream stream, DecodeBuffer buffer, int bufSize)
    {
        this.underlying = stream;
        this.buffer = buffer;
        bufferCount = 0;
        bufferData = new byte[bufSize];
        expectedChecksum = 0;
        closed = false;
    }

    /**
     * The CRC is created only when enableChecksum is set; otherwise checksum stays null and
     * expectedChecksum stays 0, so close compares nothing.
     */
    public BufferedDecoderStream(InputStream stream, DecodeBuffer buffer, int bufSize, int expectedChecksum, boolean enableChecksum)
    {
        this.underlying = stream;
        this.buffer = buffer;
        bufferCount = 0;
        bufferData = new byte[bufSize];
        if (enableChecksum)
        {
            checksum = new CrcChecksum();
            this.expectedChecksum = expectedChecksum;
        }
        closed = false;
    }

    public boolean isClosed()
    {
        return closed;
    }

    /**
     * Returns 1 if a subsequent call has the chance of returning more data, else 0
     */
    public int available()
        throws IOException
    {
        if (closed)
        {
            throw new IOException("Input stream was already closed.");
        }
        if (buffer.isEmpty())
        {
            return 0;
        }
        else
        {
            return 1;
        }
    }

    public void close()
        throws IOException
    {
        if (closed)
        {
            return;
        }

        // An expected value of 0 skips the CRC comparison. A mismatch throws error 127 before the
        // stream is marked closed.
        if (expectedChecksum != 0)
        {
            if (checksum != null)
            {
                if (expectedChecksum != checksum.getValue())
                {
                    throw new Asn1Exception(127, "The CRC checksum is incorrect.");
                }
            }
        }

        // onFinish runs only when the buffer reports it is empty.
        if (buffer.isEmpty())
        {
            onFinish();
        }

        // The wrapped stream is closed only if setCloseUnderlying(true) was called.
        if (closeUnderlying)
        {
            underlying.close();
        }

        closed = true;
    }

    public void markEof(boolean expectEof)
    {
        eofSeen = true;
    }

    private boolean eofSeen = false;

    protected int fillBuffer()
        throws IOException
    {
        // position grows only by bytes actually read, so a -1 result from the underlying stream
        // leaves it unchanged.
        bufferCount = underlying.read(bufferData, 0, bufferData.length);
        position += Math.max(bufferCount, 0);

        // After markEof, a read that yields nothing returns 0 without flagging the buffer; read
        // passes that 0 to its caller when ignoreEof is set.
        if (eofSeen && bufferCount <= 0)
        {
            return 0;
        }
        else if (bufferCount < 0)
        {
            // A -1 from the underlying stream marks the buffer as ended, so later reads can report
            // -1.
            buffer.setEof();
        }
        else if (bufferCount > -1)
        {
            buffer.append(bufferData, 0, bufferCount);
        }

        return bufferCount;
    }

    public int read()
        throws IOException
    {
        int count = read(singleByte, 0, 1);
        if (count > 0)
        {
            // The mask turns byte 0xFF into 255, so it cannot be confused with the -1 end marker.
            return singleByte[0] & 0xff;
        }
        else
        {
            return -1;
        }
    }

    public int read(byte[] dst, int off, int len)
        throws IOException
    {
        if (closed)
        {
            throw new IOException("Input stream was already closed.");
        }
        if ((off < 0) || (off + len > dst.length))
        {
            throw new ArrayIndexOutOfBoundsException("Array index out of bounds.");
        }

        while (true)
        {
            int numRead = buffer.readInto(dst, off, len);

            if (checksum != null)
            {
                // Only the bytes actually handed to the caller are added to the checksum.
                checksum.update(dst, off, numRead);
            }

            // A zero-length request returns at once without touching the underlying stream.
            if (numRead > 0 || len == 0)
            {
                return numRead;
            }

            // The buffer is empty, so this is reported as end of stream.
            if (buffer.isEmpty())
            {
                return -1;
            }
            else if (!buffer.canFill())
            {
                throw new Asn1Exception(199, "Internal error.");
            }
            else
            {
                try
                {
                    // When fillBuffer returns 0 and ignoreEof is off, the loop simply tries the
                    // buffer again.
                    if (fillBuffer() == 0)
                    {
                        if (ignoreEof)
                        {
                            return 0;
                        }
                    }
                }
                catch(Asn1Exception e)
                {
                    if (numRead > 0)
                    {
                        return numRead;
                    }
                    throw e;
                }
            }
        }
    }

    /**
     * Skips by reading in chunks of at most 1000 bytes. For example, skip(2500) reads 1000, 1000
     * and 500, then returns 2500. If a read yields nothing it returns the count skipped so far. A
     * count of zero or less skips nothing.
     */
    public long skip(long n)
        throws IOException
    {
        if (n <= 0)
        {
            return 0;
        }
        byte[] skipBuf = new byte[1000];
        long start = n;
        while (true)
        {
            long bytesToSkip = (n > skipBuf.length) ? skipBuf.length : n;
            int actualBytesSkipped = read(skipBuf, 0, (int)bytesToSkip);
            if (actualBytesSkipped > 0)
            {
                n -= actualBytesSkipped;
                if (n == 0)
                {
                    return start;
                }
            }
            else
            {
                return start - n;
            }
        }
    }

    public long getPosition()
    {
        return position;
    }

    public void setIgnoreEof(boolean ignoreEof)
    {
        this.ignoreEof = ignoreEof;
    }

    /**
     * Bypasses the buffer and reads four bytes directly, adding one to position for each read
     * attempt.
     */
    protected int readLittleEndianInt() throws IOException {
        byte[] buf = new byte[4];

        for (int i=0; i < 4; i++)
        {
            int next = underlying.read();
            position += 1;
            if (next != -1)
            {
                buf[i] = (byte)next;
            }
            else
            {
                throw new IOException("Could not read from underlying input stream.");
            }
        }

        return decodeLittleEndian(buf, 0, 4);
    }

    protected int decodeLittleEndian(byte[] buf, int off, int len) throws IOException {
        int value = 0;

        // Walks from the last byte to the first, so the first byte ends up lowest; bytes 01 02 00
        // 00 give 0x0201, which is 513.
        for (int i = len - 1; i >= 0; --i)
        {
            value = (value << 8) + (buf[off + i] & 0xff);
        }

        return value;
    }

    protected void onFinish() throws IOException {
    }

    protected void readHeaderByte() throws IOException {
        // The header byte's value is not used; only its presence is checked and counted in
        // position.
        int headerV = underlying.read();
        if (headerV == -1) {
            throw new Asn1Exception(102, "The header is invalid.");
        }
        position ++;
    }

    /**
     * Takes whatever the buffer still holds and reads the rest directly; with size 4 and one
     * buffered byte, three bytes come from the underlying stream. An early end or any I/O failure
     * gives error 127.
     */
    protected byte[] readFooter(int size) throws Asn1Exception {
        byte[] footer = new byte[size];

        byte[] footerV = buffer.takeBytes(size);

        System.arraycopy(footerV, 0, footer, 0, footerV.length);

        if (footerV.length < size) {
            try {
                for (int i = footerV.length; i < size; i++) {
                    int value = underlying.read();
                    position ++;
                    if (value == -1) {
                        throw new Asn1Exception(127, "The footer is truncated or absent.");
                    }
                    footer[i] = (byte) value;
                }
            } catch (IOException e) {
                throw new Asn1Exception(127, "The footer is truncated or absent.");
            }
        }
        return footer;
    }
}

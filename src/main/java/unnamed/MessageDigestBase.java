package unnamed;

/**
 * Block digest base with a 4-byte word buffer; subclasses consume whole words, the length, and
 * each full block.
 */
public abstract class MessageDigestBase {
    private byte[] buffer = new byte[4];
    private int bufferPos = 0;
    private long byteCount;

    protected MessageDigestBase() {
    }

    private void updateByte(byte b) {
        this.buffer[this.bufferPos++] = b;
        if (this.bufferPos == this.buffer.length) {
            this.processWord(this.buffer, 0);
            this.bufferPos = 0;
        }

        ++this.byteCount;
    }

    public final void update(byte[] data, int offset, int len) {
        // First fills any partly filled buffer byte by byte, so whole words below start aligned.
        while (this.bufferPos != 0 && len > 0) {
            this.updateByte(data[offset]);
            ++offset;
            --len;
        }

        // Strict greater-than leaves an exact final word to updateByte, so at least one byte
        // always goes through the buffer path.
        while (len > this.buffer.length) {
            this.processWord(data, offset);
            offset += this.buffer.length;
            len -= this.buffer.length;
            this.byteCount += this.buffer.length;
        }

        while (len > 0) {
            this.updateByte(data[offset]);
            ++offset;
            --len;
        }

    }

    // Pads with a 0x80 byte and zeros, then appends the message length in bits.
    public final void finish() {
        // Captured before padding so the padding bytes are not counted; 5 bytes give 40 bits.
        long bitLen = this.byteCount << 3;
        this.updateByte((byte) -128);

        // Zero-fills to the block boundary; with a 4-byte block no room remains for the length, so
        // it is passed separately.
        while (this.bufferPos != 0) {
            this.updateByte((byte) 0);
        }

        this.processLength(bitLen);
        this.processBlock();
    }

    /**
     * Clears count, position and buffer so the instance can hash a new message.
     */
    public void reset() {
        this.byteCount = 0L;
        this.bufferPos = 0;

        for (int i = 0; i < this.buffer.length; ++i) {
            this.buffer[i] = 0;
        }

    }

    protected abstract void processWord(byte[] in, int inOff);

    protected abstract void processLength(long bitLength);

    protected abstract void processBlock();
}

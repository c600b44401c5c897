/*
 * Computes a SHA-1 hash on top of MessageDigestBase, which is expected to feed input bytes into
 * processWord four at a time. Each word fills w until 16 are collected, and processBlock then
 * mixes the block into the five chaining values h1 to h5. digest calls finish, then processLength
 * places the bit count in w[14] and w[15]. The chaining values are written out as 20 big-endian
 * bytes, and reset runs so the instance can be reused.
 */
package unnamed;

public final class SHA1Digest extends MessageDigestBase {
    /**
     * h1 to h5 carry the chaining state across blocks, and their final values are the digest.
     */
    private int h1;
    private int h2;
    private int h3;
    private int h4;
    private int h5;
    /**
     * Slots 0 to 15 hold the current block's words, and processBlock fills slots 16 to 79 with the
     * expanded schedule.
     */
    private int[] w = new int[80];
    /**
     * Counts the words filled in the current block, from 0 to 15; processBlock resets it.
     */
    private int xOff;

    public SHA1Digest() {
        this.reset();
    }

    protected final void processWord(byte[] in, int inOff) {
        // Bytes are combined big-endian, so 0x61, 0x62, 0x63, 0x80 become the word 0x61626380.
        this.w[this.xOff++] = (in[inOff] & 255) << 24 | (in[inOff + 1] & 255) << 16 | (in[inOff + 2] & 255) << 8 | in[inOff + 3] & 255;
        if (this.xOff == 16) {
            this.processBlock();
        }

    }

    /**
     * Writes value big-endian into four bytes starting at outOff; 0x01020304 becomes 01 02 03 04.
     * The signed shift on the top byte makes no difference, because the cast keeps only the low 8
     * bits.
     */
    private static void writeInt(int value, byte[] out, int outOff) {
        out[outOff++] = (byte)(value >> 24);
        out[outOff++] = (byte)(value >>> 16);
        out[outOff++] = (byte)(value >>> 8);
        out[outOff] = (byte)value;
    }

    protected final void processLength(long bitLength) {
        // The length needs slots 14 and 15. If more than 14 words are already filled, the current
        // block is compressed first, leaving a zeroed block for the length.
        if (this.xOff > 14) {
            this.processBlock();
        }

        // The 64-bit length is split into high and low words; compressing the final block is left
        // to the caller.
        this.w[14] = (int)(bitLength >>> 32);
        this.w[15] = (int)bitLength;
    }

    /**
     * out must have 20 bytes free from outOff, and the return value is that count.
     */
    public final int digest(byte[] out, int outOff) {
        this.finish();
        writeInt(this.h1, out, outOff);
        writeInt(this.h2, out, outOff + 4);
        writeInt(this.h3, out, outOff + 8);
        writeInt(this.h4, out, outOff + 12);
        writeInt(this.h5, out, outOff + 16);
        // Resetting after output means a second digest call hashes an empty message rather than
        // continuing the previous one.
        this.reset();
        return 20;
    }

    /**
     * Loads the standard SHA-1 initial values and clears the schedule and word count.
     */
    public final void reset() {
        super.reset();
        this.h1 = 1732584193;
        this.h2 = -271733879;
        this.h3 = -1732584194;
        this.h4 = 271733878;
        this.h5 = -1009589776;
        this.xOff = 0;

        for(int i = 0; i != this.w.length; ++i) {
            this.w[i] = 0;
        }

    }

    /**
     * For each bit, takes y where x is 1 and z where x is 0.
     */
    private static int ch(int x, int y, int z) {
        return x & y | ~x & z;
    }

    /**
     * Each result bit is the value held by at least two of the three inputs.
     */
    private static int maj(int x, int y, int z) {
        return x & y | x & z | y & z;
    }

    protected final void processBlock() {
        // Expand the 16 message words to 80.
        for(int t = 16; t < 80; ++t) {
            // Each new word is the XOR of four earlier words, rotated left by one bit.
            int mixed = this.w[t - 3] ^ this.w[t - 8] ^ this.w[t - 14] ^ this.w[t - 16];
            this.w[t] = mixed << 1 | mixed >>> 31;
        }

        int a = this.h1;
        int b = this.h2;
        int c = this.h3;
        int d = this.h4;
        int e = this.h5;
        int index = 0;

        int round;
        // Rounds 0-19
        for(round = 0; round < 4; ++round) {
            e += (a << 5 | a >>> 27) + ch(b, c, d) + this.w[index++] + 1518500249;
            b = b << 30 | b >>> 2;
            d += (e << 5 | e >>> 27) + ch(a, b, c) + this.w[index++] + 1518500249;
            a = a << 30 | a >>> 2;
            c += (d << 5 | d >>> 27) + ch(e, a, b) + this.w[index++] + 1518500249;
            e = e << 30 | e >>> 2;
            b += (c << 5 | c >>> 27) + ch(d, e, a) + this.w[index++] + 1518500249;
            d = d << 30 | d >>> 2;
            a += (b << 5 | b >>> 27) + ch(c, d, e) + this.w[index++] + 1518500249;
            c = c << 30 | c >>> 2;
        }

        // Rounds 20-39
        for(round = 0; round < 4; ++round) {
            e += (a << 5 | a >>> 27) + (b ^ c ^ d) + this.w[index++] + 1859775393;
            b = b << 30 | b >>> 2;
            d += (e << 5 | e >>> 27) + (a ^ b ^ c) + this.w[index++] + 1859775393;
            a = a << 30 | a >>> 2;
            c += (d << 5 | d >>> 27) + (e ^ a ^ b) + this.w[index++] + 1859775393;
            e = e << 30 | e >>> 2;
            b += (c << 5 | c >>> 27) + (d ^ e ^ a) + this.w[index++] + 1859775393;
            d = d << 30 | d >>> 2;
            a += (b << 5 | b >>> 27) + (c ^ d ^ e) + this.w[index++] + 1859775393;
            c = c << 30 | c >>> 2;
        }

        // Rounds 40-59
        for(round = 0; round < 4; ++round) {
            e += (a << 5 | a >>> 27) + maj(b, c, d) + this.w[index++] + -1894007588;
            b = b << 30 | b >>> 2;
            d += (e << 5 | e >>> 27) + maj(a, b, c) + this.w[index++] + -1894007588;
            a = a << 30 | a >>> 2;
            c += (d << 5 | d >>> 27) + maj(e, a, b) + this.w[index++] + -1894007588;
            e = e << 30 | e >>> 2;
            b += (c << 5 | c >>> 27) + maj(d, e, a) + this.w[index++] + -1894007588;
            d = d << 30 | d >>> 2;
            a += (b << 5 | b >>> 27) + maj(c, d, e) + this.w[index++] + -1894007588;
            c = c << 30 | c >>> 2;
        }

        // Rounds 60-79
        for(round = 0; round <= 3; ++round) {
            e += (a << 5 | a >>> 27) + (b ^ c ^ d) + this.w[index++] - 899497514;
            b = b << 30 | b >>> 2;
            d += (e << 5 | e >>> 27) + (a ^ b ^ c) + this.w[index++] - 899497514;
            a = a << 30 | a >>> 2;
            c += (d << 5 | d >>> 27) + (e ^ a ^ b) + this.w[index++] - 899497514;
            e = e << 30 | e >>> 2;
            b += (c << 5 | c >>> 27) + (d ^ e ^ a) + this.w[index++] - 899497514;
            d = d << 30 | d >>> 2;
            a += (b << 5 | b >>> 27) + (c ^ d ^ e) + this.w[index++] - 899497514;
            c = c << 30 | c >>> 2;
        }

        // The compressed block is added into the chaining values with int wraparound.
        this.h1 += a;
        this.h2 += b;
        this.h3 += c;
        this.h4 += d;
        this.h5 += e;
        this.xOff = 0;

        // Only the first 16 words are cleared, since words 16 to 79 are recomputed for every
        // block. Clearing keeps unfilled slots zero for the padding before processLength.
        for(round = 0; round < 16; ++round) {
            this.w[round] = 0;
        }

    }
}

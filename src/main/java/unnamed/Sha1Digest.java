package unnamed;

/**
 * implementation of SHA1
 */
public class Sha1Digest {

    /**
     * Collects input bytes until a full 4-byte big-endian word can be loaded into words.
     */
    private byte[] buffer = new byte[4];
    private int bufferPos = 0;
    private long byteCount;
    private int[]   words = new int[80];
    private int     wordPos;
    private int h0, h1, h2, h3, h4;

    public Sha1Digest()
    {
        this.reset();
    }


    /**
     * Packs four bytes big-endian, so bytes 0x61 0x62 0x63 0x80 give 0x61626380. The 16th word
     * completes a 64-byte block and triggers processing.
     */
    private void loadWord(byte[] b, int off) {
        words[wordPos++] = (((b[off+0] & 255) << 24) |
                            ((b[off+1] & 255) << 16) |
                            ((b[off+2] & 255) << 8)  |
                            ( b[off+3] & 255));

        if (wordPos == 16) {
            this.processBlock();
        }
    }

    private static void writeInt(int n, byte[] b, int off) {
        b[off] = (byte)(n >>> 24);
        b[off + 1] = (byte)(n >>> 16);
        b[off + 2] = (byte)(n >>> 8);
        b[off + 3] = (byte)(n);
    }

    /**
     * Write the length into the last two words of the block,
     * processing the current block first if they are taken.
     */
    private void writeLength(long bitLength) {

        // Words 14 and 15 hold the bit length; if the padding already reached them, this block is
        // processed and the length goes into a fresh zeroed block.
        if (wordPos > 14) {
            this.processBlock();
        }

        // the length is split in two, 32 bits taken by each word
        words[14] = (int) (bitLength >>> 32);
        words[15] = (int) (bitLength & 0xFFFFFFFF);
    }

    /**
     * Emit the eventual hash
     * @param out output buffer
     * @param outOff offset
     * @return digest length
     */
    public int digest(byte[] out, int outOff)
    {
        // Padding changes the state, so digest can only be taken once; afterwards the state is
        // reset for a new message.
        this.pad();

        writeInt(h0, out, outOff);
        writeInt(h1, out, outOff + 4);
        writeInt(h2, out, outOff + 8);
        writeInt(h3, out, outOff + 12);
        writeInt(h4, out, outOff + 16);

        this.reset();
        // The output needs 20 bytes from outOff on.
        return 20;
    }

    /**
     * Prepares the buffer after the last block so that it has
     * the correct size and length encoded.
     */
    public void pad() {

        // Captured before padding adds bytes to byteCount; 3 bytes gives 24 bits.
        long bitLength = byteCount << 3;


        // append bit '1' to the message

        updateByte((byte)128);        // append last 8 bits


        // append 0 <= k < 512 bits '0', so that the resulting message length (in bits)is congruent to 448 (mod 512)

        while (bufferPos != 0)
            updateByte((byte)0);


        // append length of message (before pre-processing), in bits, as 64-bits, big-endian

        writeLength(bitLength);

        // Words not yet filled are already zero, because processBlock and reset clear all 80
        // words.
        this.processBlock();
    }

    public void reset()
    {

        h0 = 0x67452301;
        h1 = 0xefcdab89;
        h2 = 0x98badcfe;
        h3 = 0x10325476;
        h4 = 0xc3d2e1f0;

        wordPos = 0;
        // Clears the whole 80-word array so unfilled words act as zero padding.
        for (int i = 0; i != words.length; i++)
        {
            words[i] = 0;
        }

        byteCount = 0L;
        bufferPos = 0;

        for (int i = 0; i < buffer.length; i++)
        {
            buffer[i] = 0;
        }
    }

    private static int choose(int x, int y, int z) {
        return (x & y) | ((~x) & z);
    }

    private static int parity(int x, int y, int z) {
        return x ^ y ^ z;
    }

    private static int majority(int x, int y, int z) {
        return (x & y) | (x & z) | (y & z);
    }

    private static int rotateLeft(int x, int n) {
        // Valid for n from 1 to 31; the shifts are unsigned so no sign bits spread in.
        return (x << n) | (x >>> (32 - n));
    }

    /**
     * Process all the queue (16 int's in the block)
     */
    private void processBlock()
    {

        //
        // expand 16 word block into 80 word block.
        //
        for (int i = 16; i <= 79; i++)
        {
            // Message schedule: each extra word is the XOR of four earlier ones rotated left by 1.
            words[i] = rotateLeft((words[i - 3] ^ words[i - 8] ^ words[i - 14] ^ words[i - 16]), 1);
        }

        //
        // set up the intermediate values
        //
        int A = h0;
        int B = h1;
        int C = h2;
        int D = h3;
        int E = h4;

        /* for i = 0 to 19 */
        //
        for (int j = 0; j <=19; j++) {
            int t = rotateLeft(A, 5) + choose(B, C, D) + E + words[j] + 0x5a827999;
            E = D;
            D = C;
            C = rotateLeft(B, 30);
            B = A;
            A = t;
        }

        //
        // for i = 20 to 39
        //
        for (int j = 20; j <=39; j++) {
            int t = rotateLeft(A, 5) + parity(B, C, D) + E + words[j] + 0x6ed9eba1;
            E = D;
            D = C;
            C = rotateLeft(B, 30);
            B = A;
            A = t;
        }

        //
        // for i = 40 to 59
        //
        for (int j = 40; j <=59; j++) {
            int t = rotateLeft(A, 5) + majority(B, C, D) + E + words[j] + 0x8f1bbcdc;
            E = D;
            D = C;
            C = rotateLeft(B, 30);
            B = A;
            A = t;
        }

        //
        // for i = 60 to 79
        //
        for (int j = 60; j <=79; j++) {
            int t = rotateLeft(A, 5) + parity(B, C, D) + E + words[j] + 0xca62c1d6;
            E = D;
            D = C;
            C = rotateLeft(B, 30);
            B = A;
            A = t;
        }

        h0 += A;
        h1 += B;
        h2 += C;
        h3 += D;
        h4 += E;

        // Words are zeroed so a partly filled next block reads zero in the remaining slots.
        this.wordPos = 0;
        for (int i = 0; i != words.length; i++)
        {
          words[i] = 0;
        }
    }

    public void updateByte(byte in) {

        buffer[bufferPos++] = in;

        if (bufferPos == buffer.length) {
            this.loadWord(buffer, 0);
            bufferPos = 0;
        }

        byteCount++;
    }

    /**
     * First completes a partly filled word, then loads whole words directly, then buffers the rest
     * byte by byte.
     */
    public void update(byte[] in, int inOff, int len) {

        //
        // fill the current word
        //
        while ((bufferPos != 0) && (len > 0)) {

            this.updateByte(in[inOff]);

            inOff++;
            len--;
        }

        //
        // process whole words.
        //
        while (len > buffer.length) {

            this.loadWord(in, inOff);

            inOff += buffer.length;
            len -= buffer.length;
            // loadWord does not count bytes, so the count is kept here.
            byteCount += buffer.length;
        }

        //
        // load in the remainder.
        //
        while (len > 0) {

            this.updateByte(in[inOff]);

            inOff++;
            len--;
        }
    }
}

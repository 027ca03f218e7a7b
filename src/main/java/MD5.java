// MD5 (RFC 1321) on DigestBase: processBlock takes one little-endian word,
// every sixteenth word runs the rounds.
public final class MD5 extends DigestBase {
    /**
     * Rotation amounts, four per round, indexed by round * 4 + (i & 3).
     */
    private static final int[] SHIFTS = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};
    private static final int[] SINES = new int[64];

    static {
        for (int i = 0; i < 64; i++) {
            // Entry i is the integer part of |sin(i + 1)| * 2^32; the cast through long keeps the
            // low 32 bits, so values over 2^31 become negative ints.
            SINES[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
        }
    }

    private int[] state = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};
    private int[] words = new int[16];
    private int wordCount = 0;
    public byte[] digest = new byte[16];

    public void processBlock(byte[] block, int offset) {
        // Assembles a little-endian word: bytes 01 02 03 04 give 0x04030201.
        words[wordCount++] = (block[offset] & 0xFF) | ((block[offset + 1] & 0xFF) << 8)
                | ((block[offset + 2] & 0xFF) << 16) | ((block[offset + 3] & 0xFF) << 24);
        if (wordCount == 16) {
            rounds();
        }
    }

    public void processLength(long length) {
        // Words 14 and 15 take the 64-bit length, low word first; with 15 words filled, that block
        // is run first and the length goes into a fresh zeroed block.
        if (wordCount > 14) {
            rounds();
        }
        words[14] = (int) length;
        words[15] = (int) (length >>> 32);
    }

    public void computeDigest() {
        // Runs the last block, so processLength must come first to place the length.
        rounds();
        for (int i = 0; i < 16; i++) {
            digest[i] = (byte) (state[i >> 2] >>> (8 * (i & 3)));
        }
    }

    private void rounds() {
        int a = state[0], b = state[1], c = state[2], d = state[3];
        for (int i = 0; i < 64; i++) {
            int f, g, round = i >> 4;
            if (round == 0) {
                f = (b & c) | (~b & d);
                g = i;
            } else if (round == 1) {
                f = (d & b) | (~d & c);
                g = (5 * i + 1) & 15;
            } else if (round == 2) {
                f = b ^ c ^ d;
                g = (3 * i + 5) & 15;
            } else {
                f = c ^ (b | ~d);
                g = (7 * i) & 15;
            }
            int x = a + f + SINES[i] + words[g];
            int s = SHIFTS[(round << 2) | (i & 3)];
            a = d;
            d = c;
            c = b;
            // Rotates x left by s and adds b; the three assignments above shift the registers.
            b = b + ((x << s) | (x >>> (32 - s)));
        }
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
        // Zeroing makes a partly filled final block read as zero padding.
        for (int i = 0; i < 16; i++) {
            words[i] = 0;
        }
        wordCount = 0;
    }
}

/**
 * Buffers input into blocks of buffer.length bytes and hands each full block to processBlock.
 */
public abstract class DigestBase {
    private byte[] buffer = new byte[4];
    private int bufferPos = 0;
    private long byteCount;

    /**
     * algorithm-specific blocksize processing function
     *
     * @param block  an array containing the bytes to process
     * @param offset an offset into block where the data is to be processed
     */
    public abstract void processBlock(byte[] block, int offset);

    /**
     * loads the count of bits processed
     *
     * @param length The number of bits that had been processed.
     */
    public abstract void processLength(long length);

    // post-processing to get the final output digest
    public abstract void computeDigest();

    public final void updateByte(byte v) {
        buffer[bufferPos++] = v;
        if (bufferPos == buffer.length) {
            processBlock(buffer, 0);
            bufferPos = 0;
        }
        byteCount++;
    }

    public final void updateBytes(byte[] src, int srcPos, int length) {
        while ((bufferPos != 0) && (length > 0)) {
            updateByte(src[srcPos]);
            srcPos++;
            length--;
        }
        // Strictly greater, so an exact final block goes through the buffer. Example: bufferPos 2,
        // length 11: two bytes complete one block, two blocks are read straight from src, one byte
        // stays buffered.
        while (length > buffer.length) {
            processBlock(src, srcPos);
            srcPos += buffer.length;
            length -= buffer.length;
            byteCount += buffer.length;
        }
        while (length > 0) {
            updateByte(src[srcPos]);
            srcPos++;
            length--;
        }
    }

    public final void finish() {
        // save the number of bits
        long bitCount = byteCount << 3;

        // bitCount was taken first because updateByte also counts padding. Pads with 0x80 then
        // zeros to the block end; 5 bytes give bitCount 40 and two zero bytes.
        updateByte((byte) 128);
        while (bufferPos != 0) {
            updateByte((byte) 0);
        }
        processLength(bitCount);
        computeDigest();
    }

    public void reset() {
        // Only base state is cleared; subclass state is untouched.
        byteCount = 0;
        bufferPos = 0;
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
    }
}

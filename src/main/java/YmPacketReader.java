/**
 * Reads one framed packet from a ByteSource and keeps its fields: a 20-byte header whose first
 * four bytes must equal expectedHeader, then a body whose length comes from the header, parsed
 * into the store for lookup. When the signature doesn't match, it resynchronises by sliding the
 * header window one byte at a time, up to 2048 bytes. It reports start, success or failure as
 * "Damage" events and meanwhile runs a TickThread whose onTimer reports a timeout. readPacket
 * returns the new state: 1 when parsed, 2 when the source returned null, and 3 when resync gave
 * up. reset and both timer-stopping paths hold the object's lock.
 */
public final class YmPacketReader implements TimerListener {

    /**
     * Body length and packet id are big-endian 16-bit values from the header, so each ranges 0 to
     * 65535.
     */
    public int bodyLength;
    public int packetId;
    /**
     * Four unsigned bytes from the header; reset allocates a fresh array, so a caller's old
     * reference keeps old values.
     */
    public int[] sessionId;
    public int state;
    
    /**
     * Holds only the last packet's fields, since reset clears it before each read.
     */
    public KeyValueList store = new KeyValueList();
    public String expectedHeader;
    public TickThread recoverTimer;

    public CallbackRegistry listeners = new CallbackRegistry("YMData");

    public YmPacketReader(Object listener, String header) {
        reset();
        listeners.add(listener);
        this.expectedHeader = header;
    }

    /**
     * Nulls the store, so lookup can't be used afterwards.
     */
    public final void release() {

        if (listeners != null) {
            listeners.dispose();
            listeners = null;
        }

        if (recoverTimer != null) {
            recoverTimer.stop();
            recoverTimer = null;
        }

        sessionId = null;
        store.clear();
        store = null;
    }

    public final String lookup(String k) {
        return store.get(k);
    }

    /**
     * Also stops any running recovery timer, so calling it from readPacket ends an earlier
     * recovery.
     */
    public final synchronized void reset() {
        if (recoverTimer != null) {
            recoverTimer.stop();
            recoverTimer = null;
        }
        bodyLength = 0;
        packetId = 0;
        sessionId = new int[4];
        store.clear();
        state = 0;
    }

    public final int readPacket(ByteSource source) {


        String signature;
        byte[] body;
        byte[] header;

        reset();

        header = source.read(20);
        if (header != null) {
           
            // Each byte is widened to a char, so the four header bytes compare one-to-one with the
            // characters of expectedHeader.
            signature = "" + (char) header[0] + (char) header[1] + (char) header[2] + (char) header[3];

            if (!signature.equals(expectedHeader)) {

                listeners.dispatchString("Damage", "Recover Start");

                recoverTimer = new TickThread();
                recoverTimer.sleepMillis = 1000;
                recoverTimer.listeners.add(this);
                recoverTimer.start();

                // Each miss shifts bytes 1 to 19 down one place and appends one new byte, so the
                // window advances one byte per iteration until the signature matches or 2048 bytes
                // have been skipped.
                int skipped = 0;
                boolean damageRecovered = false;

                // slide the 20-byte header one byte at a time until the signature matches
                while (skipped < 2048) {

                    signature = "" + (char) header[0] + (char) header[1] + (char) header[2]
                            + (char) header[3];

                    if (!signature.equals(expectedHeader)) {
                        for (int i = 0; i < 20 - 1; i++) {

                            header[i] = header[i + 1];
                        }
                        body = source.read(1);
                        if (body != null) {
                            header[20 - 1] = body[0];
                        } else {
                            // Running out of input during resync resets everything, which also
                            // stops the timer, and reports state 2.
                            reset();
                            state = 2;
                            return state;
                        }
                        skipped++;
                    } else {
                        damageRecovered = true;
                        break;
                    }
                }

                synchronized (this) {
                    if (recoverTimer != null) {
                        recoverTimer.stop();
                        recoverTimer = null;
                    }
                }

                if (!damageRecovered) {
                    listeners.dispatchString("Damage", "Recover maxsimum byte reached");
                    reset();
                    state = 3;
                    return state;
                }

                listeners.dispatchString("Damage", "Recover success");

            }


            // For example, bytes 0x01 and 0x2C at offsets 8 and 9 give 256 + 44 = 300 body bytes.
            bodyLength = (unsignedByte(header[8]) << 8)
                    + (unsignedByte(header[9]));
            packetId = (unsignedByte(header[10]) << 8)
                    + (unsignedByte(header[11]));
            sessionId[0] = unsignedByte(header[16]);
            sessionId[1] = unsignedByte(header[17]);
            sessionId[2] = unsignedByte(header[18]);
            sessionId[3] = unsignedByte(header[19]);

            body = source.read(bodyLength);

            if (body != null) {

                /*
                 * read message content *
                 */

                Utils.print(packetId + "=" + bodyLength + "=" + Utils.stringFrom(body));

                KeyValueList.parse(store, Utils.stringFrom(body));

                state = 1;

            } else {

                reset();
                state = 2;
            }
        } else {
            reset();
            state = 2;
        }

        return state;

    }

    /**
     * Masking removes sign extension, so byte -1 becomes 255.
     */
    private static int unsignedByte(byte b) {
        return (b & 0xFF);
    }

    /**
     * Once the tick passed in exceeds 600, reports a timeout and stops the timer under the same
     * lock readPacket uses, so only one side stops and nulls it.
     */
    public final int onTimer(String source, int tick) {
        if (tick > 600) {

            listeners.dispatchString("Damage", "Recover TimeOut");
            synchronized (this) {
                if (recoverTimer != null) {
                    recoverTimer.stop();
                    recoverTimer = null;
                }
            }

        }
        return 0;
    }
}

public final class YmPacketReader implements TimerListener {

    public int bodyLength;
    public int packetId;
    public int[] flags;
    public int state;
    
    public KeyValueList store = new KeyValueList();
    public String expectedHeader;
    public TickThread recoverTimer;

    public CallbackRegistry listeners = new CallbackRegistry("YMData");

    public YmPacketReader(Object listener, String header) {
        reset();
        listeners.add(listener);
        this.expectedHeader = header;
    }

    public final void release() {

        if (listeners != null) {
            listeners.dispose();
            listeners = null;
        }

        if (recoverTimer != null) {
            recoverTimer.stop();
            recoverTimer = null;
        }

        flags = null;
        store.clear();
        store = null;
    }

    public final String lookup(String k) {
        return store.get(k);
    }

    public final synchronized void reset() {
        if (recoverTimer != null) {
            recoverTimer.stop();
            recoverTimer = null;
        }
        bodyLength = 0;
        packetId = 0;
        flags = new int[4];
        store.clear();
        state = 0;
    }

    public final int readPacket(ByteSource f) {


        String b;
        String t;
        byte[] bk;
        byte[] bb;
        int m;

        reset();

        bb = f.read(20);
        if (bb != null) {
           
            t = "" + (char) bb[0] + (char) bb[1] + (char) bb[2] + (char) bb[3];

            if (!t.equals(expectedHeader)) {

                listeners.dispatchString("Damage", "Recover Start");

                recoverTimer = new TickThread();
                recoverTimer.sleepMillis = 1000;
                recoverTimer.listeners.add(this);
                recoverTimer.start();

                int j = 0;
                boolean damageRecovered = false;

                // slide the 20-byte header one byte at a time until the signature matches
                while (j < 2048) {

                    t = "" + (char) bb[0] + (char) bb[1] + (char) bb[2]
                            + (char) bb[3];

                    if (!t.equals(expectedHeader)) {
                        for (int i = 0; i < 20 - 1; i++) {

                            bb[i] = bb[i + 1];
                        }
                        bk = f.read(1);
                        if (bk != null) {
                            bb[20 - 1] = bk[0];
                        } else {
                            reset();
                            state = 2;
                            return state;
                        }
                        j++;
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


            bodyLength = (unsignedByte(bb[8]) << 8)
                    + (unsignedByte(bb[9]));
            packetId = (unsignedByte(bb[10]) << 8)
                    + (unsignedByte(bb[11]));
            b = "" + (char) bb[12] + (char) bb[13]
                    + (char) bb[14] + (char) bb[15];
            flags[0] = unsignedByte(bb[16]);
            flags[1] = unsignedByte(bb[17]);
            flags[2] = unsignedByte(bb[18]);
            flags[3] = unsignedByte(bb[19]);

            bk = f.read(bodyLength);

            if (bk != null) {

                /*
                 * read message content *
                 */

                m = packetId;
                Utils.print(m + "=" + bodyLength + "=" + Utils.stringFrom(bk));

                KeyValueList.parse(store, Utils.stringFrom(bk));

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

    private static int unsignedByte(byte b) {
        return (b & 0xFF);
    }

    public final int onTimer(String sender, int panic) {
        if (panic > 600) {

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

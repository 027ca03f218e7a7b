/*
 * Runs one socket connection to the messenger server on its own reader thread. It reports that
 * connection to the listeners on the phone's event thread through Delivery, which blocks the
 * reader until they answer. run opens the socket and then loops: awaitData blocks for one byte and
 * keeps it in pending, and a Data delivery lets the listeners take the packet through read, which
 * returns pending first. The reader field names the one current thread. connect and close replace
 * or clear it, and a thread that is no longer current ends without reporting anything.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

// The socket to the messenger server: connects on its own thread and hands each packet
// to the "SockClient" listeners ("Data") until one answers other than 1. The listeners run on
// the phone's event thread, as its keys do: MicroEmulator's screens are not safe to change
// from two threads at once.
public final class ByteSource implements Runnable {
    public CallbackRegistry listeners = new CallbackRegistry("SockClient");
    private SocketConnection connection;
    private InputStream input;
    private OutputStream output;
    private String address;
    private Thread reader;
    private int pending = -1;

    public final void connect(String host, int port) {
        close();
        address = host + ":" + port;
        reader = new Thread(this);
        reader.start();
    }

    public final void run() {
        Thread self = Thread.currentThread();
        String event = "Close";
        String reason = "Connection closed";
        InputStream stream;
        try {
            new Delivery("Connecting", address).deliver();
            SocketConnection opened = (SocketConnection) Connector.open("socket://" + address);
            synchronized (this) {
                // close or a newer connect ran while Connector.open was blocking, so the new
                // socket is dropped and nothing is reported from this thread.
                if (reader != self) {
                    opened.close();
                    return;
                }
                connection = opened;
                input = connection.openInputStream();
                output = connection.openOutputStream();
                stream = input;
                pending = -1;
            }
            new Delivery("Connected", "").deliver();
            while (reader == self && awaitData(stream) && new Delivery("Data", null).deliver() == 1) {
            }
        } catch (Exception e) {
            event = "Error";
            reason = e.getMessage();
        }
        // A listener answering 0 to Data ends the loop, and the listeners then get Close with
        // Connection closed. A failed Connector.open, or an exception thrown by a listener and
        // rethrown by deliver, arrives as Error with its message.
        if (reader == self) {
            close();
            new Delivery(event, reason).deliver();
        }
    }

    // Waits on the reader's thread for the next byte, so that the listeners read a packet that has come.
    private boolean awaitData(InputStream stream) {
        int next;
        try {
            // A failed read or end of stream (-1) ends the loop quietly, so the listeners then get
            // Close, not Error.
            next = stream.read();
        } catch (Exception e) {
            return false;
        }
        if (next < 0) {
            return false;
        }
        pending = next;
        return true;
    }

    public final byte[] read(int n) {
        byte[] data = new byte[n];
        try {
            int offset = 0;
            // Example: read(4) after awaitData saw 0x59 puts 0x59 in data[0] and reads the other
            // three bytes from input; read(0) leaves pending for the next call.
            if (pending >= 0 && n > 0) {
                data[offset++] = (byte) pending;
                pending = -1;
            }
            while (offset < n) {
                int count;
                // Loops because one stream read may return fewer bytes than asked; end of stream
                // before n bytes, or any exception, gives null instead of a short array.
                if ((count = input.read(data, offset, n - offset)) < 0) {
                    return null;
                }
                offset += count;
            }
        } catch (Exception e) {
            return null;
        }
        return data;
    }

    /**
     * Synchronized with close, so output is not set to null halfway through a write; a failure is
     * only printed and the caller is not told.
     */
    public final synchronized void send(byte[] data) {
        if (data != null && output != null) {
            try {
                output.write(data);
                output.flush();
            } catch (Exception e) {
                Utils.print("Error ByteSource,Send:" + e.getMessage());
            }
        }
    }

    // Closes without telling the listeners: it runs inside their own Close handler.
    public final synchronized void close() {
        reader = null;
        try {
            if (input != null) {
                input.close();
            }
        } catch (Exception e) {
        }
        try {
            if (output != null) {
                output.close();
            }
        } catch (Exception e) {
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
        input = null;
        output = null;
        connection = null;
    }

    public final void reset() {
        close();
        // Unlike the reader's own Close, this dispatch runs on the calling thread and not through
        // a Delivery.
        listeners.dispatchString("Close", "Connection reset");
    }

    public final void release() {
        close();
        listeners.dispose();
    }

    // One event for the listeners, run on the phone's event thread while the reader waits for its answer.
    private final class Delivery implements Runnable {
        private final String event;
        private final String text;
        private int result;
        private RuntimeException error;
        private boolean done;

        Delivery(String event, String text) {
            this.event = event;
            this.text = text;
        }

        public final void run() {
            try {
                // A null text marks a Data delivery, which passes this ByteSource so listeners can
                // call read; every other event carries a string.
                result = text == null ? listeners.dispatchStream(event, ByteSource.this) : listeners.dispatchString(event, text);
            } catch (RuntimeException e) {
                error = e;
            }
            synchronized (this) {
                done = true;
                notifyAll();
            }
        }

        final synchronized int deliver() {
            // deliver holds this object's monitor only until wait releases it, which lets run set
            // done. A RuntimeException from a listener is kept and thrown again on the reader
            // thread. An interrupt gives 0, which ends the Data loop.
            Main.display.callSerially(this);
            try {
                while (!done) {
                    wait();
                }
            } catch (InterruptedException e) {
                return 0;
            }
            if (error != null) {
                throw error;
            }
            return result;
        }
    }
}

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

// The socket to the messenger server: connects on its own thread and hands each packet
// to the "SockClient" listeners ("Data") until one answers other than 1.
public final class ByteSource implements Runnable {
    public CallbackRegistry listeners = new CallbackRegistry("SockClient");
    private SocketConnection connection;
    private InputStream input;
    private OutputStream output;
    private String address;
    private Thread reader;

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
        try {
            listeners.dispatchString("Connecting", address);
            SocketConnection opened = (SocketConnection) Connector.open("socket://" + address);
            synchronized (this) {
                if (reader != self) {
                    opened.close();
                    return;
                }
                connection = opened;
                input = connection.openInputStream();
                output = connection.openOutputStream();
            }
            listeners.dispatchString("Connected", "");
            while (reader == self && listeners.dispatchStream("Data", this) == 1) {
            }
        } catch (Exception e) {
            event = "Error";
            reason = e.getMessage();
        }
        if (reader == self) {
            close();
            listeners.dispatchString(event, reason);
        }
    }

    public final byte[] read(int n) {
        byte[] data = new byte[n];
        try {
            int offset = 0;
            while (offset < n) {
                int count;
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
        listeners.dispatchString("Close", "Connection reset");
    }

    public final void release() {
        close();
        listeners.dispose();
    }
}

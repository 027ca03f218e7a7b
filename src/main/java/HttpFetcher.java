/*
 * Downloads a URL over HTTPS with GET into an in-memory byte buffer and keeps a readable error
 * message in a separate text buffer. Callers take the shared object from getInstance, call fetch,
 * then read getBody when it returns true or getText when it returns false. Each fetch clears both
 * buffers first and closes the stream and connection on every exit path. release resets the shared
 * object and drops it, so the next getInstance builds fresh buffers.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpsConnection;
import javax.microedition.pki.CertificateException;

public final class HttpFetcher {
    public HttpsConnection connection;
    public InputStream input;
    /**
     * Raw response bytes, appended 1024-byte chunk by chunk during fetch.
     */
    public ByteArrayOutputStream body = new ByteArrayOutputStream();
    /**
     * Holds only error messages; it is left empty after a successful fetch.
     */
    public StringBuffer text = new StringBuffer();

    public static HttpFetcher instance = null;

    public final String getBody() {
        return Utils.stringFrom(body.toByteArray());
    }

    public final String getText() {
        return text.toString();
    }

    /**
     * Nulls both buffers, which leaves the object unusable, so release pairs it with dropping the
     * shared reference so getInstance never hands it out again.
     */
    private void reset() {
        closeConnection();
        body = null;
        text = null;
    }

    /**
     * The stream is closed before the connection, and any close failure is swallowed so error
     * paths still return their own result.
     */
    private void closeConnection() {
        try {
            if (input != null) {
                input.close();
                input = null;
            }
            if (connection == null) return;
            connection.close();
            connection = null;
        } catch (Exception e) {
        }
    }

    private void clearBuffers() {
        try {
            text.delete(0, text.length());
            body.reset();
        } catch (Exception e) {
        }
    }

    public final boolean fetch(String url) {
        try {
            clearBuffers();
            connection = (HttpsConnection) Connector.open(url);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("If-Modified-Since", "29 Oct 1999 19:43:31 GMT");
            connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            connection.setRequestProperty("Content-Language", "en-US");

            int code;
            // Any status other than 200, including 304, counts as failure and puts the code in
            // text.
            if ((code = connection.getResponseCode()) != 200) {
                text.append("HTTP Error: ").append(code);
                closeConnection();
                return false;
            }
            // The two-minute deadline is checked only after each read returns, so a read that
            // blocks is not cut short by it.
            long timeout = System.currentTimeMillis() + 120000;
            input = connection.openInputStream();
            int len = 0;
            byte[] data = null;
            do {
                len = input.read(data = new byte[1024]);
                // End of stream means the whole body arrived; this is the only path that returns
                // true.
                if (len == -1) {
                    closeConnection();
                    return true;
                }
                body.write(data, 0, len);
            } while (System.currentTimeMillis() <= timeout);

            text.append("Error Time Out: 120 Second");
            closeConnection();
            return false;
        } catch (CertificateException e) {
            text.append("Error Certificate: ").append(e.getMessage());
            closeConnection();
            return false;
        } catch (Exception e) {
            text.append("General Error Opening: ").append(url);
            if (e.getMessage() != null && e.getMessage().length() > 0) {
                text.append(" ").append(e.getMessage());
            }
            closeConnection();
            return false;
        }
    }

    public static HttpFetcher getInstance() {
        if (instance == null) {
            instance = new HttpFetcher();
        }
        return instance;
    }

    public static void release() {
        if (instance != null) {
            instance.reset();
        }
        instance = null;
    }
}

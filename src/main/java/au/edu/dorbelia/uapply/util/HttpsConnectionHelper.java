/*
 * Prepares, runs and closes one HTTPS request. Callers first call setConnectionParameters, or
 * setPostConnectionParameters for a body, then httpsConnect, then write any body, then read the
 * status and input stream, and finally call httpsDisconnect. Every method except httpsDisconnect
 * uses mConnection, which exists only after one of the two setup calls.
 */
package au.edu.dorbelia.uapply.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Wraps one HttpsURLConnection to a service of the app.
 */
public class HttpsConnectionHelper {

    private final URL mUrl;
    private final int mReadTimeout;
    private final int mConnectTimeout;
    private final String mMethod;
    private HttpsURLConnection mConnection;

    public HttpsConnectionHelper(URL url, int readTimeout, int connectTimeout, String method) {
        mUrl = url;
        mReadTimeout = readTimeout;
        mConnectTimeout = connectTimeout;
        mMethod = method;
    }

    public void setConnectionParameters() throws IOException {
        if (mUrl == null)
            throw new IOException("No URL");
        // openConnection on a plain http URL does not give an HttpsURLConnection, so this cast
        // fails for such URLs.
        mConnection = (HttpsURLConnection) mUrl.openConnection();
        mConnection.setReadTimeout(mReadTimeout);
        mConnection.setConnectTimeout(mConnectTimeout);
        mConnection.setRequestMethod(mMethod);
        mConnection.setDoInput(true);
    }

    /**
     *  Sets up the connection to send a form encoded body of the given length
     */
    public void setPostConnectionParameters(boolean doOutput, int length) throws IOException {
        // Opens the connection itself, so callers must not also call setConnectionParameters,
        // which would open a second one.
        setConnectionParameters();
        mConnection.setDoOutput(doOutput);
        // The length must match the bytes written exactly, or writing or closing the stream fails.
        mConnection.setFixedLengthStreamingMode(length);
        mConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    }

    public void httpsConnect() throws IOException {
        mConnection.connect();
    }

    public boolean isHttpsResponseOK() throws IOException {
        // Only status 200 counts as OK; other 2xx codes return false. This call also sends the
        // request if that has not happened yet.
        return mConnection.getResponseCode() == HttpsURLConnection.HTTP_OK;
    }

    public InputStream getHttpsConnectionInputStream() throws IOException {
        return mConnection.getInputStream();
    }

    public OutputStream getHttpsConnectionOutputStream() throws IOException {
        return mConnection.getOutputStream();
    }

    public void httpsDisconnect() {
        // Checks for null so it can run in a finally block after a failed setup.
        if (mConnection != null)
            mConnection.disconnect();
    }
}

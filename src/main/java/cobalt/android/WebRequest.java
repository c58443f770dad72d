package cobalt.android;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Container for web request parameters and responses.
 *
 * Requests are directed by an instance of the WebClient class and executed on a
 * shared thread pool.
 */
public class WebRequest implements Runnable {
    // Converts ticks to milliseconds, limited to the maximum time supported by Java methods.
    private static int translateTimeout(long rawTickTimeout) {
        // Examples: -5 ticks gives 0, which HttpURLConnection treats as no timeout; 500 ticks
        // gives 1; 2500 gives 2; 3000000000000 clamps to 2147483647.
        if (rawTickTimeout < 0L)
            return 0; // Negative means no timeout.

        // Integer division truncates, so 1999 ticks become 1 ms.
        long millisecondTimeout = rawTickTimeout / Core.TICKS_PER_MILLISECOND;

        if (millisecondTimeout == 0L)
            return 1; // Zero would mean no timeout, so use 1 for instant timeout.

        if (millisecondTimeout > Integer.MAX_VALUE)
            return Integer.MAX_VALUE;

        return (int)millisecondTimeout;
    }

    WebRequest(WebClient owner, long handle)
    {
        this.owner = owner;
        this.handle = handle;
    }

    /**
     * The URI is resolved on the caller's thread; the network work then runs on a pool thread via
     * run.
     */
    private void onStart()
    {
        // Resolve URI
        String path = getRequestPath(handle);

        this.uri = owner.getBaseUri();
        if (!this.uri.endsWith("/") && !path.startsWith("/"))
            this.uri += "/";

        this.uri += path;

        // Start request.
        threadPool.execute(this);
    }

    @Override
    public void run()
    {
        // Reset first so the finally block only disconnects a connection opened during this run.
        this.con = null;

        try {
            doRun();
        } finally {
            if (this.con != null)
            {
                this.con.disconnect();
                this.con = null;
            }

            // In finally, so release is the last native call with this handle on every exit from
            // doRun, including early returns and unchecked exceptions.
            release(this.handle);
        }
    }

    private void doRun()
    {
        // Make sure this request wasn't aborted before run started.
        if (checkAborted())
            return;

        // Create connection.
        URL url;
        try {
            url = new URL(this.uri);
        } catch (MalformedURLException e)
        {
            // Java-side failures all report type -1 with a message.
            notifyFailed(this.handle, -1, "invalid URL: " + this.uri);
            return;
        }

        try {
            this.con = (HttpURLConnection)url.openConnection();
        } catch (IOException e)
        {
            notifyFailed(this.handle, -1, e.getMessage());
            return;
        }

        // See if request was aborted on another thread while Connection was being created.
        if (checkAborted())
            return;

        // Configure connection with request data.
        String method = getRequestMethod(this.handle);
        try {
            this.con.setRequestMethod(method);
        } catch (ProtocolException e)
        {
            notifyFailed(this.handle, -1, "invalid HTTP method: " + method);
            return;
        }

        // The arrays are sized from the native count, and getRequestHeaders fills them in place,
        // so both must describe the same header set.
        int numHeaders = getRequestHeaderCount(this.handle);
        String[] headerNames = new String[numHeaders];
        String[] headerValues = new String[numHeaders];
        getRequestHeaders(this.handle, headerNames, headerValues);

        for (int i = 0; i < numHeaders; ++i)
            this.con.setRequestProperty(headerNames[i], headerValues[i]);

        int conTimeout = translateTimeout(getConnectTimeout(this.handle));
        int ioTimeout = translateTimeout(getIoTimeout(this.handle));

        this.con.setConnectTimeout(conTimeout);
        this.con.setReadTimeout(ioTimeout);

        // Abort is checked after configuration so an aborted request sends no body bytes.
        if (checkAborted())
            return;

        // Upload request body if any.
        byte[] buf = new byte[4069];
        long bodyRemaining = getRequestBodyLength(this.handle);

        // Output is enabled only when a body is reported. A negative length never counts down to
        // zero, so upload then runs until readRequestBody returns 0.
        if (bodyRemaining != 0L)
        {
            this.con.setDoOutput(true);

            OutputStream out = null;
            try {
                out = this.con.getOutputStream();

                while (bodyRemaining != 0L) {
                    // Checked before every chunk; returning here still closes the stream and
                    // discards the body in the finally below.
                    if (checkAborted())
                        return;

                    // Read some body data.
                    int toRead = buf.length;
                    int numRead = readRequestBody(this.handle, buf, 0, toRead);
                    // Zero ends the upload even when bodyRemaining is still positive.
                    if (numRead == 0)
                        break; // End of data.

                    // Upload to web server.
                    out.write(buf, 0, numRead);

                    bodyRemaining -= numRead;
                }
            } catch (SocketTimeoutException e)
            {
                notifyTimedOut(this.handle);
                return;
            } catch (IOException e)
            {
                notifyFailed(this.handle, -1, e.getMessage());
                return;
            }
            finally {
                if (out != null)
                {
                    try {
                        out.close();
                    } catch (IOException e) {
                        Log.d("CoWebRequest", "Error closing HttpURLConnection output stream", e);
                    }
                }
                // Runs on every exit from the upload, including abort, timeout and error, so the
                // native body is always discarded once the upload ends.
                discardRequestBody(this.handle);
            }
        }

        int statusCode;
        String statusText;

        // getResponseCode sends the request if that has not happened yet, so it may time out.
        // SocketTimeoutException is an IOException subclass and must be caught first to be
        // reported separately.
        try{
            statusCode = this.con.getResponseCode();
            statusText = this.con.getResponseMessage();
        } catch (SocketTimeoutException e)
        {
            notifyTimedOut(this.handle);
            return;
        } catch (IOException e)
        {
            notifyFailed(this.handle, -1, e.getMessage());
            return;
        }

        if (checkAborted())
            return;

        for (int i = 0; ; ++i) {
            String name = this.con.getHeaderFieldKey(i);
            if (name == null && i == 0)
                continue; // Field 0 may be the status line, which has no name.
            if (name == null)
                break; // Missing name is treated as the end of the headers.

            String value = this.con.getHeaderField(i);
            // The native side always receives a non-null value.
            if (value == null)
                value = "";

            processResponseHeader(this.handle, name, value);
        }

        // Notify requesting code that response status and headers are available.
        notifyGotResponse(this.handle, statusCode, statusText);

        // Download response body, which is available at this point.
        InputStream in;
        try {
            in = this.con.getInputStream();
        } catch (IOException e)
        {
            // Fall back to the error stream, which carries the body when the server
            // responds with an error.
            in = this.con.getErrorStream();
        }

        // The error stream may be null when the response has no body; the request then goes
        // straight to notifyDone.
        if (in != null)
        {
            try {
                for (;;) {
                    // Abort is checked before each read; the finally still closes the stream.
                    if (checkAborted())
                        return;

                    int numRead = in.read(buf);
                    if (numRead == -1)
                        break;

                    // Zero-length reads are skipped rather than passed on as data.
                    if (numRead != 0)
                        processResponseData(this.handle, buf, 0, numRead);
                }
            } catch (SocketTimeoutException e)
            {
                notifyTimedOut(this.handle);
                return;
            } catch (IOException e)
            {
                notifyFailed(this.handle, -1, e.getMessage());
                return;
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.d("CoWebRequest", "Error closing HttpURLConnection input (or error) stream", e);
                }
            }
        }

        // Success!
        notifyDone(this.handle);
    }

    private void onAbort()
    {
        // The flag is written on the caller's thread and read on a pool thread, so both sides use
        // this monitor to see each other's writes.
        synchronized(this) {
            this.isAborted = true;
        }
    }

    private boolean checkAborted()
    {
        synchronized(this) {
            if (!this.isAborted)
                return false;
        }

        // Called after leaving the lock, so onAbort never waits on this native callback. Every
        // caller returns on true, so a run reports abort at most once.
        notifyAborted(this.handle);
        return true;
    }

    // Pool of threads used to execute web requests.
    private static ExecutorService threadPool = Executors.newCachedThreadPool();

    // Web client that directed this request.
    private WebClient owner;

    // Flag to indicate that this request has been aborted.
    private boolean isAborted;

    // URI (absolute) to which request is being sent.
    private String uri;

    // Retained connection configured with request details while running.
    private HttpURLConnection con;

    // Reference to native implementation of WebRequest that created this instance.
    private long handle;

    static {
        // Loading the library here binds the native methods before any request runs.
        System.loadLibrary(Config.SHARED_LIBRARY_NAME);
    }
    
    private static native long getConnectTimeout(long handle);
    private static native long getIoTimeout(long handle);
    private static native String getRequestPath(long handle);
    private static native String getRequestMethod(long handle);
    private static native int getRequestHeaderCount(long handle);
    private static native void getRequestHeaders(long handle, String[] names, String[] values);
    private static native long getRequestBodyLength(long handle);
    private static native int readRequestBody(long handle, byte[] data, int offset, int length);
    private static native void discardRequestBody(long handle);
    private static native void notifyGotResponse(long handle, int status, String state);
    private static native void processResponseHeader(long handle, String name, String value);
    private static native void processResponseData(long handle, byte[] data, int offset, int length);
    private static native void notifyDone(long handle);
    private static native void notifyFailed(long handle, int type, String message);
    private static native void notifyTimedOut(long handle);
    private static native void notifyAborted(long handle);
    private static native void release(long handle);
}

// Stand-in for the native methods of cobalt.android.WebRequest (library "popbugs"): the engine's
// side of a web request, answered from and recorded in the request's Engine.RequestRecord.
package stubs.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "cobalt.android.WebRequest", isInAndroidSdk = false)
public class ShadowWebRequest {
    @Implementation
    protected static long getConnectTimeout(long handle) {
        return Engine.liveRequest(handle).connectTimeout;
    }

    @Implementation
    protected static long getIoTimeout(long handle) {
        return Engine.liveRequest(handle).ioTimeout;
    }

    @Implementation
    protected static String getRequestPath(long handle) {
        return Engine.liveRequest(handle).path;
    }

    @Implementation
    protected static String getRequestMethod(long handle) {
        return Engine.liveRequest(handle).method;
    }

    @Implementation
    protected static int getRequestHeaderCount(long handle) {
        String[][] headers = Engine.liveRequest(handle).headers;
        return headers == null ? 0 : headers.length;
    }

    @Implementation
    protected static void getRequestHeaders(long handle, String[] names, String[] values) {
        String[][] headers = Engine.liveRequest(handle).headers;
        for (int i = 0; i < names.length; i++) {
            names[i] = headers[i][0];
            values[i] = headers[i][1];
        }
    }

    @Implementation
    protected static long getRequestBodyLength(long handle) {
        byte[] body = Engine.liveRequest(handle).body;
        return body == null ? 0L : body.length;
    }

    @Implementation
    protected static int readRequestBody(long handle, byte[] data, int offset, int length) {
        Engine.RequestRecord rec = Engine.liveRequest(handle);
        int n = rec.body == null ? 0 : Math.min(length, rec.body.length - rec.bodyRead);
        if (n > 0)
            System.arraycopy(rec.body, rec.bodyRead, data, offset, n);
        rec.bodyRead += n;
        return n;
    }

    @Implementation
    protected static void discardRequestBody(long handle) {
        Engine.liveRequest(handle).events.add("bodyDiscarded");
    }

    @Implementation
    protected static void notifyGotResponse(long handle, int status, String state) {
        Engine.RequestRecord rec = Engine.liveRequest(handle);
        rec.status = status;
        rec.statusText = state;
        rec.events.add("response");
    }

    @Implementation
    protected static void processResponseHeader(long handle, String name, String value) {
        Engine.liveRequest(handle).responseHeaders.put(name, value);
    }

    @Implementation
    protected static void processResponseData(long handle, byte[] data, int offset, int length) {
        Engine.RequestRecord rec = Engine.liveRequest(handle);
        synchronized (rec.data) {
            rec.data.write(data, offset, length);
        }
    }

    @Implementation
    protected static void notifyDone(long handle) {
        Engine.liveRequest(handle).events.add("done");
    }

    @Implementation
    protected static void notifyFailed(long handle, int type, String message) {
        Engine.RequestRecord rec = Engine.liveRequest(handle);
        rec.failType = type;
        rec.failMessage = message;
        rec.events.add("failed");
    }

    @Implementation
    protected static void notifyTimedOut(long handle) {
        Engine.liveRequest(handle).events.add("timedOut");
    }

    @Implementation
    protected static void notifyAborted(long handle) {
        Engine.liveRequest(handle).events.add("aborted");
    }

    @Implementation
    protected static void release(long handle) {
        Engine.RequestRecord rec = Engine.liveRequest(handle);
        rec.events.add("released");
        rec.released.countDown();
    }
}

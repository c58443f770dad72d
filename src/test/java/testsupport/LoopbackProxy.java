/*
 * Acts as an HTTP proxy on the loopback interface for tests. A daemon thread accepts connections
 * and serves each one on its own daemon thread. Plain requests carry an absolute URI. HTTPS
 * arrives as CONNECT, is answered 200 and then wrapped server-side in TLS with the key store from
 * the class's resource, and the inner request is read after that. Each parsed request is added to
 * requests before its answer is chosen, so await sees it even when the connection is dropped.
 */
package testsupport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stands in for every remote http(s) host: install() points the JVM's ProxySelector at a server on
 * 127.0.0.1 and makes HttpsURLConnection trust (only) its test certificate, for any host name.
 *
 *   proxy = LoopbackProxy.install();                       // @Before; uninstall() in @After
 *   proxy.answer("api.host.example/path", 200, "{}", "Content-Type", "application/json");
 *   proxy.answer("", 500, "");                             // "" matches all; default 200, empty
 *   LoopbackProxy.Request r = proxy.await(1);              // the 1st request, waited for up to 10 s
 *
 * Answers match a prefix of host + path + query, the last added wins. Status 0 drops the
 * connection after reading the request.
 */
public final class LoopbackProxy {
    /**
     * One parsed request. host has no port, path includes the raw query, and body is decoded as
     * UTF-8.
     */
    public static final class Request {
        public String method, host, path, body;
        /**
         * Keys are case-insensitive, so a lookup like "Content-Length" matches however the client
         * spelled it.
         */
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * Copy-on-write, so the test thread can read while handler threads append.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /**
     * Each entry holds prefix, status, body and header pairs. New entries go to index 0, so the
     * first match in iteration order is the latest added.
     */
    private final List<Object[]> answers = new CopyOnWriteArrayList<>();
    /**
     * Port 0 lets the OS pick a free port; the socket is bound only to loopback with a backlog of
     * 50.
     */
    private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final SSLContext ssl = SSLContext.getInstance("TLS");
    /**
     * These defaults are captured before the constructor replaces them, so uninstall can restore
     * them.
     */
    private final ProxySelector oldSelector = ProxySelector.getDefault();
    private final SSLSocketFactory oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final HostnameVerifier oldVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    public static LoopbackProxy install() throws Exception {
        return new LoopbackProxy();
    }

    private LoopbackProxy() throws Exception {
        char[] pass = "testpass".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // The same PKCS12 store supplies both the server key and the trust material, so clients
        // using the default factory trust the certificates in that store.
        ks.load(LoopbackProxy.class.getResourceAsStream("proxy.p12"), pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        Thread t = new Thread(() -> {
            // Once the server closes, accept throws, the exception is ignored, and the loop
            // condition then ends the thread.
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread h = new Thread(() -> serve(s));
                    h.setDaemon(true);
                    h.start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
        // Every URI now resolves to this proxy, for both http and https.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort())));
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        // Any host name is accepted, because the one test certificate answers for every host.
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
    }

    /**
     * Restores the captured defaults, then closes the socket, which ends the accept loop.
     */
    public void uninstall() throws IOException {
        ProxySelector.setDefault(oldSelector);
        HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
        HttpsURLConnection.setDefaultHostnameVerifier(oldVerifier);
        server.close();
    }

    public void answer(String prefix, int status, String body, String... headers) {
        // headers are name, value pairs, read two at a time when answering.
        answers.add(0, new Object[] {prefix, status, body, headers});
    }

    public Request await(int n) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about 10 s. If fewer than n requests arrive, get(n - 1)
        // throws.
        for (int i = 0; i < 1000 && requests.size() < n; i++) Thread.sleep(10);
        return requests.get(n - 1);
    }

    private void serve(Socket s) {
        // try-with-resources closes the accepted socket even when serving fails.
        try (Socket c = s) {
            Request r = new Request();
            InputStream in = s.getInputStream();
            String[] line = readHead(in, r);
            // The CONNECT target is host:port, and the port is stripped.
            if (line[0].equals("CONNECT")) {
                r.host = line[1].replaceAll(":.*", "");
                s.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                // Layers TLS over the already open socket in server mode. autoClose is true, so
                // closing t also closes s.
                SSLSocket t = (SSLSocket) ssl.getSocketFactory().createSocket(s, null, s.getPort(), true);
                t.setUseClientMode(false);
                s = t;
                in = t.getInputStream();
                // The CONNECT headers are cleared so only the tunnelled request's headers remain,
                // including its Content-Length.
                r.headers.clear();
                line = readHead(in, r);
                // Inside the tunnel the request line holds only the path and query.
                r.path = line[1];
            } else {
                URI u = URI.create(line[1]);
                r.host = u.getHost();
                r.path = u.getRawPath() + (u.getRawQuery() != null ? "?" + u.getRawQuery() : "");
            }
            r.method = line[0];
            // Reads exactly Content-Length bytes; with no such header the body is empty.
            r.body = new String(in.readNBytes(Integer.parseInt(r.headers.getOrDefault("Content-Length", "0"))), StandardCharsets.UTF_8);
            requests.add(r);
            // The default when no answer matches: 200, empty body, no extra headers.
            Object[] a = {"", 200, "", new String[0]};
            for (Object[] x : answers) {
                // Matching is on host plus path and query. For example, "api.example/list?a=1"
                // matches the prefix "api.example/list", and the first hit is the newest answer.
                if ((r.host + r.path).startsWith((String) x[0])) { a = x; break; }
            }
            // Returning here closes the socket without writing anything, so the client sees a
            // dropped connection.
            if ((int) a[1] == 0) return;
            byte[] body = ((String) a[2]).getBytes(StandardCharsets.UTF_8);
            // Connection: close and an exact Content-Length let the client read the whole body and
            // stop. The reason phrase is fixed text.
            StringBuilder h = new StringBuilder("HTTP/1.1 " + a[1] + " Answer\r\nConnection: close\r\nContent-Length: " + body.length + "\r\n");
            String[] hs = (String[]) a[3];
            // Appends the answer's extra headers, two array entries per header.
            for (int i = 0; i < hs.length; i += 2) h.append(hs[i]).append(": ").append(hs[i + 1]).append("\r\n");
            OutputStream out = s.getOutputStream();
            out.write(h.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();
            // Over TLS this closes the SSL socket, which closes the underlying socket too.
            s.close();
        } catch (IOException e) {
            // client went away
        }
    }

    /** Reads the headers into r and returns the request line's words. */
    private static String[] readHead(InputStream in, Request r) throws IOException {
        // The request line is split on spaces into method, target and version.
        String[] words = readLine(in).split(" ");
        // Headers end at the first empty line, and each header is split at its first colon.
        for (String l; !(l = readLine(in)).isEmpty(); ) {
            int c = l.indexOf(':');
            r.headers.put(l.substring(0, c).trim(), l.substring(c + 1).trim());
        }
        return words;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Reads byte by byte up to LF and drops CR, so both CRLF and bare LF line ends work. End
        // of stream before LF throws.
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new IOException("eof");
            if (c != '\r') b.write(c);
        }
        return b.toString(StandardCharsets.UTF_8);
    }
}

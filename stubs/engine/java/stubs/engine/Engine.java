// Stand-in for the native engine's state (library "popbugs"): what the engine received from each
// Game and web request, the engine's file system lookup through a mount list, and the entry point
// by which a run plays the engine's side of a web request. The shadows in this package fill it.
package stubs.engine;

import android.content.res.AssetManager;

import cobalt.android.ApkAssetDirectory;
import cobalt.android.FilePack;
import cobalt.android.FileSystem;
import cobalt.android.WebClient;
import cobalt.android.WebRequest;

import com.brinovan.popbugs.Game;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class Engine {
    private static final AtomicLong nextHandle = new AtomicLong();
    private static final Map<Long, GameRecord> games = new ConcurrentHashMap<Long, GameRecord>();
    private static final Map<Long, RequestRecord> requests = new ConcurrentHashMap<Long, RequestRecord>();
    private static volatile GameRecord lastGame;

    private Engine() {
    }

    /** A new non-zero handle for any engine object. */
    static long newHandle() {
        return nextHandle.incrementAndGet();
    }

    public static GameRecord lastGame() {
        return lastGame;
    }

    public static GameRecord game(long handle) {
        return games.get(handle);
    }

    public static RequestRecord request(long handle) {
        return requests.get(handle);
    }

    static GameRecord newGame(Game game) {
        GameRecord rec = new GameRecord(newHandle(), game);
        games.put(rec.handle, rec);
        lastGame = rec;
        return rec;
    }

    static GameRecord liveGame(long handle) {
        GameRecord rec = games.get(handle);
        if (rec == null || rec.destroyed)
            throw new IllegalStateException("no game " + handle);
        return rec;
    }

    public static final class GameRecord {
        public final long handle;
        public final Game game;
        public volatile FileSystem.MountPointList mountPoints;
        public volatile String startScript;
        public volatile Object[] startParams;
        public volatile byte[] startScriptContents;
        public volatile int screenWidth, screenHeight;
        public final Map<String, Object> values = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
        public final List<String> deviceIds = Collections.synchronizedList(new ArrayList<String>());
        public final Map<String, Object> callbacks = new ConcurrentHashMap<String, Object>();
        public final List<ScriptCall> scriptCalls = Collections.synchronizedList(new ArrayList<ScriptCall>());
        public final AtomicInteger ticks = new AtomicInteger(), renders = new AtomicInteger();
        public volatile long lastTickNow;
        public final List<String> touches = Collections.synchronizedList(new ArrayList<String>());
        public volatile Boolean focused;
        public final AtomicInteger renderContextDrops = new AtomicInteger(), renderContextResets = new AtomicInteger(),
                audioSessionDrops = new AtomicInteger();
        public volatile boolean destroyed;

        GameRecord(long handle, Game game) {
            this.handle = handle;
            this.game = game;
        }

        /** A script's call into the engine: a bound callback's run(Object[]), else recorded and not found. */
        Object[] call(String name, Object[] params) throws NoSuchMethodException {
            Object runner = callbacks.get(name);
            if (runner == null) {
                scriptCalls.add(new ScriptCall(name, params));
                throw new NoSuchMethodException(name);
            }
            try {
                Method run = runner.getClass().getMethod("run", Object[].class);
                run.setAccessible(true);
                return (Object[]) run.invoke(runner, new Object[] { params });
            } catch (InvocationTargetException e) {
                throw sneaky(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The engine's start: keeps the script and params, reads the script, panics when it is missing. */
        void start(String script, Object[] params) {
            startParams = params;
            startScriptContents = mountPoints == null ? null : readFile(mountPoints, script);
            startScript = script;
            if (startScriptContents == null) {
                try {
                    Method panic = Game.class.getDeclaredMethod("onScriptPanic", String.class, String.class);
                    panic.setAccessible(true);
                    panic.invoke(game, "cannot open " + script, "stack traceback:\n\t[C]: in ?");
                } catch (InvocationTargetException e) {
                    throw sneaky(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public static final class ScriptCall {
        public final String name;
        public final Object[] params;

        ScriptCall(String name, Object[] params) {
            this.name = name;
            this.params = params;
        }
    }

    /**
     * The engine's file system: mount points in list order, the first whose source holds the path
     * wins. A path without a leading '/' or '~' is taken from the root ("main.lua" is "/main.lua").
     */
    public static byte[] readFile(FileSystem.MountPointList list, String path) {
        if (!path.startsWith("/") && !path.startsWith("~"))
            path = "/" + path;
        for (int i = 0; i < list.size(); i++) {
            String mount = trimSlashes(list.getMountPoint(i));
            String rel = trimSlashes(path);
            if (mount.length() > 0) {
                if (!rel.startsWith(mount + "/"))
                    continue;
                rel = rel.substring(mount.length() + 1);
            } else if (rel.startsWith("~")) {
                continue;
            }
            byte[] data = readSource(list.getMountSource(i), list.getMountPath(i), rel);
            if (data != null)
                return data;
        }
        return null;
    }

    private static byte[] readSource(Object source, String sourcePath, String rel) {
        if (source == FileSystem.MountPointList.FILE_SYSTEM_SOURCE) {
            File file = new File(sourcePath, rel);
            try {
                return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            } catch (IOException e) {
                return null;
            }
        }
        String prefix = trimSlashes(sourcePath);
        String inSource = prefix.length() == 0 ? rel : prefix + "/" + rel;
        if (source instanceof FilePack)
            return ((FilePack) source).getFileContents(inSource);
        AssetManager assets = ((ApkAssetDirectory) source).getAssetManager();
        try (InputStream in = assets.open(inSource)) {
            return readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    private static String trimSlashes(String s) {
        int b = 0, e = s.length();
        while (b < e && s.charAt(b) == '/')
            b++;
        while (e > b && s.charAt(e - 1) == '/')
            e--;
        return s.substring(b, e);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1;)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ---- Web requests ----

    /** One request the engine started and what came back. events holds the notifications in order. */
    public static final class RequestRecord {
        public final long handle;
        public final String path, method;
        public final String[][] headers;
        public final byte[] body;
        public final long connectTimeout, ioTimeout;
        public volatile WebRequest request;
        int bodyRead;
        public volatile int status;
        public volatile String statusText;
        public final Map<String, String> responseHeaders = Collections.synchronizedMap(new LinkedHashMap<String, String>());
        public final ByteArrayOutputStream data = new ByteArrayOutputStream();
        public volatile int failType;
        public volatile String failMessage;
        public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch released = new CountDownLatch(1);

        RequestRecord(long handle, String path, String method, String[][] headers, byte[] body,
                long connectTimeout, long ioTimeout) {
            this.handle = handle;
            this.path = path;
            this.method = method;
            this.headers = headers;
            this.body = body;
            this.connectTimeout = connectTimeout;
            this.ioTimeout = ioTimeout;
        }

        public boolean has(String event) {
            return events.contains(event);
        }

        /** Waits until the request is released; false on time-out. */
        public boolean awaitRelease(long millis) throws InterruptedException {
            return released.await(millis, TimeUnit.MILLISECONDS);
        }

        public String text() {
            synchronized (data) {
                return new String(data.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
            }
        }
    }

    /** Connects a WebClient as the engine does: its private constructor, then onConnect. */
    public static WebClient connectWebClient(String baseUri, String agent) {
        try {
            Constructor<WebClient> c = WebClient.class.getDeclaredConstructor();
            c.setAccessible(true);
            WebClient client = c.newInstance();
            invoke(client, "onConnect", new Class<?>[] { String.class, String.class }, baseUri, agent);
            return client;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts a request on a client as the engine does: createRequest, then onStart. headers holds
     * name/value pairs; body may be null; timeouts are in engine ticks (microseconds).
     */
    public static RequestRecord startRequest(WebClient client, String path, String method, String[][] headers,
            byte[] body, long connectTimeout, long ioTimeout) {
        RequestRecord rec = new RequestRecord(newHandle(), path, method, headers, body, connectTimeout, ioTimeout);
        requests.put(rec.handle, rec);
        rec.request = (WebRequest) invoke(client, "createRequest", new Class<?>[] { long.class }, rec.handle);
        invoke(rec.request, "onStart", new Class<?>[0]);
        return rec;
    }

    /** Aborts a request as the engine does: onAbort. */
    public static void abortRequest(RequestRecord rec) {
        invoke(rec.request, "onAbort", new Class<?>[0]);
    }

    static RequestRecord liveRequest(long handle) {
        RequestRecord rec = requests.get(handle);
        if (rec == null || rec.released.getCount() == 0)
            throw new IllegalStateException("no request " + handle);
        return rec;
    }

    private static Object invoke(Object target, String name, Class<?>[] types, Object... args) {
        try {
            Method m = target.getClass().getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw sneaky(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
        throw (T) t;
    }
}

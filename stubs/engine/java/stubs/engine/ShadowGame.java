// Stand-in for the native methods of com.brinovan.popbugs.Game (library "popbugs", the engine that
// runs the Lua scripts): each keeps what it received in the game's Engine.GameRecord.
package stubs.engine;

import cobalt.android.FileSystem;

import com.brinovan.popbugs.Game;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.brinovan.popbugs.Game", isInAndroidSdk = false)
public class ShadowGame {
    @Implementation
    protected static long construct(Game instance) {
        return Engine.newGame(instance).handle;
    }

    @Implementation
    protected static void destroy(long handle) {
        Engine.liveGame(handle).destroyed = true;
    }

    @Implementation
    protected static void init(long handle, FileSystem.MountPointList mountPoints) {
        Engine.liveGame(handle).mountPoints = mountPoints;
    }

    @Implementation
    protected static void addDeviceId(long handle, String name, int flags, byte[] value, int componentType) {
        Engine.liveGame(handle).deviceIds.add(name + " " + flags + " " + new String(value, StandardCharsets.UTF_8) + " " + componentType);
    }

    @Implementation
    protected static void setScreenSize(long handle, int screenWidth, int screenHeight) {
        Engine.GameRecord rec = Engine.liveGame(handle);
        rec.screenWidth = screenWidth;
        rec.screenHeight = screenHeight;
    }

    @Implementation
    protected static void startGame(long handle, String startScript, Object[] params) {
        Engine.liveGame(handle).start(startScript, params);
    }

    @Implementation
    protected static void tick(long handle, long now) {
        Engine.GameRecord rec = Engine.liveGame(handle);
        rec.lastTickNow = now;
        rec.ticks.incrementAndGet();
    }

    @Implementation
    protected static void render(long handle) {
        Engine.liveGame(handle).renders.incrementAndGet();
    }

    @Implementation
    protected static void touchDown(long handle, int touchId, int x, int y, long now) {
        Engine.liveGame(handle).touches.add("down " + touchId + " " + x + " " + y);
    }

    @Implementation
    protected static void touchMove(long handle, int touchId, int x, int y, long now) {
        Engine.liveGame(handle).touches.add("move " + touchId + " " + x + " " + y);
    }

    @Implementation
    protected static void touchUp(long handle, int touchId, int x, int y, long now) {
        Engine.liveGame(handle).touches.add("up " + touchId + " " + x + " " + y);
    }

    @Implementation
    protected static void onLostFocus(long handle) {
        Engine.liveGame(handle).focused = false;
    }

    @Implementation
    protected static void onRegainedFocus(long handle) {
        Engine.liveGame(handle).focused = true;
    }

    @Implementation
    protected static void dropRenderContext(long handle) {
        Engine.liveGame(handle).renderContextDrops.incrementAndGet();
    }

    @Implementation
    protected static void resetRenderContext(long handle) {
        Engine.liveGame(handle).renderContextResets.incrementAndGet();
    }

    @Implementation
    protected static void dropAudioSession(long handle) {
        Engine.liveGame(handle).audioSessionDrops.incrementAndGet();
    }

    @Implementation
    protected static Object[] callScriptFunction(long handle, String functionName, Object[] params)
            throws NoSuchMethodException {
        return Engine.liveGame(handle).call(functionName, params);
    }

    @Implementation
    protected static void setScriptValue(long handle, String name, Object value) {
        Engine.liveGame(handle).values.put(name, value);
    }

    @Implementation
    protected static void bindScriptCallback(long handle, String name,
            @ClassName("com.brinovan.popbugs.Game$ScriptCallback") Object callback) {
        Engine.liveGame(handle).callbacks.put(name, callback);
    }
}

/*
 * Exercises Game directly, without an activity. newGame wires its ThreadBridge so UI events post
 * to the main looper and game events run on a single-thread executor, then mounts the data.dat
 * asset pack at root. onGameThread submits work to that executor and waits up to 5 s, which also
 * serves as a barrier for anything queued earlier. The tests cover posted script calls waiting for
 * start and being dropped on close, device ids, which kinds of binding return values, script
 * panics, and how pointer ids map to touch slots. notice records each outcome of a posted call in
 * seen.
 */
package com.brinovan.popbugs;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import cobalt.android.FilePack;
import cobalt.android.FileSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * A single thread, so tasks run in submission order; every wait in these tests relies on that.
     */
    private final ExecutorService gameThread = Executors.newSingleThreadExecutor();
    /**
     * Synchronized because the game thread, the main looper and a background thread all append to
     * it.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
    private Game game;
    private Engine.GameRecord rec;

    @Before
    public void setUp() {
        game = newGame();
        // Read right after newGame so the record belongs to this game.
        rec = Engine.lastGame();
    }

    @After
    public void tearDown() {
        gameThread.shutdownNow();
    }

    private Game newGame() {
        Game g = new Game(new Game.ThreadBridge() {
            public void queueUiThreadEvent(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
            public void queueGameThreadEvent(Runnable r) { gameThread.execute(r); }
        });
        FileSystem.MountPointList mounts = new FileSystem.MountPointList();
        mounts.add("/", new FilePack(RuntimeEnvironment.getApplication().getAssets(), "data.dat"));
        g.init(mounts);
        return g;
    }

    private void onGameThread(Runnable r) throws Exception {
        // Blocks for up to 5 s. With one executor thread, r runs only after everything queued
        // before it, and if r throws, get fails.
        gameThread.submit(r).get(5, TimeUnit.SECONDS);
    }

    private Game.PostedScriptCallCompletionNotification notice(final String name) {
        return new Game.PostedScriptCallCompletionNotification() {
            public void onCallCompleted(Game instance, Object[] returns) { seen.add(name + " done " + Arrays.toString(returns)); }
            public void onCallNotFound(Game instance) { seen.add(name + " not found"); }
            public void onCallDropped() { seen.add(name + " dropped"); }
        };
    }

    @Test
    public void postedCallsWaitForStartThenReportTheirOutcome() throws Exception {
        game.bindGameThreadedScriptCallback("twice", new Game.ScriptFunction() {
            public Object[] run(Game instance, Object[] params) { return new Object[] { (Double) params[0] * 2 }; }
        });
        // Posted before startGame, so neither this call nor the next runs yet.
        game.postScriptCall("twice", notice("twice"), 2.0);
        game.postScriptCall("missing", notice("missing"), "x");
        // Draining the game thread shows the posted calls stay queued while the game is not
        // started.
        onGameThread(new Runnable() { public void run() {} });
        assertTrue(seen.isEmpty());

        onGameThread(new Runnable() { public void run() { game.startGame("main.lua", 1.0); } });
        // Once the game starts, the queued calls run in post order. The bound one returns 2.0 * 2
        // = 4.0, and the unbound name reports not found.
        assertEquals(Arrays.asList("twice done [4.0]", "missing not found"), seen);
        // The first call the engine records is "missing"; "twice", bound in Java, does not come
        // before it.
        assertEquals("missing", rec.scriptCalls.get(0).name);
        assertNotNull(rec.startScriptContents);
        assertTrue(game.isGameStarted());
        try {
            // execGameThreadTask rethrows the task's unchecked exception to the caller, with its
            // message intact.
            game.execGameThreadTask(new Runnable() { public void run() { throw new ArithmeticException("task"); } });
            fail();
        } catch (ArithmeticException e) {
            assertEquals("task", e.getMessage());
        }
    }

    @Test
    public void deviceIdsGoAsUtf8WithShortNames() {
        // The accented value comes back intact in the record, next to both numbers.
        game.addDeviceId("serial", 1, "\u00e9t\u00e9", 2);
        assertEquals(Arrays.asList("serial 1 \u00e9t\u00e9 2"), rec.deviceIds);
        try {
            // "8-chars!" has eight characters and is rejected with IllegalArgumentException, while
            // the six-character "serial" was accepted.
            game.addDeviceId("8-chars!", 0, new byte[0], 0);
            fail();
        } catch (IllegalArgumentException e) {
        }
    }

    @Test
    public void closedGameDropsQueuedCallsAndRefusesNewOnes() throws Exception {
        final CountDownLatch hold = new CountDownLatch(1);
        onGameThread(new Runnable() { public void run() { game.startGame("main.lua"); } });
        // Occupies the only game thread so the next posted call is still queued when close runs.
        gameThread.execute(new Runnable() { public void run() { try { hold.await(); } catch (InterruptedException e) {} } });
        game.postScriptCall("later", notice("later"));
        // Closing while the call is queued: it is reported as dropped, not run.
        game.close();
        hold.countDown();
        // Waits until the released task and anything queued behind it have run.
        onGameThread(new Runnable() { public void run() {} });
        assertEquals(Arrays.asList("later dropped"), seen);
        assertTrue(rec.destroyed);
        try {
            // After close, both postScriptCall and tick throw IllegalStateException.
            game.postScriptCall("later");
            fail();
        } catch (IllegalStateException e) {
        }
        try {
            game.tick();
            fail();
        } catch (IllegalStateException e) {
        }
    }

    @Test
    public void onlyGameThreadBindingsReturnValues() throws Exception {
        final CountDownLatch background = new CountDownLatch(1);
        game.bindGameThreadedScriptCallback("game", new Game.ScriptFunction() {
            public Object[] run(Game instance, Object[] params) { return new Object[] { "r", params[0] }; }
        });
        game.bindAsyncUiThreadedScriptCallback("ui", new Game.AsyncScriptFunction() {
            public void run(Game instance, Object[] params) { seen.add("ui " + params[0] + " " + (Looper.myLooper() == Looper.getMainLooper())); }
        });
        game.bindAsyncBackgroundThreadedScriptCallback("bg", new Game.AsyncScriptFunction() {
            public void run(Game instance, Object[] params) { seen.add("bg " + params[0]); background.countDown(); }
        });
        // Only a game-thread binding hands its result to the caller; params[0], 1.0, comes back as
        // the second element.
        assertArrayEquals(new Object[] { "r", 1.0 }, game.callScriptFunction("game", 1.0));
        // UI and background bindings return null at once and run later.
        assertNull(game.callScriptFunction("ui", 2.0));
        assertTrue(seen.isEmpty());
        // Idling the main looper runs the UI binding, which records true because it ran on the
        // main looper.
        ShadowLooper.idleMainLooper();
        assertNull(game.callScriptFunction("bg", 3.0));
        // The background binding runs on another thread, so the test waits on the latch, not the
        // looper.
        assertTrue(background.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("ui 2.0 true", "bg 3.0"), seen);
    }

    @Test
    public void scriptPanicGoesToListenerElseThrowsOnUiThread() {
        game.setScriptPanicListener(new Game.ScriptPanicListener() {
            // Returning true marks the panic as handled, so nothing is thrown.
            public boolean onScriptPanic(String message, String stackTrace) { seen.add(message); return true; }
        });
        game.startGame("nope.lua");
        // The panic reaches the listener through the main looper, so it appears only after idling.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("cannot open nope.lua"), seen);

        // A second game with no listener: the panic is thrown as ScriptPanicException from the
        // main looper, with the message followed by a blank line and further text.
        newGame().startGame("nope.lua");
        try {
            ShadowLooper.idleMainLooper();
            fail();
        } catch (Game.ScriptPanicException e) {
            assertTrue(e.getMessage().startsWith("cannot open nope.lua\n\n"));
        }
    }

    private static MotionEvent touch(int action, int index, int[] ids, float... xy) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        // ids gives each pointer's id, and xy holds x,y pairs in pointer order, so pointer i reads
        // xy[2i] and xy[2i+1].
        for (int i = 0; i < ids.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // index is shifted into the action's pointer-index bits, telling POINTER_DOWN and
        // POINTER_UP which pointer changed. The other arguments are x and y precision 1 and zeros.
        return MotionEvent.obtain(0, 0, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ids.length,
                props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesMapPointerIdsToSlots() throws Exception {
        // Pointer id 5 takes slot 0.
        game.postTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, new int[] { 5 }, 10.7f, 20f));
        // Id 9 joins and takes the next free slot, 1.
        game.postTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 1, new int[] { 5, 9 }, 10f, 20f, 30f, 40f));
        // A move reports every pointer, one entry per slot.
        game.postTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, new int[] { 5, 9 }, 11f, 21f, 31f, 41f));
        // Id 5 lifts, which frees slot 0.
        game.postTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 0, new int[] { 5, 9 }, 12f, 22f, 31f, 41f));
        // Id 3 arrives while slot 0 is free and takes it, so slots are reused lowest-first and do
        // not follow pointer ids.
        game.postTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 1, new int[] { 9, 3 }, 31f, 41f, 50f, 60f));
        // Cancel lifts each pointer still down at its last known position, not at the cancel's
        // zeros: slot 0 at 50,60, then slot 1 at 31,41.
        game.postTouchEvent(touch(MotionEvent.ACTION_CANCEL, 0, new int[] { 9, 3 }, 0f, 0f, 0f, 0f));
        // After the cancel all slots are free, so id 9 now gets slot 0.
        game.postTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, new int[] { 9 }, 1f, 2f));
        onGameThread(new Runnable() { public void run() {} });
        assertEquals(Arrays.asList("down 0 10 20", "down 1 30 40", "move 0 11 21", "move 1 31 41", "up 0 12 22",
                "down 0 50 60", "up 0 50 60", "up 1 31 41", "down 0 1 2"), rec.touches);
    }
}

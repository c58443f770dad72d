package com.brinovan.popbugs;

import android.util.Log;
import android.view.MotionEvent;

import cobalt.android.FileSystem;

import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Wraps one native game instance through a long handle. A handle of 0 means closed, and most
 * public methods then throw IllegalStateException.
 */
public class Game
{
    /** Load the JNI library. */
    static
    {
        // Load popbugs.so
        System.loadLibrary("popbugs");
    }

    /** The interface to a callback that invokes a game thread script callback handler. */
    private interface ScriptCallback
    {
    }

    /** The private implemenation of ScriptCallback that invokes the game thread. */
    private final class ScriptFunctionRunner implements ScriptCallback
    {
        ScriptFunction callback;

        public ScriptFunctionRunner(ScriptFunction callback)
        {
            this.callback = callback;
        }

        /**
         * Runs inline on the calling thread and hands the callback's results straight back.
         */
        public Object[] run(Object[] params)
        {
            return callback.run(Game.this, params);
        }
    }

    /** The private implemenation of ScriptCallback that invokes the UI thread. */
    private final class AsyncUiScriptFunctionRunner implements ScriptCallback
    {
        private final AsyncScriptFunction callback;

        public AsyncUiScriptFunctionRunner(AsyncScriptFunction callback)
        {
            this.callback = callback;
        }

        /**
         * Returns null immediately and runs the callback later on the UI thread, so the script
         * gets no return values from it.
         */
        public Object[] run(final Object[] args)
        {
            threadBridge.queueUiThreadEvent(new Runnable() {
                public void run() {
                    callback.run(Game.this, args);
                }
            });
            return null;
        }
    }

    /** The private implemenation of ScriptCallback that invokes a background thread. */
    private final class AsyncBackgroundScriptFunctionRunner implements ScriptCallback
    {
        private final AsyncScriptFunction callback;

        public AsyncBackgroundScriptFunctionRunner(AsyncScriptFunction callback)
        {
            this.callback = callback;
        }

        /**
         * Same as the UI runner, but it runs on the cached pool, which is created on first use.
         */
        public Object[] run(final Object[] args)
        {
            queueBackgroundThreadedEvent(new Runnable() {
                public void run() {
                    callback.run(Game.this, args);
                }
            });
            return null;
        }
    }

    /** A callback for receiving notification of script panics. */
    public interface ScriptPanicListener
    {
        /** Return true if the panic is handled in the method and no default handling should occur */
        boolean onScriptPanic(String message, String stackTrace);
    }

    /** The manager of threads. */
    public interface ThreadBridge
    {
        /** Queue an event to be posted to the UI thread. */
        void queueUiThreadEvent(Runnable r);

        /** Queue an event to be posted to the game thread. */
        void queueGameThreadEvent(Runnable r);
    };

    /** An exception thrown when a panic occurs in the script. */
    public static class ScriptPanicException extends RuntimeException
    {
        public ScriptPanicException(String message, String stackTrace)
        {
            super(message + "\n\n" + stackTrace);
        }   
    }

    /** The interface to a script function that is invoked on the UI thread or a background thread. */
    public interface AsyncScriptFunction
    {
        void run(Game instance, Object[] params);
    }

    /** The interface to a script function that is invoked on the thread executing this Game instance. */
    public interface ScriptFunction
    {
        Object[] run(Game instance, Object[] params);
    }

    /** The private Runnable implemenation of a one-off touch event.
        evType is 0 for down, 1 for move, 2 for up and -1 for none. */
    private class TouchEvent implements Runnable
    {
        /**
         * -1 marks an idle event. run() ignores any type other than 0, 1 or 2 and only recycles
         * the event.
         */
        public int evType = -1;
        public int touchId;
        public int x;
        public int y;
        public long now;

        public void init(int evType, int touchId, int x, int y, long now)
        {
            this.evType = evType;
            this.touchId = touchId;
            this.x = x;
            this.y = y;
            this.now = now;
        }

        public void run()
        {
            // Events still queued when close() runs are dropped here and are not returned to the
            // cache.
            if (handle == 0)
                return;

            switch (evType)
            {
                case 0:
                    touchDown(handle, touchId, x, y, now);
                    break;
                case 1:
                    touchMove(handle, touchId, x, y, now);
                    break;
                case 2:
                    touchUp(handle, touchId, x, y, now);
                    break;
            }
            // The event goes back into the pool here, so nothing may use it after run().
            freeTouchEvent(this);
        }
    }

    private FileSystem.MountPointList mountPoints;
    private long handle;
    /**
     * This is volatile so the unsynchronized first check in touchInputNeeded sees a fully built
     * table.
     */
    private volatile boolean isTouchInputInitialized_ = false;
    private final Object syncLock = new Object();
    private ArrayList<TouchEvent> touchCache;
    /**
     * Non-null until startGame runs. Null is the sole "started" marker read by isGameStarted.
     */
    private Queue<Runnable> eventsPendingGameStartup = new ArrayDeque<Runnable>();
    private long lastTimeStamp;
    /**
     * Game time in nanoseconds. It only grows, as now() shows.
     */
    private long elapsed;
    private int[] touchXs;
    private int[] touchYs;
    private int[] touchIDs;
    private volatile ExecutorService threadPool_;
    private ThreadBridge threadBridge;
    private ScriptPanicListener scriptPanicListener;
    private final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /** Constructs a new Game instance.
        @param threadBridge The interface between the queue management portion of the ThreadBridge class
        and Game. */
    public Game(ThreadBridge threadBridge)
    {
        if (threadBridge == null)
            throw new IllegalArgumentException();

        handle = construct(this);
        this.threadBridge = threadBridge;
        // Sets the baseline so elapsed starts at 0 from construction.
        lastTimeStamp = System.nanoTime();
    }

    /** Releases all allocated resources while this instance is being garbage collected.
        Throws: Any exceptions are rethrown. */
    @Override
    protected void finalize() throws Throwable
    {
        // close() zeroes the handle, so an instance that was closed skips native teardown here.
        if (handle != 0)
        {
            dropRenderContext(handle);
            destroy(handle);
        }
        super.finalize();
    }

    public void close()
    {
        if (handle != 0)
        {
            destroy(handle);
            handle = 0;
        }
        mountPoints = null;
    }

    /**
     * Adds only positive deltas, so the returned time never goes backwards. For readings 1000,
     * 1500, 1400, 1600 the results are 500, 500 (the -100 delta is ignored) and then 700.
     */
    private long now()
    {
        synchronized (syncLock)
        {
            long timeStamp = System.nanoTime();
            long delta = timeStamp - lastTimeStamp;
            lastTimeStamp = timeStamp;
            if (delta > 0)
                elapsed += delta;
            return elapsed;
        }
    }

    private static native long construct(Game instance);

    private static native void destroy(long handle);

    /** Initializes the native system that powers this instance.
        @param mountPoints The file system mount points, which cannot be null or empty. */
    public void init(FileSystem.MountPointList mountPoints)
    {
        // mountPoints is kept only after the native init returns without throwing.
        if (mountPoints == null || mountPoints.size() == 0)
            throw new IllegalArgumentException();
        if (handle == 0)
            throw new IllegalStateException();

        init(handle, mountPoints);
        this.mountPoints = mountPoints;
    }

    private static native void init(long handle, FileSystem.MountPointList mountPoints);

    /** Adds a device ID that can be accessed by the game logic.
        @param name The name of the ID, which cannot be null. */
    public void addDeviceId(String name, int flags, byte[] value, int componentType)
    {
        // The name must be 7 characters or fewer. An empty name passes this check.
        if (name == null || name.length() > 7)
            throw new IllegalArgumentException();
        if (flags < 0)
            throw new IllegalArgumentException();
        if (value == null)
            throw new IllegalArgumentException();
        if (componentType < 0)
            throw new IllegalArgumentException();
        if (handle == 0)
            throw new IllegalStateException();

        addDeviceId(handle, name, flags, value, componentType);
    }

    /** Adds a device ID that can be accessed by the game logic.
        @param name The name of the ID, which cannot be null. */
    public void addDeviceId(String name, int flags, String value, int componentType)
    {
        if (name == null || name.length() > 7)
            throw new IllegalArgumentException();
        if (flags < 0)
            throw new IllegalArgumentException();
        if (value == null)
            throw new IllegalArgumentException();
        if (componentType < 0)
            throw new IllegalArgumentException();
        if (handle == 0)
            throw new IllegalStateException();

        // The String overload passes the value as UTF-8 bytes.
        byte[] buf = value.getBytes(UTF8_CHARSET);
        addDeviceId(handle, name, flags, buf, componentType);
    }

    private static native void addDeviceId(long handle, String name, int flags, byte[] value, int componentType);

    /** Sets the height and width of the screen.
        @param screenWidth The width, in pixels, of the screen.
        @param screenHeight The height, in pixels, of the screen. */
    public void setScreenSize(int screenWidth, int screenHeight)
    {
        if (screenWidth <= 0 || screenHeight <= 0)
            throw new IllegalArgumentException();
        if (handle == 0)
            throw new IllegalStateException();
        
        setScreenSize(handle, screenWidth, screenHeight);
    }

    private static native void setScreenSize(long handle, int screenWidth, int screenHeight);

    /** Starts the game and runs the events deferred until startup. */
    public void startGame(String startScript, Object... params)
    {
        // Can run only once. A second call throws because the pending queue is already null.
        if (handle == 0 || isGameStarted())
            throw new IllegalStateException();

        startGame(handle, startScript, params);
        // The queue is cleared before the replay, so each deferred runnable's
        // deferEventUntilStartup now returns false and it runs instead of re-adding itself to the
        // queue being iterated.
        Queue<Runnable> pendingEvents = eventsPendingGameStartup;
        eventsPendingGameStartup = null;
        for (Runnable ev: pendingEvents)
            ev.run();
    }

    private static native void startGame(long handle, String startScript, Object[] params);

    /** Checks to see if an event should be deferred until the game has started.
        @param ev The event to defer.
        @return True iff the event was queued and should not be executed at this time. */
    private boolean deferEventUntilStartup(Runnable ev)
    {
        Queue<Runnable> pendingEvents = eventsPendingGameStartup;
        if (pendingEvents == null)
            return false;

        pendingEvents.add(ev);
        return true;
    }

    /** Ticks the internal engine. */
    public void tick()
    {
        if (handle == 0)
            throw new IllegalStateException();

        // The engine is ticked with accumulated game time, not wall-clock time.
        tick(handle, now());
    }

    private static native void tick(long handle, long now);

    /** Renders all of the game objects. */
    public void render()
    {
        if (handle == 0)
            throw new IllegalStateException();

        render(handle);
    }

    private static native void render(long handle);

    /**
     * Builds the tables lazily using a double check on the volatile flag. Five slots means at most
     * five pointers are tracked at once.
     */
    private void touchInputNeeded()
    {
        if (isTouchInputInitialized_)
            return;
        synchronized (syncLock)
        {
            if (isTouchInputInitialized_)
                return;

            // -1 marks a free slot, and getTouchId(-1) uses it to find one.
            touchIDs = new int[5];
            for (int i = 0; i < touchIDs.length; i++)
                touchIDs[i] = -1;
            touchXs = new int[5];
            touchYs = new int[5];
            touchCache = new ArrayList<TouchEvent>(32);
            isTouchInputInitialized_ = true;
        }
    }

    private TouchEvent allocTouchEvent()
    {
        // Reuses the most recently freed event, or allocates a new one when the cache is empty.
        synchronized (touchCache)
        {
            int i = touchCache.size();
            if (i != 0)
                return touchCache.remove(i - 1);
        }
        return new TouchEvent();
    }

    private void freeTouchEvent(TouchEvent t)
    {
        t.evType = -1;
        synchronized (touchCache)
        {
            // The cache holds at most 32 events. Any beyond that are left for the garbage
            // collector.
            if (touchCache.size() < 32)
                touchCache.add(t);
        }
    }

    /**
     * Returns the slot index, which is what native code receives as the touch id, or -1 if the
     * pointer isn't tracked.
     */
    private int getTouchId(int pointerID)
    {
        for (int i = 0; i < touchIDs.length; i++)
        {
            int t = touchIDs[i];
            if (t == pointerID)
                return i;
        }

        return -1;
    }

    private void updateTouchCoord(int tid, MotionEvent ev, int idx)
    {
        float fx = ev.getX(idx);
        float fy = ev.getY(idx);
        // The float coordinates are truncated toward zero.
        touchXs[tid] = (int)fx;
        touchYs[tid] = (int)fy;
    }

    /** Deliver a touch event to the game thread to have it decode the message and map
        it to a screen touch event.
        @param ev The event to post. */
    public void postTouchEvent(MotionEvent ev)
    {
        // Unlike most methods, this drops input silently after close instead of throwing.
        if (handle == 0)
            return;
        touchInputNeeded();
        final long now = now();

        // One event is queued per MotionEvent, besides the moves and ups queued in the loops
        // below. If it gets no slot, it stays at -1 and run() merely recycles it.
        TouchEvent tev = allocTouchEvent();
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                {
                    int tid = getTouchId(-1);
                    if (tid == -1)
                        break;

                    int idx = ev.getActionIndex();
                    // Records the Android pointer id in the slot so later MOVE and UP actions find
                    // this slot.
                    touchIDs[tid] = ev.getPointerId(idx);
                    updateTouchCoord(tid, ev, idx);

                    tev.init(0, tid, touchXs[tid], touchYs[tid], now);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                {
                    int idx = ev.getActionIndex();
                    int tid = getTouchId(ev.getPointerId(idx));
                    if (tid != -1)
                    {
                        updateTouchCoord(tid, ev, idx);

                        tev.init(2, tid, touchXs[tid], touchYs[tid], now);
                        // The slot is freed only after init, so the up event carries the slot's
                        // last coordinates.
                        touchIDs[tid] = -1;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Every tracked pointer's stored coordinates are updated, and each gets its own
                // queued move; tev stays idle.
                for (int idx = 0, i = ev.getPointerCount(); idx < i; idx++)
                {
                    int tid = getTouchId(ev.getPointerId(idx));
                    if (tid == -1)
                        continue;

                    updateTouchCoord(tid, ev, idx);

                    TouchEvent mev = allocTouchEvent();
                    mev.init(1, tid, touchXs[tid], touchYs[tid], now);
                    threadBridge.queueGameThreadEvent(mev);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Frees every active slot, queuing an up for each; tev stays idle.
                for (int tid = 0; tid < touchIDs.length; tid++)
                {
                    if (touchIDs[tid] == -1)
                        continue;
                    TouchEvent uev = allocTouchEvent();
                    uev.init(2, tid, touchXs[tid], touchYs[tid], now);
                    threadBridge.queueGameThreadEvent(uev);
                    touchIDs[tid] = -1;
                }
                break;
            default:
                // Unhandled actions queue nothing and return the event to the cache.
                freeTouchEvent(tev);
                return;
        }

        // The native touch calls happen on the game thread, inside TouchEvent.run.
        threadBridge.queueGameThreadEvent(tev);
    }

    private static native void touchDown(long handle, int touchId, int x, int y, long now);

    private static native void touchMove(long handle, int touchId, int x, int y, long now);

    private static native void touchUp(long handle, int touchId, int x, int y, long now);

    /** Tells the game that it has gone into the background. */
    public void notifyLostFocus()
    {
        if (handle == 0)
            throw new IllegalStateException();

        onLostFocus(handle);
    }

    private static native void onLostFocus(long handle);

    /** Tells the game that it has gone into the foreground. */
    public void notifyRegainedFocus()
    {
        if (handle == 0)
            throw new IllegalStateException();

        onRegainedFocus(handle);
    }

    private static native void onRegainedFocus(long handle);

    /** Releases the OpenGL context. */
    public void dropRenderContext()
    {
        if (handle == 0)
            throw new IllegalStateException();

        dropRenderContext(handle);
    }

    private static native void dropRenderContext(long handle);

    /** Resets the OpenGL context that was previously dropped. */
    public void resetRenderContext()
    {
        if (handle == 0)
            throw new IllegalStateException();

        resetRenderContext(handle);
    }

    private static native void resetRenderContext(long handle);

    /** Releases the audio session. */
    public void dropAudioSession()
    {
        if (handle == 0)
            throw new IllegalStateException();

        dropAudioSession(handle);
    }

    private static native void dropAudioSession(long handle);

    /** Indicates if the script has been run and started */
    public boolean isGameStarted()
    {
        return (eventsPendingGameStartup == null);
    }

    /** Posts a call to a script function to be made on the game thread.
        @param functionName The name of the script function to be called.
        @param params The parameters passed to the function. */
    public void postScriptCall(String functionName, Object... params)
    {
        postScriptCall(functionName, null, params);
    }

    /** The delegate that receives notification of the outcome of calling a posted script function */
    public static interface PostedScriptCallCompletionNotification
    {
        /** Notification that the script call was made and completed */
        void onCallCompleted(Game instance, Object[] returns);

        /** Notification that the function does not exist */
        void onCallNotFound(Game instance);

        /** The event wasn't called because the game was closed and we didn't want the event on the game thread to throw an exception */
        void onCallDropped();
    }

    /** Posts a call to a script function to be made on the game thread.
        @param functionName The name of the script function to be called.
        @param completionCallback The callback to invoke when the function returns.
        @param params The parameters passed to the function. */
    public void postScriptCall(final String functionName, final PostedScriptCallCompletionNotification completionCallback, final Object... params)
    {
        // A closed game throws here on the caller's thread. A close that happens after posting
        // surfaces as onCallDropped instead.
        if (handle == 0)
            throw new IllegalStateException();

        // Post the event.
        threadBridge.queueGameThreadEvent(new Runnable()
        {
            public void run()
            {
                // Before startGame, the runnable parks itself in the pending queue, and startGame
                // runs it again later.
                if (deferEventUntilStartup(this))
                    return;
                try
                {
                    Object[] ret = callScriptFunction(functionName, params);
                    if (completionCallback != null)
                        completionCallback.onCallCompleted(Game.this, ret);
                }
                catch (NoSuchMethodException e)
                {
                    Util.logd("PopBugs", "Java call to missing Lua function: " + functionName);
                    if (completionCallback != null)
                        completionCallback.onCallNotFound(Game.this);
                }
                catch (IllegalStateException e)
                {
                    Util.logd("PopBugs", "Silently dropped a queued call to '" + functionName + "' because the game instance closed");
                    if (completionCallback != null)
                        completionCallback.onCallDropped();
                }
            }
        });
    }

    /** Posts the runnable to the game thread and throws any exception caught while running the task.
        @param task The task to run.
        @throws Exception The first exception thrown while executing the task. */
    public void execGameThreadTask(Runnable task) throws Exception
    {
        if (task == null)
            throw new IllegalArgumentException();

        // Blocks the caller until the game thread runs the task. Before startGame this means
        // waiting until the deferred replay.
        SyncTask run = new SyncTask(task);
        threadBridge.queueGameThreadEvent(run);
        run.waitUntilDone();
    }

    /** The private class that's used to synchronously block the calling thread while a task
        is run on the game thread. */
    private class SyncTask implements Runnable
    {
        private boolean isDone;
        private Runnable task;
        private Exception ex;

        public SyncTask(Runnable task)
        {
            this.task = task;
        }

        public void run()
        {
            // When deferred, isDone stays false, so the waiter keeps blocking.
            if (deferEventUntilStartup(this))
                return;

            try
            {
                task.run();
            }
            catch (Exception ex)
            {
                Util.logd("PopBugs", "Exception in SyncTask run");
                this.ex = ex;
            }
            finally
            {
                // isDone is set under the same monitor the waiter reads it through, and finally
                // sets it even if the task throws an Error. ex is written before the monitor, so
                // the waiter sees it.
                synchronized (this)
                {
                    isDone = true;
                    notifyAll();
                }
            }
        }

        public void waitUntilDone() throws Exception
        {
            synchronized (this)
            {
                // The loop guards against spurious wakeups. An interrupt does not end the wait:
                // the flag is set again and the loop continues until isDone.
                while (!isDone)
                {
                    try
                    {
                        wait();
                    }
                    catch (InterruptedException e)
                    {
                        Log.w("PopBugs", "SyncTask sync issue", e);
                        Thread.currentThread().interrupt();
                    }
                }
            }
            
            // Rethrows the task's exception on the waiting thread.
            if (ex != null)
                throw ex;
        }
    }

    /** Calls a global function.
        Throws: IllegalArgumentException Thrown if a parameter type isn't supported.
        NoSuchMethodException Thrown if the function doesn't exist.
        IllegalStateException Thrown if the context isn't initialized. */
    public Object[] callScriptFunction(String functionName, Object... params) throws IllegalArgumentException, NoSuchMethodException
    {
        if (handle == 0)
            throw new IllegalStateException();

        return callScriptFunction(handle, functionName, params);
    }

    private static native Object[] callScriptFunction(long handle, String functionName, Object[] params) throws IllegalArgumentException, NoSuchMethodException;

    /** Assigns a global value.
        @param name The name of the global value.
        @param value The value to be assigned to a global variable. */
    public void setScriptValue(String name, Object value)
    {
        if (handle == 0)
            throw new IllegalStateException();

        setScriptValue(handle, name, value);
    }

    private static native void setScriptValue(long handle, String name, Object value);

    /** Binds a global function to be run on the game thread.
        @param name The name of the function.
        @param callback The handler to run. */
    public void bindGameThreadedScriptCallback(String name, ScriptFunction callback)
    {
        if (name == null || callback == null)
            throw new IllegalArgumentException();
        if (handle == 0)
            throw new IllegalStateException();

        // Only this binding returns script values. The UI and background bindings always return
        // null.
        bindScriptCallback(handle, name, new ScriptFunctionRunner(callback));
    }

    /** Binds a global function to be run on the UI thread.
        @param name The name of the function.
        @param callback The handler to run. */
    public void bindAsyncUiThreadedScriptCallback(String name, AsyncScriptFunction callback)
    {
        if (name == null || callback == null)
            throw new IllegalArgumentException();
        if (handle == 0)
            throw new IllegalStateException();

        bindScriptCallback(handle, name, new AsyncUiScriptFunctionRunner(callback));
    }

    /** Binds a global function to be run on a background thread.
        @param name The name of the function.
        @param callback The handler to run on a background thread. */
    public void bindAsyncBackgroundThreadedScriptCallback(String name, AsyncScriptFunction callback)
    {
        if (name == null || callback == null)
            throw new IllegalArgumentException();
        if (handle == 0)
            throw new IllegalStateException();

        bindScriptCallback(handle, name, new AsyncBackgroundScriptFunctionRunner(callback));
    }

    private static native void bindScriptCallback(long handle, String name, ScriptCallback callback);

    /** Enqueues a runnable to be run on a background thread. */
    public void queueBackgroundThreadedEvent(Runnable ev)
    {
        // The pool is an unbounded cached pool, so each busy moment may start new threads.
        getThreadPool().execute(ev);
    }

    /** Gets the thread pool that's used to provide low impact background threads.
        Returns: A non-null thread pool is always returned. */
    private ExecutorService getThreadPool()
    {
        // Lazy creation with a double check. The volatile field publishes the pool to other
        // threads.
        ExecutorService ret = threadPool_;
        if (ret == null)
        {
            synchronized (syncLock)
            {
                ret = threadPool_;
                if (ret == null)
                {
                    ret = Executors.newCachedThreadPool();
                    threadPool_ = ret;
                }
            }
        }
        return ret;
    }

    public void setScriptPanicListener(ScriptPanicListener listener)
    {
        scriptPanicListener = listener;
    }

    /** A native call that's made when a panic occurs. */
    private void onScriptPanic(final String message, final String stackTrace)
    {
        Util.logd("PopBugs", "Script panic!");

        // Make a callback to let a listener handle any presentation.
        if (scriptPanicListener == null || !scriptPanicListener.onScriptPanic(message, stackTrace))
        {
            // If there isn't a handler or the handler didn't deal with the exception, show it.
            Util.logd("PopBugs", "Running default panic handler");
            threadBridge.queueUiThreadEvent(new Runnable()
            {
                public void run()
                {
                    // Not the most user friendly handling, but it will serve.
                    Util.logd("PopBugs", "Blowing up the UI thread!");
                    // This is thrown from a queued UI-thread runnable, not here, so it escapes on
                    // the UI thread with the message and trace joined by a blank line.
                    throw new ScriptPanicException(message, stackTrace);
                }
            });
        }
    }
}
